/*
 * Holds shared string constants: the default server host and ports, preference keys, activity
 * class names, intent actions and extra keys, and directory names used across the app.
 */
package com.quatezo.wmfp.constant;

public class Constant {
    
    public static final String APK_PKGNAME = "com.quatezo.wmfp.portal";			//APK包名
    public static final String BLANK_HTML = "file:///android_asset/blank.html";     //无信息的空白页
    /**
     * Ports are strings, the same type PortalUrl stores and reads from preferences, so they can be
     * concatenated without conversion.
     */
    public static final String DEFAULT_IP="ids.server.example";                     //默认服务器IP地址
    public static final String DEFAULT_PORT = "8088";                               //默认应用端口
    public static final String DEFAULT_FILE_PORT = "88";                            //默认文件端口

    /**
     * Preference keys come in date/MD5 pairs, one pair for the APK and one for the web-page
     * package. The key text differs from the constant name in places, so look keys up by constant
     * rather than by literal.
     */
    public static final String PREF_KEY_PortalApkUpdateDate = "PortalApkDate";
    public static final String PREF_KEY_PortalApkMD5 = "PortalApkMd5";
    public static final String PREF_KEY_PortalWpUpdateDate = "PortalGzipDate";
    public static final String PREF_KEY_PortalWpMD5 = "PortalGzipMd5";
    
    public static final String PREF_KEY_WebPageDirPath = "WebpageDirPath";

    /**
     * This is a plain array and not final, so any code can reassign it or change its entries at
     * runtime. The entries are kept in the declared order.
     */
    public static String[] UmsMountDirs = {
        "/storage/external_storage",
        "/mnt",
        "/sdcard1",
    };

    public static final String ROUTE_STATIC_SH = "StaticRoute.sh";
    
    /**
     * Fully qualified activity class names, stored as strings, all under the APK_PKGNAME package.
     */
    public static final String LAUNCHER_ACTIVITY_NAME =
                                    "com.quatezo.wmfp.portal.LaunchActivity";
                                    
    public static final String ENGINE_MENU_ACTIVITY_NAME = 
                                    "com.quatezo.wmfp.portal.engine.EngineMenuListActivity";

    /**
     * Action strings must match exactly between sender and receiver. Changing one value breaks
     * matching with any intent filter or broadcast that still uses the old text.
     */
    public static final String MSG_SERVICE_ACTION = "com.quatezo.wmfp.service.action.MSG_SERVICE"; // MsgService响应动作标识
    public static final String MSG_SERVICE_MSGTHEME = "msgTheme"; // 消息内容主题
    public static final String MSG_SERVICE_MSGTYPE = "msgType"; // 消息类型的KEY
    public static final String MSG_SERVICE_MSGTITLE = "title"; // 消息标题的KEY
    public static final String MSG_SERVICE_MSGID = "msgId"; // 消息ID的KEY
    public static final String MSG_SCROLL_DONE = "com.quatezo.wmfp.service.action.MSG_SCROLL_DONE"; // 滚动消息发送完毕
    
    public static final String HOME_PRESSED_BROADCAST_ACTION = "com.quatezo.broadcast.action.HOME";
    public static final String SCREEN_SAVER_PRESSED_BROADCAST_ACTION = "com.quatezo.broadcast.action.SCREEN_SAVER";

    /**
     * These are bare directory names, not paths; callers must join them to a base directory.
     */
    public static final String UPanDirName = "ids"; /* ID Single */
    public static final String ExportDirName = "exportIds"; /* Export ID */
    public static final String StandAloneDirName = "standAloneIds"; /* StandAlone ID */
}
