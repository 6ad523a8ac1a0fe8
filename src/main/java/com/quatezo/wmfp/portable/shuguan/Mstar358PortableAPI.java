/*
 * Reuses the parent's directory choice and scheduled power on/off logic and changes only how
 * reboot is requested, which settings screen is opened, and the version string. The power schedule
 * override adds nothing and simply forwards the list to the parent.
 */
package com.quatezo.wmfp.portable.shuguan;

import android.content.Intent;

import com.quatezo.wmfp.data.TermPowerOnOff;

import java.util.List;

public class Mstar358PortableAPI extends GangGuanPortableAPI {

    private static final String TAG = "Mstar358PortableAPI";

    @Override
    public boolean rebootTerm() {
        Intent intent = new Intent();
        // Uses a plain reboot action string without the extras the parent sends, delivered as a
        // broadcast.
        intent.setAction("android.intent.action.reboot");
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{"com.android.tv.settings", "com.android.tv.settings.MainSettings"};
    }

    @Override
    public boolean setPowerOnOff(List<TermPowerOnOff> termPowerOnOffList) {
        return super.setPowerOnOff(termPowerOnOffList);
    }

    @Override
    public String getSoftwareVersion() {
        // Returns this class's own tag, not the parent's.
        return TAG;
    }
}
