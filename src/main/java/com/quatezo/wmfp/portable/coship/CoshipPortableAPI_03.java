/*
 * Terminal API for one Coship board family: reboot by a broadcast with extra values, the stock
 * settings activity, and the software version from the incremental build property.
 */
package com.quatezo.wmfp.portable.coship;

import android.content.Intent;

import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.utils.AndroidProperties;

/**
 * Coship boxes with SN prefix "03": reboot through the system broadcast.
 */
public class CoshipPortableAPI_03 extends PortableAPI {

    @Override
    public boolean rebootTerm() {
        final Intent intent = new Intent(Intent.ACTION_REBOOT);
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{"com.android.settings", "com.android.settings.Settings"};
    }

    @Override
    public String getSoftwareVersion() {
        // Gives "" when the property is not set.
        return AndroidProperties.getInstance().get("ro.build.version.incremental", "");
    }
}
