/*
 * Adapts the portable device hooks to a device whose reboot is requested by broadcast and whose
 * settings screen is the standard platform one. Its base directory prefers external storage, falls
 * back to the app's files directory, and only then uses a fixed path, appending "/tvbz" to the
 * first two.
 */
package com.quatezo.wmfp.portable.smdt;

import android.content.Intent;
import android.os.Environment;

import com.quatezo.wmfp.portable.PortableAPI;

public class MBox203PortableAPI extends PortableAPI {

    @Override
    public String getDirBasePath() {
        String dir = Environment.getExternalStorageDirectory().getPath();
        if (dir != null && !dir.isEmpty())
            return dir + "/tvbz";

        dir = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
        if (dir != null && !dir.isEmpty()) {
            return dir + "/tvbz";
        }

        return "/data/data/tvbz";
    }

    @Override
    public boolean rebootTerm() {
        final Intent intent = new Intent(Intent.ACTION_REBOOT);
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        // True is returned once the broadcast is sent, without knowing whether any receiver acted
        // on it.
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{"com.android.settings", "com.android.settings.Settings"};
    }

    @Override
    public String getSoftwareVersion() {
        // Callers get null here, so they must handle a missing version.
        return null;
    }
}
