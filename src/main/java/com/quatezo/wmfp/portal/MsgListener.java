/*
 * Receives push commands from LocalMsgClient and turns each into a helper fetch, an InverseCall
 * method or a log upload. recvMsg only posts the work on the global MsgHandler under one serial
 * token, and procMsg then switches on the command string. Messages for the web page wait in
 * mPageMsgs while the page is not resumed, and notifyOnResume(true) sends them in order. Both
 * paths lock mPageMsgs, so no message slips in between the flush and the flag change.
 */
package com.quatezo.wmfp.portal;

import android.content.Context;

import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.helper.IdsHelper;
import com.quatezo.wmfp.helper.PowerOnOffHelper;
import com.quatezo.wmfp.helper.SyncDirHelper;
import com.quatezo.wmfp.helper.TermConfigHelper;
import com.quatezo.wmfp.msg.LocalMsgClient;
import com.quatezo.wmfp.msg.LocalMsgParam;
import com.quatezo.wmfp.msg.LocalMsgType;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.InverseCall;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.RebootListener;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the server's push commands from LocalMsgClient and hands each one, in arrival order on the
 * global MsgHandler, to the existing code it names.
 */
public class MsgListener implements LocalMsgClient.MsgListener {
    private static final TvbzLog sLog = new TvbzLog(MsgListener.class);

    /**
     * Guarded by the synchronized getInstance.
     */
    private static MsgListener sInstance = null;

    private Context mContext = null;
    private final Object mMsgSerialNum = MsgHandler.allocGlobalSerialNum();
    // 页面消息: MainActivity 不在前台时暂存, 恢复时再发给页面
    private final List<Object[]> mPageMsgs = new ArrayList<Object[]>();
    /**
     * Read and written only while mPageMsgs is locked.
     */
    private boolean mbOnResume = false;

    /**
     * A later non-null context replaces the stored one.
     */
    public static synchronized MsgListener getInstance(Context context) {
        // Unlike the helpers, an instance is made even for a null context; mContext stays null
        // until a later call gives one.
        if (sInstance == null) {
            sInstance = new MsgListener();
        }
        if (context != null) {
            sInstance.mContext = context;
        }
        return sInstance;
    }

    private MsgListener() {
    }

    public void notifyOnResume(boolean resumed) {
        synchronized (mPageMsgs) {
            mbOnResume = resumed;
            if (resumed) {
                // Held messages go out in arrival order and before any new one, because
                // sendMsgToWebPage waits for this lock.
                for (Object[] msg : mPageMsgs) {
                    InverseCall.callMethod("SendMsgToWebPage", msg);
                }
                mPageMsgs.clear();
            }
        }
    }

    @Override
    public void onConnect() {
        sLog.d("onConnect(), enter");
        InverseCall.callMethod("SetConnectStatus", true);
    }

    @Override
    public void onClose() {
        sLog.d("onClose(), enter");
        InverseCall.callMethod("SetConnectStatus", false);
    }

    /**
     * Called while LocalMsgClient holds its receive lock, so the work is only queued here.
     */
    @Override
    public void recvMsg(final String cmd, final LocalMsgParam params) {
        sLog.d("recvMsg(), cmd=" + cmd + ", params=" + (params != null ? params.toDbgString() : null));
        MsgHandler.getGlobalMsgHandler().post(mMsgSerialNum, new Runnable() {
            @Override
            public void run() {
                procMsg(cmd, params);
            }
        });
    }

    private void procMsg(String cmd, LocalMsgParam params) {
        switch (cmd) {
            case LocalMsgType.MSG_CMD_TASK_LIST_CHANGED:
                // Each change command asks for a fetch 100 ms later; pushes that arrive within
                // that window merge into one fetch because checkToUpdate drops the pending one.
                IdsHelper.getInstance(mContext).checkToUpdate(100);
                break;
            case LocalMsgType.MSG_CMD_MESSAGE_LIST_CHANGE:
            case LocalMsgType.MSG_CMD_MESSAGE_DELETE:
                InverseCall.callMethod("UpdateMessage");
                break;
            case LocalMsgType.MSG_CMD_POWER_ON_OFF_CHANGED:
                PowerOnOffHelper.getInstance().update();
                break;
            case LocalMsgType.MSG_CMD_TERM_CONFIG_CHANGED:
                TermConfigHelper.getInstance(mContext).checkToUpdate(100);
                break;
            case LocalMsgType.MSG_CMD_SYNC_DIR_CHANGED:
                SyncDirHelper.getInstance(mContext).checkToUpdate(null, 100);
                break;
            case LocalMsgType.MSG_CMD_TERM_REBOOT:
                // 同 MainActivity.msgProc_TermReboot
                RebootListener.doBeforeRebootActions();
                // Reboot hooks run before the reboot request; 6 * 1000 is 6000 ms handed to
                // RebootTerminal.
                InverseCall.callMethod("RebootTerminal", false, 6 * 1000);
                break;
            case LocalMsgType.MSG_CMD_BYPASS_TO_WPKG:
                sendMsgToWebPage(params);
                break;
            case LocalMsgType.MSG_CMD_REPORT_TERM_LOG:
                reportTermLog();
                break;
            default:
                sLog.w("procMsg(), no handler, just ignore. cmd=" + cmd);
                break;
        }
    }

    private void sendMsgToWebPage(LocalMsgParam params) {
        // The first value is required, the second may be null; both reach the page as a
        // two-element array, the first being the name the log shows as method.
        if (params == null || params.get(0) == null) {
            sLog.e("sendMsgToWebPage(), invalid params!");
            return;
        }
        Object[] msg = new Object[]{ params.get(0), params.get(1) };
        synchronized (mPageMsgs) {
            if (mbOnResume) {
                InverseCall.callMethod("SendMsgToWebPage", msg);
            } else {
                sLog.d("sendMsgToWebPage(), not on resume, hold until resumed. method=" + msg[0]);
                mPageMsgs.add(msg);
            }
        }
    }

    private void reportTermLog() {
        // listFiles gives null when the dir is missing or unreadable; an empty dir uploads
        // nothing.
        File[] files = new File(PathCfg.getDir4Logs()).listFiles();
        if (files == null) {
            sLog.e("reportTermLog(), no log dir! dir=" + PathCfg.getDir4Logs());
            return;
        }
        for (File file : files) {
            // Files are uploaded one after another; a failed upload is only logged and the rest
            // still go.
            boolean ok = HttpUtils.uploadFile(file, PortalUrl.getReportTermLog());
            sLog.d("reportTermLog(), upload " + file.getName() + ", ok=" + ok);
        }
    }
}
