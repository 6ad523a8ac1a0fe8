/*
 * Fallback terminal API: it reboots by broadcasting the platform reboot action, opens the stock
 * settings activity, and reports no software version.
 */
package com.quatezo.wmfp.portable;

import android.content.Intent;

/**
 * Fallback for boards that getInstance does not know: the platform's own reboot broadcast and
 * settings app, no software version.
 */
public class DummyApi extends PortableAPI {

    @Override
    public boolean rebootTerm() {
        Intent intent = new Intent(Intent.ACTION_REBOOT);
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{"com.android.settings", "com.android.settings.Settings"};
    }

    @Override
    public String getSoftwareVersion() {
        // null, not an empty string as CoshipPortableAPI_03 gives when its property is absent.
        return null;
    }
}
