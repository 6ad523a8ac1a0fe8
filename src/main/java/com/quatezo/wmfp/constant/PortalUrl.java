/*
 * Holds the server host and ports and builds HTTP URLs from them. initialize loads the three
 * values from PreferenceUtils. Every endpoint getter passes a fixed API path to
 * getAppUrlBySurffix, which joins host, app port and path; getFileUrlPrefix uses the file port
 * instead. Until initialize or setServerIp supplies a value, the fields are null and appear as the
 * text "null" in the built URLs.
 */
package com.quatezo.wmfp.constant;

import android.content.Context;
import android.util.Log;

import com.quatezo.wmfp.utils.PreferenceUtils;

import java.io.File;

public class PortalUrl {
    private static String TAG = "PortalUrl";
    private static String serverIp;
    private static String serverPort;
    private static String filePort;
    /**
     * Fetched once and reused by later initialize calls.
     */
    private static PreferenceUtils prefUtils;

    private PortalUrl() {
        super();
    }

    public static synchronized void initialize(Context context) {

        if (context == null) {
            Log.e(TAG, "initialize(), invalid param! context=" + context);
            return;
        }

        if (prefUtils == null)
            prefUtils = PreferenceUtils.getInstance(context);
        if (prefUtils == null) {
            Log.e(TAG, "initialize(), get instance of PreferenceUtils failed! context="
                    + context);
            return;
        }
        // Each value is copied only when the stored preference is non-null and non-empty.
        // Otherwise the field keeps what it held, so a repeat call never clears an earlier value.
        String localvalue = prefUtils.getServerIp();
        if (localvalue == null || localvalue.equals("")) // 从上次更新的IP取值
            Log.e(TAG, "initialize(), get local app ip failed!!!");
        else {
            Log.d(TAG, "initialize(), local app ip: " + localvalue);
            serverIp = localvalue;
        }
        localvalue = prefUtils.getServerPort();
        if (localvalue == null || localvalue.equals("")) // 从上次更新的Port取值
            Log.e(TAG, "initialize(), get local app port failed!!!");
        else {
            Log.d(TAG, "initialize(), local app port: " + localvalue);
            serverPort = localvalue;
        }
        localvalue = prefUtils.getFileServerPort();
        if (localvalue == null || localvalue.equals(""))
            Log.e(TAG, "initialize(), get local file port failed!!!");
        else {
            Log.d(TAG, "initialize(), local file port: " + localvalue);
            filePort = localvalue;
        }

    }

    public static String getServerIp() {
        return serverIp;
    }

    /**
     * Changes only the in-memory host and does not write it back to preferences. The next
     * initialize replaces it whenever a stored value exists.
     */
    public static void setServerIp(String serverIp) {
        PortalUrl.serverIp = serverIp;
    }

    public static String getAppUrlBySurffix(String suffix) {
        StringBuilder strBd = new StringBuilder();
        strBd.append("http://").append(serverIp).append(":").append(serverPort);

        if (suffix.charAt(0) != File.separatorChar) {
            strBd.append(File.separatorChar);
        }
        strBd.append(suffix);

        return strBd.toString();
    }

    /**
     * The endpoint getters differ only in their fixed path. Each call rebuilds the string from the
     * current fields, so a later setServerIp takes effect at once.
     */
    public static String getMsgListUrl() {
        return getAppUrlBySurffix("/term/api/v1/message/list");
    }

    public static String getOssTimeMsUrl() {
        return getAppUrlBySurffix("/term/api/v1/system/time");
    }

    public static String getSystemConfig() {
        return getAppUrlBySurffix("/term/api/v1/system/config");
    }

    public static String getPowerOnOffUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/power");
    }

    public static String getTermConfig() {
        return getAppUrlBySurffix("/term/api/v1/term/config");
    }

    /**
     * Has no trailing separator, so callers append a path that starts with one. The app port is
     * not used here.
     */
    public static String getFileUrlPrefix() {
        return "http://" + serverIp + ":" + filePort;
    }

    public static String getAllocTermSN() {
        return getAppUrlBySurffix("/term/api/v1/term/alloc/sn");
    }

    public static String getReplaceTermSN() {
        return getAppUrlBySurffix("/term/api/v1/term/replace/sn");
    }

    public static String getSetStbPosiUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/update/position");
    }

    public static String getValidatePasswdUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/password/validate");
    }

    public static String getAllTermPosiUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/position/list");
    }

    public static String getTermInfoUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/info");
    }

    public static String getTermScreenInfoUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/update/screen");
    }

    public static String getTermVersionsInfoUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/update/versions");
    }

    public static String getTermStoreInfoUrl() {
        return getAppUrlBySurffix("/term/api/v1/term/update/store");
    }

    public static String getReportScreenShotUrl() {
        return getAppUrlBySurffix("/term/api/v1/system/report/screenShot");
    }

    public static String getReportTermLog() {
        return getAppUrlBySurffix("/term/api/v1/system/report/logRqt");
    }

    public static String getPortalCompsUpdateInfoUrl() {
        return getAppUrlBySurffix("/term/api/v1/system/ota/info");
    }
    public static String getAppsUrl() {
        return getAppUrlBySurffix("/term/api/v1/system/ota/apps");
    }
    public static String getSyncPathUrl() {
        return getAppUrlBySurffix("/term/api/v1/ids/material/sync/desc");
    }

    public static String getIdsContent() {
        return getAppUrlBySurffix("/term/api/v1/ids/tasks");
    }
}
