/*
 * Binds to an external command service and runs package commands through it. Uninstall is the only
 * command that falls back to the local shell. It also decides TV mode once from the STB serial,
 * and it checks the portal for APK or webpage updates, starting UpdateActivity when one is due.
 * The first getInstance call needs a Context and starts the bind. Commands work only after
 * onServiceConnected sets mITvbzCmdService.
 */
package com.quatezo.wmfp.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.quatezo.cmdservice.aidl.ITvbzCmdService;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.portal.UpdateActivity;
import com.quatezo.wmfp.portal.engine.EngineSetHelper;
import com.quatezo.wmfp.utils.AndroidProperties;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.ShellUtils;

import org.json.JSONObject;

public class TvModeHelper {
    private static final String TAG = "TvModeHelper";

    /**
     * Set in onServiceConnected and cleared on disconnect; each command method checks it for null
     * first.
     */
    private ITvbzCmdService mITvbzCmdService;
    private static TvModeHelper sInstance;
    /**
     * Cached result of isTvMode(); null until the first call.
     */
    private static Boolean isTvMode = null;
    private static boolean bBindCmdSvc = false;  // 是否已绑定cmdservice服务
    private Context mContext;

    /**
     * Only the first call needs a Context; once the instance exists, the argument is ignored, even
     * if null.
     */
    public static TvModeHelper getInstance(Context c) {
        if (sInstance == null) {
            if (c == null) {
                Log.e(TAG, "getInstance(), context is null!");
                return null;
            }
            // 双重锁,同步锁
            synchronized (TvModeHelper.class) {
                if (sInstance == null) {
                    sInstance = new TvModeHelper(c);
                }
            }
        }

        return sInstance;
    }

    private TvModeHelper(Context c) {
        mContext = c;
        bindCmdService();
    }

    /**
     * The flag is cleared even when unbindService throws.
     */
    private void unBindCmdService() {
        if (mContext != null) {
            if (bBindCmdSvc) {
                try {
                    mContext.getApplicationContext().unbindService(mTvbzCmdServiceConn);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                }
                bBindCmdSvc = false;
            }
        }
    }

    private void bindCmdService() {
        // Binding is attempted only if the command-service package is installed; otherwise
        // mITvbzCmdService stays null and every command returns false, except uninstall, which
        // falls back to the shell.
        if (AndroidUtils.isAppInstalled(mContext, "com.quatezo.cmdservice")) {
            Intent intent = new Intent();
            intent.setAction("com.quatezo.service.TvbzCmdService");
            intent.setPackage("com.quatezo.cmdservice");
            mContext.getApplicationContext().bindService(intent, mTvbzCmdServiceConn,
                    Context.BIND_AUTO_CREATE);
            bBindCmdSvc = true;
        }
    }

    public boolean hasCmdService() {
        return mITvbzCmdService != null;
    }

