/*
 * Loads the native library named by defaultLibrary once per process, except in TV mode, where it
 * reports success without loading anything.
 */
package com.quatezo.jni;

import android.util.Log;

import com.quatezo.wmfp.helper.TvModeHelper;

public final class LoadLibs {
        
    private static final String TAG = "LoadLibs";

    public static final String defaultLibrary = "JniPortalService";

    private static boolean bLibLoaded = false;
    private LoadLibs() {
        super();
    }

    /**
     * Synchronized so that concurrent callers load the library at most once. A failed load returns
     * false and leaves bLibLoaded false, so the next call tries again.
     */
    public static synchronized boolean loadLibraries() {
        if (TvModeHelper.isTvMode())
            return true;

        if(bLibLoaded == true)
            return true;

        boolean ret = false;

        Log.d(TAG, "loadLibraries(), request to load library: "+defaultLibrary);
        try {
            System.loadLibrary(defaultLibrary);
            bLibLoaded = true;
            ret = true;
        } catch (Throwable t) {
            Log.e(TAG, "loadLibraries(), meet exception! lib="+defaultLibrary
                                        +", e="+t.getMessage());
            t.printStackTrace();
        }

        return ret;
    }
}
