/*
 * Mirrors the server's file list for this terminal into the task material dir, driven by a message
 * on the global MsgHandler. checkToUpdate drops any pending sync and posts a new one;
 * msgProc_CheckToUpdate then fetches the list, deletes files only the previous list named,
 * downloads every entry whose MD5 differs, and saves the new list to SYNC_FILE. The constructor
 * loads that saved list back, so deletions still work after a restart. The registered callbacks
 * plus the one carried by the message hear of each delete, each add, download progress and the end
 * of the sync.
 */
package com.quatezo.wmfp.helper;

import android.content.Context;
import android.text.TextUtils;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the task material dir in step with the server's file list ({name, url, md5, size}). Files
 * missing or with another md5 are downloaded; files the last synced list held and the new one does
 * not are deleted. Other files in the dir (e.g. moved there by an offline mode) are left alone.
 */
public class SyncDirHelper {
    private static final TvbzLog log = new TvbzLog(SyncDirHelper.class);
    /**
     * Built at class load, so PathCfg has to be set up before this class is first touched.
     */
    private static final String SYNC_FILE = PathCfg.getDir4Cache() + File.separator + "syncDir.json";
    private static final int MsgId_CheckToUpdate = MsgHandler.allocGlobalMsgId();

    public interface Callback {
        void onSyncEnd();
        void onAfterAddFile(String filePathName, boolean isOK);
        void onAfterDeleteFile(String filePathName, boolean isOK);
        /**
         * fileFraction is the part (0..1) of filePathName downloaded so far; totalPercent is the
         * share (0..100) of list entries handled before this file.
         */
        void onSyncProgress(String filePathName, double fileFraction, double totalPercent);
    }

    private static volatile SyncDirHelper sInstance = null;
    private final Object mMsgSerialNum = MsgHandler.allocGlobalSerialNum();
    private Context mContext = null;
    // Iterated on the download thread while the UI adds and removes.
    private final Set<Callback> mCallbacks = new CopyOnWriteArraySet<>();
    // The last list synced, so a new list tells which files to delete.
    private JSONArray mFileList = null;

    private SyncDirHelper(Context ctx) {
        mContext = ctx;
        MsgHandler.getGlobalMsgHandler().addMsgHandler(new int[] { MsgId_CheckToUpdate },
                new MsgHandler.MessageHandler() {
                    @Override
                    public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
                        if (msg.what == MsgId_CheckToUpdate) {
                            msgProc_CheckToUpdate(msg);
                        }
                    }
                });

