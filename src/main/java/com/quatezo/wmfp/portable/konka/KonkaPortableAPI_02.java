/*
 * Adapts the portable device hooks to one device: reboot is requested by starting an activity for
 * the reboot action, files live under a fixed path, and the software version comes from a system
 * property.
 */
package com.quatezo.wmfp.portable.konka;

import android.content.Intent;

import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.utils.AndroidProperties;

public class KonkaPortableAPI_02 extends PortableAPI {

    @Override
    public boolean rebootTerm() {
        Intent intent = new Intent(Intent.ACTION_REBOOT);
        // NEW_TASK is needed because mContext may not be an activity; without it startActivity
        // from a non-activity context fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    @Override
    public String getDirBasePath() {
        return "/data/data/tvbz/wmfp";
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{"com.konka.settingsmbox", "com.konka.settingsmbox.SettingsMboxActivity"};
    }

    @Override
    public String getSoftwareVersion() {
        // An empty string, not null, is returned when the property is unset.
        return AndroidProperties.getInstance().get("persist.sys.konka.sw", "");
    }
}
