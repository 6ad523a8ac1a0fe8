/*
 * Computes the app's working directory layout under one base path, creates each directory and
 * keeps a registry of those paths. checkInitDirs must run first: until then every getter returns
 * null and systemDirs is empty. It takes the base from PortableAPI in TV mode, or a fixed data
 * path otherwise, and derives every DIR_* path from it. It then finds those fields by reflection,
 * creates them with checkToCreateDir and records them for isSystemDir and getAllSystemDir.
 */
package com.quatezo.wmfp.constant;

import android.content.Context;
import android.util.Log;

import com.quatezo.jni.JniExecCmd;
import com.quatezo.wmfp.helper.TvModeHelper;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PathCfg {

    private static final String TAG = "PathCfg";

    /**
     * A synchronized set, so concurrent adds and lookups are serialized. Entries are never
     * removed, so calling checkInitDirs again with a different base keeps the old paths as well.
     */
    private static Set<String> systemDirs = Collections.synchronizedSet(new HashSet<String>());

    private static String DIR_Base;
    private static String DIR_AutoBin;  /**< 二进制文件根目录 */
    private static String DIR_TmpFile;
    private static String DIR_Updates; /**< 更新文件根目录 */
    private static String DIR_Logs; /**< 日志文件根目录 */
    private static String DIR_Apk; /**< APK文件根目录 */
    private static String DIR_AppIcon; /**< APK图标根目录 */
    private static String DIR_Cache; /**< Cache文件根目录  */
    private static String DIR_FileCache; /**< File Cache目录  */
    private static String DIR_TaskMetarial; /**< 内容素材目录 */

    private static String DIR_Flags;    /**< Flags文件根目录    */
    private static String DIR_OfflineContent;
    private static String DIR_Portal_WebPage; /**< Portal WebPages文件根目录    */

    private PathCfg() {
        super();
    }

    public static String getDir4Base() {
        return DIR_Base;
    }

    public static String getDir4AutoBin() {
        return DIR_AutoBin;
    }

    public static String getDir4TmpFile() {
        return DIR_TmpFile;
    }

    public static String getDir4Updates() {
        return DIR_Updates;
    }

    public static String getDir4Logs() {
        return DIR_Logs;
    }

    public static String getDir4Apk() {
        return DIR_Apk;
    }

    public static String getDIR4AppIcon() {
        return DIR_AppIcon;
    }

    public static String getDir4Cache() {
        return DIR_Cache;
    }

    public static String getDir4FileCache() {
        return DIR_FileCache;
    }

    public static String getDir4TaskMetarial() {
        return DIR_TaskMetarial;
    }

    public static String getDir4OfflineContent() {
        return DIR_OfflineContent;
    }

    public static String getDir4Flags() {
        return DIR_Flags;
    }

    public static String getWebPage() {
        return DIR_Portal_WebPage;
    }

    public static void checkInitDirs(Context context) {

        if(TvModeHelper.isTvMode()){
            DIR_Base = PortableAPI.getInstance(context).getDirBasePath();
        } else {
            DIR_Base = "/data/data/tvbz";
        }
        Log.d(TAG, "checkInitDirs(), DIR_Base path is: \""+DIR_Base+"\"");

        DIR_AutoBin = DIR_Base + "/auto_bin";
        DIR_TmpFile = DIR_Base + "/tmpFile";
        DIR_Updates = DIR_Base + "/updates";
        DIR_Logs = DIR_Base + "/logs";
        DIR_Apk = DIR_Base + "/apk";
        // Nested under DIR_Apk; with the fixed base this is /data/data/tvbz/apk/icons. The order
        // in which reflection returns fields is unspecified, but mkdirs creates missing parents,
        // so this works whichever of the two is created first.
        DIR_AppIcon = DIR_Apk + "/icons";
        DIR_Cache = DIR_Base + "/cache";
        DIR_FileCache = DIR_Base + "/fileCache";
        DIR_TaskMetarial = DIR_Base + "/material";
        DIR_OfflineContent = DIR_Base + "/offlineContent";
        DIR_Flags = DIR_Base + "/flags";
        DIR_Portal_WebPage = DIR_Base + "/webPage";

        // Create every non-empty static DIR_* path and remember it as a system dir
        try {
            // getDeclaredFields also returns private fields, and field.get(null) can read them
            // without setAccessible because the caller is PathCfg itself. The receiver is null
            // because the fields are static. Any new static String field named DIR_* is picked up
            // automatically, including DIR_Base itself.
            Field[] fields = PathCfg.class.getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("DIR_")) {
                    Object tmp = field.get(null);
                    if (tmp != null && (tmp instanceof String) && !((String) tmp).isEmpty()) {
                        checkToCreateDir((String)tmp);
                        // The path is registered even when checkToCreateDir failed to create it.
                        systemDirs.add((String)tmp);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "PathCfg(), !!!!!!!!!!!! PatchCfg static initalize with EXCEPTION !!!!!!!!!!!!");
            e.printStackTrace();
        }

        // Marker files in the base directory are written only when absent, so existing ones are
        // left untouched.
        File nomediaFile = new File(DIR_Base, ".nomedia");
        if (!nomediaFile.exists()) {
            FileUtils.writeToFile(nomediaFile.getAbsolutePath(), "I feel good");
        }
        File hiddenFile = new File(DIR_Base, ".hidden");
        if (!hiddenFile.exists()) {
            FileUtils.writeToFile(hiddenFile.getAbsolutePath(), "I feel good");
        }
    }

    /**
     * Creates the directory and any missing parents, then asks for mode 777 through a shell line
     * that falls back to busybox chmod if the first chmod fails. The boolean returned by execCmd
     * is not checked. When mkdirs fails, it logs and returns without running chmod.
     */
    private static void checkToCreateDir(String dirPath) {
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e(TAG, "checkToCreateDir(), create dir failed! dir=" + dir.getAbsolutePath());
                    return;
                }
            }
            try {
                JniExecCmd.execCmd("chmod 777 " + dir.getAbsolutePath()
                        + " || busybox chmod 777 " + dir.getAbsolutePath());
            } catch (Exception e) {
                if(!dir.setReadable(true))
                    Log.e(TAG, "checkToCreateDir(), set dir readable failed! dir=" + dir.getAbsolutePath());
                if(!dir.setWritable(true))
                    Log.e(TAG, "checkToCreateDir(), set dir writeable failed! dir=" + dir.getAbsolutePath());
                if(!dir.setExecutable(true))
                    Log.e(TAG, "checkToCreateDir(), set dir executable failed! dir=" + dir.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "checkToCreateDir(), prepare dir with exception! dir=" + dirPath
                    + ", e=" + e.getMessage());
        }
    }

    /**
     * Matches exact strings against the registered paths. With the fixed base,
     * "/data/data/tvbz/logs" gives true, but "/data/data/tvbz/logs/" or any file inside it gives
     * false. Null or empty input gives false.
     */
    public static boolean isSystemDir(String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty())
            return false;

        return systemDirs.contains(absolutePath);
    }

    /**
     * Returns a new HashSet, so callers can modify it without touching the registry.
     */
    public static Set<String> getAllSystemDir() {
        return new HashSet<String>(systemDirs);
    }
}