        // Without a saved list mFileList stays null, and the first sync then deletes nothing.
        final String jstr = FileUtils.readFromFile(SYNC_FILE);
        if (!TextUtils.isEmpty(jstr)) {
            try {
                mFileList = new JSONArray(jstr);
            } catch (Exception e) {
                // A corrupt file is only logged; the helper starts with no previous list.
                log.e("SyncDirHelper(), resume cache list with exception! e=" + e.getMessage());
            }
        }
    }

    /**
     * Returns null only when no instance exists yet and ctx is null. A different non-null ctx
     * replaces the stored one.
     */
    public static SyncDirHelper getInstance(Context ctx) {
        if (sInstance != null) {
            if (ctx != null && sInstance.mContext != ctx) {
                sInstance.mContext = ctx;
            }
            return sInstance;
        }

        if (ctx == null) {
            log.e("getInstance(), invalid context!");
            return null;
        }
        synchronized (SyncDirHelper.class) {
            if (sInstance == null) {
                sInstance = new SyncDirHelper(ctx);
            }
        }
        return sInstance;
    }

    public void addCallback(Callback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Debounced: a pending sync is dropped, so repeated calls give one sync. callback (may be null)
     * is told of this sync along with the added ones; a dropped sync's callback hears nothing.
     */
    public void checkToUpdate(Callback callback, int delay) {
        log.d("checkToUpdate(), enter. callback=" + callback);
        MsgHandler mh = MsgHandler.getGlobalMsgHandler();
        mh.removeMessage(MsgId_CheckToUpdate);
        // A negative delay becomes 0; the callback rides in msg.obj.
        mh.sendMessageDelay(mMsgSerialNum, MsgId_CheckToUpdate, callback, delay >= 0 ? delay : 0);
    }

    private synchronized void msgProc_CheckToUpdate(MsgHandler.Message msg) {
        // Snapshot taken at the start: a callback added during the sync waits for the next one,
        // and one removed during it still hears the rest of this sync.
        final Set<Callback> callbacks = new CopyOnWriteArraySet<>(mCallbacks);
        if (msg.obj != null) {
            // Being a Set, a callback that is both registered and passed here is told only once.
            callbacks.add((Callback) msg.obj);
        }
        final String url = PortalUrl.getSyncPathUrl();
        final Map<String, String> params = new TreeMap<>();
        params.put("termId", "" + GlobalData.termId);
        params.put("sn", GlobalData.termSn);
        final String retStr = HttpUtils.httpPost(url, params);
        try {
            final JSONObject root = (TextUtils.isEmpty(retStr) ? null : new JSONObject(retStr));
            // Only code "00000" is accepted; otherwise the dir is left as it is.
            if (!JsonUtils.chkBeanField(root, "code", "00000")) {
                log.e("msgProc_CheckToUpdate(), field invalid! url=\"" + url + "\", retStr=" + retStr);
                return;
            }
            final JSONArray list = root.getJSONArray("data");
            final File dir = new File(PathCfg.getDir4TaskMetarial());
            // The dir must exist before downloads are renamed into it; an existing dir is left as
            // it is.
            dir.mkdirs();

            // Names in the new list, looked up for each entry of the previous list.
            final Set<String> names = new HashSet<>();
            for (int i = 0; i < list.length(); i++) {
                names.add(list.getJSONObject(i).getString("name"));
            }
            // Deletion runs before any download and only over names of the previous list, so files
            // the server never listed are kept.
            for (int i = 0; mFileList != null && i < mFileList.length(); i++) {
                final String name = mFileList.getJSONObject(i).getString("name");
                if (!names.contains(name)) {
                    final File file = new File(dir, name);
                    // A file already gone counts as deleted, so isOK is false only when delete
                    // itself fails.
                    final boolean isOK = !file.exists() || file.delete();
                    log.i("msgProc_CheckToUpdate(), delete file. path=" + file + ", isOK=" + isOK);
                    for (Callback callback : callbacks) {
                        callback.onAfterDeleteFile(file.getAbsolutePath(), isOK);
                    }
                }
            }

            for (int i = 0; i < list.length(); i++) {
                final JSONObject item = list.getJSONObject(i);
                final String md5 = item.getString("md5");
                final File file = new File(dir, item.getString("name"));
                // Unchanged files are skipped without an onAfterAddFile call, so a repeated sync
                // with the same list downloads nothing.
                if (md5.equalsIgnoreCase(MD5Utils.digest(file))) {
                    continue;
                }
                // A relative url gets the file url prefix with one slash between, as in
                // AppListHelper.
                String fileUrl = item.getString("url");
                if (!fileUrl.contains("://")) {
                    fileUrl = PortalUrl.getFileUrlPrefix() + (fileUrl.startsWith("/") ? "" : "/") + fileUrl;
                }
                // Downloaded to a temporary file first, so a broken download never replaces a good file.
                final File tmp = new File(PathCfg.getDir4TmpFile(), file.getName());
                // The chain stops at the first failure: a failed download skips the MD5 check, and
                // a mismatch skips the rename. The share before this file is i * 100 / length,
                // e.g. entry index 2 of 4 reports 50.
                final boolean isOK = HttpUtils.downloadFile(fileUrl, tmp.getAbsolutePath(), -1,
                        new SyncDirProgressListener(this, fileUrl, callbacks, file.getAbsolutePath(),
                                i * 100.0 / list.length()))
                        && md5.equalsIgnoreCase(MD5Utils.digest(tmp))
                        && tmp.renameTo(file);
                // Any failure removes the temporary file; the target file, if one was there, stays
                // as it was.
                if (!isOK) {
                    log.e("msgProc_CheckToUpdate(), download failed or md5 mismatch! url=" + fileUrl + ", md5=" + md5);
                    tmp.delete();
                }
                // Told for every entry that needed a download, with the outcome.
                for (Callback callback : callbacks) {
                    callback.onAfterAddFile(file.getAbsolutePath(), isOK);
                }
            }
            // Saved even when some entries failed: a failed file is tried again on the next sync
            // because its MD5 still differs, while deletions now compare against this list.
            mFileList = list;
            FileUtils.writeToFile(SYNC_FILE, list.toString(2));
        } catch (Exception e) {
            // An exception leaves mFileList as it was, so the next sync compares with the old list
            // again; deletions already done stay done.
            log.e("msgProc_CheckToUpdate(), with exception! e=" + e.getMessage());
        }
        // Reached after the list is handled or after an exception, but not after the rejected-code
        // return above.
        for (Callback callback : callbacks) {
            callback.onSyncEnd();
        }
    }
}
