/*
 * Checks which PortableAPI subclass the app picks for a terminal, and how each picked board asks
 * the system to reboot. pickFor clears the static singleton, stores a serial number in preferences
 * and calls PortableAPI.getInstance again, so each call selects afresh. The selection uses the
 * serial's two-digit prefix and the Build fields and system properties the shadows set. Those
 * shadow settings stay in force for the rest of a test method, so each selection depends on what
 * earlier lines in that method set.
 */
package com.quatezo.wmfp.portable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.quatezo.wmfp.portable.coship.CoshipPortableAPI_03;
import com.quatezo.wmfp.portable.coship.CoshipPortableAPI_04;
import com.quatezo.wmfp.portable.gp.RK3288PortableAPI;
import com.quatezo.wmfp.portable.gp.RK3328PortableAPI;
import com.quatezo.wmfp.portable.konka.KonkaPortableAPI_02;
import com.quatezo.wmfp.portable.shuguan.GangGuanPortableAPI;
import com.quatezo.wmfp.portable.shuguan.Mstar358PortableAPI;
import com.quatezo.wmfp.portable.smdt.MBox203PortableAPI;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PortableAPISelectTest {

    private PortableAPI pickFor(String sn) throws Exception {
        // Reflection nulls the static sInstance; without this, getInstance would keep returning
        // the board an earlier call chose, whatever serial is stored now.
        Field instance = PortableAPI.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // The serial is stored before getInstance runs, because the choice follows the stored
        // value: "03000001" has prefix 03.
        PreferenceUtils.getInstance(context).setTermSn(sn);
        return PortableAPI.getInstance(context);
    }

    @Test
    public void unknownBoardGetsDummyApiAndCoshipPrefixesGetCoship() throws Exception {
        assertEquals(DummyApi.class, pickFor("99000001").getClass());
        assertEquals(CoshipPortableAPI_03.class, pickFor("03000001").getClass());
        assertEquals(CoshipPortableAPI_04.class, pickFor("04000001").getClass());
    }

    @Test
    public void otherPrefixesAndBuildFieldsPickTheirBoards() throws Exception {
        // Prefixes 02 and 05 win whatever the build fields say. Prefixes 99 and 01 fall through to
        // the property and Build checks, where the ro.build.product override picks MBox203 for 99
        // but leaves 01 on DummyApi.
        assertEquals(KonkaPortableAPI_02.class, pickFor("02000001").getClass());
        assertEquals(GangGuanPortableAPI.class, pickFor("05000001").getClass());
        ShadowSystemProperties.override("ro.build.product", "wing-mbox203");
        assertEquals(MBox203PortableAPI.class, pickFor("99000001").getClass());
        assertEquals(DummyApi.class, pickFor("01000001").getClass());

        // With only the model changed, serial 01 selects the same class as prefix 05; the next
        // step shows that the RK3288 class needs the device set as well.
        ShadowBuild.setModel("rk3288");
        assertEquals(KonkaPortableAPI_02.class, pickFor("02000001").getClass()); // the serial decides first
        assertEquals(GangGuanPortableAPI.class, pickFor("01000001").getClass());
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("ZC-328");
        assertEquals(RK3288PortableAPI.class, pickFor("01000001").getClass());
        // The device set above stays; changing only the model to this string selects yet another
        // class.
        ShadowBuild.setModel("MStar Android TV");
        assertEquals(Mstar358PortableAPI.class, pickFor("01000001").getClass());
        ShadowBuild.setModel("box");
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setDevice("rk3328_box");
        assertEquals(RK3328PortableAPI.class, pickFor("01000001").getClass());
    }

    @Test
    public void eachBoardRebootsAsItsSystemExpects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.clearBroadcastIntents();
        // Expected channels, in order: the DummyApi board sends a plain reboot broadcast (index
        // 0), and prefixes 02 and 04 start an activity instead. Then 03, 05 and the three boards
        // chosen by Build fields or property add broadcasts 1 to 5, carrying nowait=1, interval=1
        // and window=0.
        pickFor("99000001").rebootTerm();
        assertReboot(shadow.getBroadcastIntents().get(0), Intent.ACTION_REBOOT, false);
        pickFor("02000001").rebootTerm();
        assertReboot(shadow.getNextStartedActivity(), Intent.ACTION_REBOOT, false);
        pickFor("04000001").rebootTerm();
        assertReboot(shadow.getNextStartedActivity(), Intent.ACTION_REBOOT, false);
        pickFor("03000001").rebootTerm();
        pickFor("05000001").rebootTerm();
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("ZC-328");
        pickFor("01000001").rebootTerm();
        ShadowBuild.setModel("box");
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setDevice("rk3328");
        pickFor("01000001").rebootTerm();
        ShadowBuild.setManufacturer("");
        ShadowSystemProperties.override("ro.build.product", "wing-mbox203");
        pickFor("99000001").rebootTerm();
        for (int i = 1; i <= 5; i++) {
            assertReboot(shadow.getBroadcastIntents().get(i), Intent.ACTION_REBOOT, true);
        }
        // The board picked for this model string is the only one that broadcasts the lower-case
        // action string without extras, checked as index 6. The total of 7 shows that prefixes 02
        // and 04 added no broadcasts.
        ShadowBuild.setModel("MStar Android TV");
        pickFor("01000001").rebootTerm();
        assertReboot(shadow.getBroadcastIntents().get(6), "android.intent.action.reboot", false);
        assertEquals(7, shadow.getBroadcastIntents().size());
    }

    /**
     * Extras are read with a default of -1, so a missing key fails instead of passing as 0;
     * without extras the intent must carry no Bundle at all.
     */
    private static void assertReboot(Intent intent, String action, boolean extras) {
        assertEquals(action, intent.getAction());
        if (extras) {
            assertEquals(1, intent.getIntExtra("nowait", -1));
            assertEquals(1, intent.getIntExtra("interval", -1));
            assertEquals(0, intent.getIntExtra("window", -1));
        } else {
            assertNull(intent.getExtras());
        }
    }
}
