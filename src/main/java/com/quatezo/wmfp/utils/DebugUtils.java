/*
 * Writes one log line with the process's PSS figures, Java heap use and the per-app memory class,
 * choosing warn or debug level by a threshold the caller gives.
 */
package com.quatezo.wmfp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class DebugUtils {
    private static final TvbzLog sLog = new TvbzLog(DebugUtils.class);

    /**
     * Logs the app's memory use; a warning when its total PSS passes warnKb.
     */
    public static void printAppMemInfo(Context context, int warnKb) {
        // Any Throwable, an error while building the line included, is caught and logged, so this
        // probe never passes a failure up to its caller.
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            Runtime rt = Runtime.getRuntime();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // heapUsed is total minus free heap bytes over 1024, e.g. 8,388,608 − 2,097,152 =
            // 6,291,456 bytes gives 6144KB; memoryClass shows -1 when no ActivityManager comes
            // back.
            String info = "printAppMemInfo(), totalPss=" + memInfo.getTotalPss() + "KB, dalvikPss=" + memInfo.dalvikPss
                    + "KB, nativePss=" + memInfo.nativePss + "KB, heapUsed=" + (rt.totalMemory() - rt.freeMemory()) / 1024
                    + "KB, heapMax=" + rt.maxMemory() / 1024 + "KB, memoryClass=" + (am != null ? am.getMemoryClass() : -1) + "MB";
            // Both sides are in KB: warnKb 200000 warns once total PSS goes above about 195 MB.
            if (memInfo.getTotalPss() > warnKb) {
                sLog.w(info);
            } else {
                sLog.d(info);
            }
        } catch (Throwable e) {
            sLog.e("printAppMemInfo(), e=" + e.getMessage());
        }
    }
}