    /**
     * True only when the service returns 0; with no service or a RemoteException, nothing runs and
     * false is returned.
     */
    public boolean execCmdWithCmdService(String cmd) {
        int ret = -1;
        try {
            if (mITvbzCmdService != null) {
                // Every occurrence gains an installer option naming the command-service package,
                // e.g. "pm install -r /a.apk" becomes "pm install -i "com.quatezo.cmdservice"  -r
                // /a.apk".
                if (cmd.contains("pm install -r")) {
                    cmd = cmd.replace("pm install -r",
                            "pm install -i \"com.quatezo.cmdservice\"  -r");
                }
                ret = mITvbzCmdService.execCmd(cmd);
                if (ret == 0) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike execCmdWithCmdService, this quotes the path and adds no installer option.
     */
    public boolean installWithCmdService(String apkPath) {
        int ret = -1;
        try {
            if (mITvbzCmdService != null) {
                ret = mITvbzCmdService.execCmd("pm install -r " + shellQuote(apkPath));
                if (ret == 0) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With the service bound it calls unInstallPkg with a fixed byte payload; without it, it runs
     * pm uninstall through ShellUtils.
     */
    public boolean unInstallWithCmdService(String pkgName) {
        try {
            if (mITvbzCmdService != null) {
                byte[] data = "ExampleCorp".getBytes();
                return mITvbzCmdService.unInstallPkg(pkgName, data);
            } else {
                return ShellUtils.execCmd("pm uninstall " + shellQuote(pkgName));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
     * sees one word: a'b becomes 'a'\''b'; null becomes ''.
     */
    private static String shellQuote(String arg) {
        if (arg == null) {
            return "''";
        }
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public static boolean isTvMode() {
        if (isTvMode == null) {
            // 双重锁,同步锁
            synchronized (TvModeHelper.class) {
                if (isTvMode == null) {
                    try {
                        // An empty STB serial means TV mode; an exception while reading it also
                        // selects TV mode.
                        if (TextUtils.isEmpty(AndroidProperties.getInstance().getStbSN())) {
                            isTvMode = true;
                        } else {
                            isTvMode = false;
                        }
                        Log.d(TAG, "isTvMode:" + isTvMode);
                    } catch (Exception e) {
                        Log.d(TAG, "exception: " + e.getMessage() + ", set isTvMode = true");
                        isTvMode = true;
                    }
                }
            }
        }
        return isTvMode == null ? false : isTvMode;
    }

    /**
     * The check runs later on the global MsgHandler; callBack, if given, gets (false, false) when
     * the reply is missing, has a code other than "00000", or fails to parse.
     */
    public void checkToUpdate(final String oldPortalMd5, final String oldWebPageMd5, final CheckUpdateCb callBack) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final String url = PortalUrl.getPortalCompsUpdateInfoUrl();
                JSONObject jObj = EngineSetHelper.getNewVersion(GlobalData.termSn, url, 2);
                if (!JsonUtils.chkBeanField(jObj, "code", "00000")) {
                    Log.d(TAG, "checkToUpdate(), get update info null! url=" + url);
                    if (callBack != null) {
                        callBack.onCheckedRes(false, false);
                    }
                } else {
                    try {
                        Log.d(TAG, "checkToUpdate(), ChannelId=" + GlobalData.ChannelId);
                        JSONObject newVersionObj = jObj.getJSONObject("data");
                        boolean bNeedUpdateApk = false;
                        boolean bNeedUpdateWpg = false;
                        String apkMd5 = newVersionObj.getString("portalApkMd5");
                        String wpgMd5 = newVersionObj.getString("portalWebpageMd5");
                        // The APK check wins: the webpage MD5 is compared only when the APK MD5 is
                        // blank, "null" or equal to the old one. Example: apkMd5 "b", old "a",
                        // ChannelId "1" gives (false, false), and the webpage is never compared.
                        if (!TextUtils.isEmpty(apkMd5) && !apkMd5.equalsIgnoreCase("null") &&
                                !apkMd5.equals(oldPortalMd5)) {
                            if ("0".equals(GlobalData.ChannelId)) {
                                bNeedUpdateApk = true;
                            } else {
                                bNeedUpdateApk = false;
                            }
                        } else {
                            if (!TextUtils.isEmpty(wpgMd5) && !wpgMd5.equalsIgnoreCase("null") &&
                                    !wpgMd5.equals(oldWebPageMd5)) {
                                bNeedUpdateWpg = true;
                            }
                        }
                        Log.d(TAG, "checkToUpdate(), apkMd5=" + apkMd5 + ", oldPortalMd5=" + oldPortalMd5);
                        Log.d(TAG, "checkToUpdate(), wpgMd5=" + wpgMd5 + ", oldWebPageMd5=" + oldWebPageMd5);
                        // The callback hears the result before UpdateActivity starts; the activity
                        // gets the whole "data" object as JSON text in the "NewVersion" extra.
                        if (callBack != null) {
                            callBack.onCheckedRes(bNeedUpdateApk, bNeedUpdateWpg);
                        }

                        Log.w(TAG, "checkToUpdate(), bNeedUpdateApk=" + bNeedUpdateApk +
                                ", bNeedUpdateWpg=" + bNeedUpdateWpg);
                        if (bNeedUpdateApk || bNeedUpdateWpg) {
                            Intent intent = new Intent(mContext, UpdateActivity.class);
                            intent.putExtra("NewVersion", newVersionObj.toString());
                            // Needed because mContext need not be an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "checkToUpdate() exception :" + e.getMessage());
                        if (callBack != null) {
                            callBack.onCheckedRes(false, false);
                        }
                    }
                }
            }
        };
        MsgHandler.getGlobalMsgHandler().post(task);
    }

    /**
     * The default does nothing, so callers override it only when they need the result.
     */
    public static class CheckUpdateCb {
        public void onCheckedRes(boolean bApkUpdate, boolean bWebPageUpdate) {
        }
    }

    //调用外部的指令运行service
    private ServiceConnection mTvbzCmdServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //断开连接的时候会调用onServiceDisconnected(每当断开的时候)
            if (mITvbzCmdService != null) {
                // After this, hasCmdService() reports false until the service connects again.
                mITvbzCmdService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //当连接成功 的时候会调用这个方法（每当连接成功时）
            Log.d(TAG, "onServiceConnected");
            mITvbzCmdService = ITvbzCmdService.Stub.asInterface(service);
        }
    };
}
