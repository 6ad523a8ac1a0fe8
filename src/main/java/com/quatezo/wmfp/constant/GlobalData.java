/*
 * Keeps mutable process-wide state in public static fields with no locking, so any code can read
 * or overwrite them. The values shown are the start-up defaults.
 */
package com.quatezo.wmfp.constant;

import android.os.SystemClock;

import java.util.Random;

public class GlobalData {

    /**
     * Seeded from uptime, so separate boots normally give different sequences.
     */
    public static Random random = new Random(SystemClock.uptimeMillis());

    public static int launchCount = 0;
    public static int onlineState = 0;

    public static int termId = -1;
    public static int termType = 100;

    public static String meetingSeatId = null;
    public static String termSn = null;

    public static int httpDefTimeoutMs = 6000;

    public static int scrWidth = 1280;
    public static int scrHeight = 720;
    public static String ChannelId = "0";
}
