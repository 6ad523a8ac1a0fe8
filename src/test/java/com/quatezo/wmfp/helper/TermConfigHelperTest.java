/*
 * Checks that terminal configuration fetched from the server is applied and kept: the volume,
 * scroll-text settings, per-key defaults for invalid values, and the old values when the server
 * refuses the terminal. The helpers' threads wait in real time while their message delays run on
 * the main looper, so pump drives both; SyncDirHelperTest imports it too.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.portal.MainActivity;
import com.quatezo.wmfp.utils.MsgHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TermConfigHelperTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("STUB0001");
        GlobalData.onlineState = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** moves the clock the app's message delays run on, until done (their threads wait in real time) */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 500 ms looper time plus 100 ms real sleep, about 20 s at most; the
        // final check is returned so callers can assert it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            MsgHandler.getGlobalMsgHandler().post(() -> { });
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    private static String scrollTextParams() {
        String params = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Keeps the last started service intent with flags 7, so the latest scroll-text
            // parameters win.
            if (i.getFlags() == 7) {
                params = i.getStringExtra("params");
            }
        }
        return params;
    }

    @Test
    public void onlineConfigSetsTheVolumeAndTheScrollTextTheme() throws Exception {
        server.write("termconfig.json", "{\"Volume\":\"60\",\"ScrollTextSize\":\"40\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        // The volume is a percentage of the stream maximum with integer division, e.g. a maximum
        // of 15 gives 15 * 60 / 100 = 9.
        int want = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100;

        assertTrue(pump(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == want));
        // The third field is the configured ScrollTextSize of 40.
        assertEquals("5d5a79#@#ffffff#@#40#@#5", scrollTextParams());
        // A pause and resume must leave the applied volume as it was.
        controller.pause().resume();
        assertEquals(want, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.pause().stop().destroy();
    }

    @Test
    public void volumeFiveIsKeptAndAValueOutsideItsRegexGivesTheKeysDefault() throws Exception {
        // OnlineRetryMaxCount is valid and shows when the update has landed; "loud" fails the
        // pattern for TermHeartBeatInterval.
        server.write("termconfig.json", "{\"Volume\":\"5\",\"TermHeartBeatInterval\":\"loud\",\"OnlineRetryMaxCount\":\"3\"}");
        GlobalData.termSn = "STUB0001";
        TermConfigHelper helper = TermConfigHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.checkToUpdate(0);

        assertTrue(pump(() -> helper.getAsInteger("OnlineRetryMaxCount", -1) == 3));
        assertEquals(5, helper.getAsInteger("Volume", 7));
        // 40 is the key's own default, not the -1 passed here.
        assertEquals(40, helper.getAsInteger("TermHeartBeatInterval", -1));
    }

    @Test
    public void aRefusedAnswerKeepsTheConfig() throws Exception {
        server.write("termconfig.json", "{\"TermHeartBeatInterval\":\"55\"}");
        String sn = GlobalData.termSn;
        // The server refuses this unknown serial; the original is restored afterwards so later
        // tests are unaffected.
        GlobalData.termSn = "UNKNOWN01";
        TermConfigHelper helper = TermConfigHelper.getInstance(RuntimeEnvironment.getApplication());
        int before = helper.getAsInteger("TermHeartBeatInterval", -1);
        helper.checkToUpdate(0);

        assertTrue(server.stub.await("term/config", 1, 5000));
        // Leaves time for the refused answer to be handled before the value is read.
        Thread.sleep(500);
        GlobalData.termSn = sn;
        assertEquals(before, helper.getAsInteger("TermHeartBeatInterval", -1));
    }
}
