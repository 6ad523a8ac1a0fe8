/*
 * Takes settings and version lookup from CoshipPortableAPI_03 and changes only how reboot is
 * requested.
 */
package com.quatezo.wmfp.portable.coship;

import android.content.Intent;

/**
 * Coship boxes with SN prefix "04": as "03", but reboot starts ACTION_REBOOT as an activity.
 */
public class CoshipPortableAPI_04 extends CoshipPortableAPI_03 {

    @Override
    public boolean rebootTerm() {
        Intent intent = new Intent(Intent.ACTION_REBOOT);
        // NEW_TASK lets startActivity work when mContext is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }
}
