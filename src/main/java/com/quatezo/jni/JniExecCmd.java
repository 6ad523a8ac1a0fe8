/*
 * Runs one shell command line and reports success as a boolean. The static initializer asks
 * LoadLibs to load the native library before any call. In TV mode that load is skipped, and
 * execCmd never reaches native_execCmd: it goes through TvModeHelper's command service or
 * ShellUtils instead.
 */
package com.quatezo.jni;

import android.util.Log;

import com.quatezo.wmfp.helper.TvModeHelper;
import com.quatezo.wmfp.utils.ShellUtils;

public final class JniExecCmd {

    private JniExecCmd() {
        super();
    }

    static {
        LoadLibs.loadLibraries();
    }

    public native static int native_execCmd(String param);

    public static boolean execCmd(String cmd) {
        boolean bRet = false;
        if (cmd == null)
            return bRet;
        
        // Whitespace-only input becomes empty here, so "  " returns false without running
        // anything.
        cmd = cmd.trim();
        if( cmd.isEmpty() )
            return bRet;

        try {
            if (TvModeHelper.isTvMode()) {
                // no helper yet (e.g. before the main screen made it): no command service either
                TvModeHelper helper = TvModeHelper.getInstance(null);
                if (helper != null && helper.hasCmdService()) {
                    bRet = helper.execCmdWithCmdService(cmd);
                } else {
                    Log.d("JniExecCmd", "cmd:" + cmd);
                    bRet = ShellUtils.execCmd(cmd);
                }
            } else {
                // Only a native return of 0 counts as success; any other value leaves bRet false.
                int errno = native_execCmd(cmd);
                if(errno == 0)
                    bRet = true;
            }
        }catch (Throwable t) {
        }

        return bRet;
    }

}
