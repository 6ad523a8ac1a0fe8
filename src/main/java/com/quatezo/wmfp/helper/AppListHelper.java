/*
 * Fetches the app list for a terminal serial number from the portal and installs each listed APK
 * whose package is not present at exactly the listed version code. Work runs through the global
 * MsgHandler: checkToUpdate drops any pending check and posts a new one, and the handler
 * registered in the constructor runs msgProc_CheckToUpdate, which is synchronized so two checks
 * never overlap. For each entry it reuses a cached APK whose MD5 already matches, or else
 * downloads and verifies it, then runs a package install command. An entry that fails the download
 * or the MD5 check is logged and skipped, and the rest of the list is still handled.
 */
package com.quatezo.wmfp.helper;

import android.content.Context;
import android.text.TextUtils;

import com.quatezo.jni.JniExecCmd;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs the apps the server lists for this terminal ({pkgName, versionCode, url, md5}) that are
 * not installed at that version. APKs are kept in PathCfg.getDir4Apk().
 */
public class AppListHelper {
    private static final TvbzLog log = new TvbzLog(AppListHelper.class);
    /**
     * Id registered in the constructor; both the posting and the removal in checkToUpdate use it,
     * so only this helper's pending check is dropped.
     */
    private static final int MsgId_CheckToUpdate = MsgHandler.allocGlobalMsgId();

    private static volatile AppListHelper sInstance = null;
    private final Object mMsgSerialNum = MsgHandler.allocGlobalSerialNum();
    private Context mContext = null;

    private AppListHelper(Context ctx) {
        mContext = ctx;
        // The constructor runs once because getInstance builds the singleton at most once, so this
        // handler is registered only one time.
        MsgHandler.getGlobalMsgHandler().addMsgHandler(new int[] { MsgId_CheckToUpdate },
                new MsgHandler.MessageHandler() {
                    @Override
                    public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
                        if (msg.what == MsgId_CheckToUpdate) {
                            msgProc_CheckToUpdate(msg);
                        }
                    }
                });
    }

    /**
     * Returns null only when no instance exists yet and ctx is null. A different non-null ctx
     * replaces the stored one.
     */
    public static AppListHelper getInstance(Context ctx) {
        if (sInstance != null) {
            // Lock-free fast path; sInstance is volatile, so a caller here sees a fully built
            // instance.
            if (ctx != null && sInstance.mContext != ctx) {
                sInstance.mContext = ctx;
            }
            return sInstance;
        }

        if (ctx == null) {
            log.e("getInstance(), invalid context!");
            return null;
        }
        // Double-checked: two callers that both passed the null test reach this block, but only
        // the first one constructs.
        synchronized (AppListHelper.class) {
            if (sInstance == null) {
                sInstance = new AppListHelper(ctx);
            }
        }
        return sInstance;
    }

    /**
     * Debounced: a pending check is dropped, so repeated calls give one request. A null sn asks for
     * this terminal's list (GlobalData.termSn).
     */
    public void checkToUpdate(String sn, int delay) {
        log.d("checkToUpdate(), enter. sn=" + sn);
        MsgHandler mh = MsgHandler.getGlobalMsgHandler();
        mh.removeMessage(MsgId_CheckToUpdate);
        // A negative delay is clamped to 0, so -5 runs as soon as the handler gets to it; sn
        // travels as msg.obj.
        mh.sendMessageDelay(mMsgSerialNum, MsgId_CheckToUpdate, sn, delay >= 0 ? delay : 0);
    }

    /**
     * True only when the package is present and its versionCode equals the listed one, so an
     * installed version that is lower or higher both count as not installed and lead to an
     * install.
     */
    private boolean isInstalled(String pkgName, int versionCode) {
        if (!AndroidUtils.isAppInstalled(mContext, pkgName)) {
            return false;
        }
        try {
            return mContext.getPackageManager().getPackageInfo(pkgName, 0).versionCode == versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized void msgProc_CheckToUpdate(MsgHandler.Message msg) {
        final String url = PortalUrl.getAppsUrl();
        final Map<String, String> params = new HashMap<>();
        // msg.obj holds the sn given to checkToUpdate; a null there falls back to this terminal's
        // serial.
        params.put("sn", msg.obj != null ? (String) msg.obj : GlobalData.termSn);
        final String retStr = HttpUtils.httpGet(url, params);
        try {
            final JSONObject root = (TextUtils.isEmpty(retStr) ? null : new JSONObject(retStr));
            // Only code "00000" is accepted.
            if (!JsonUtils.chkBeanField(root, "code", "00000")) {
                log.e("msgProc_CheckToUpdate(), field invalid! url=\"" + url + "\", retStr=" + retStr);
                return;
            }
            // A missing or mistyped field in any entry throws and ends the whole loop in the catch
            // below, so later entries wait for the next check.
            final JSONArray apps = root.getJSONArray("data");
            for (int i = 0; i < apps.length(); i++) {
                final JSONObject app = apps.getJSONObject(i);
                final String pkgName = app.getString("pkgName");
                final int versionCode = app.getInt("versionCode");
                if (isInstalled(pkgName, versionCode)) {
                    continue;
                }
                final String md5 = app.getString("md5");
                String apkUrl = app.getString("url");
                // A relative url gets the file url prefix with exactly one slash between:
                // "apk/a.apk" and "/apk/a.apk" both become prefix + "/apk/a.apk".
                if (!apkUrl.contains("://")) {
                    apkUrl = PortalUrl.getFileUrlPrefix() + (apkUrl.startsWith("/") ? "" : "/") + apkUrl;
                }
                // The cache name holds package and version, e.g. package com.x at version 12 gives
                // com.x_12.apk, so a new version never reuses an older file.
                final File apk = new File(PathCfg.getDir4Apk(), pkgName + "_" + versionCode + ".apk");
                // An APK kept from an earlier check is installed again without downloading.
                if (!md5.equalsIgnoreCase(MD5Utils.digest(apk))
                        && !(HttpUtils.downloadFile(apkUrl, apk.getAbsolutePath())
                             && md5.equalsIgnoreCase(MD5Utils.digest(apk)))) {
                    // Reached when the cached file did not match and either the download failed or
                    // the fresh file's MD5 still differs; the file is removed so the next check
                    // starts from a fresh download.
                    log.e("msgProc_CheckToUpdate(), download failed or md5 mismatch! url=" + apkUrl + ", md5=" + md5);
                    apk.delete();
                    continue;
                }
                // -r replaces an existing install of the package. The result is only logged; a
                // failed install is tried again on the next check because isInstalled still
                // reports false, and the APK left in the dir lets that retry skip the download.
                final boolean isOK = JniExecCmd.execCmd("pm install -r '" + apk.getAbsolutePath() + "'");
                log.i("msgProc_CheckToUpdate(), install app. pkgName=" + pkgName + ", versionCode=" + versionCode + ", isOK=" + isOK);
            }
        } catch (Exception e) {
            // An exception ends the whole check; nothing runs again until checkToUpdate is called.
            log.e("msgProc_CheckToUpdate(), with exception! e=" + e.getMessage());
        }
    }
}
