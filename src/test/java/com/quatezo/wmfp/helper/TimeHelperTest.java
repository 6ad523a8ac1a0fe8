/*
 * Checks that the terminal's clock is set from the server's system/time answer. The sync message
 * is sent by hand at once, then Robolectric's wall clock must lie between the time taken before
 * and now.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.utils.MsgHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    @Test
    public void setsTheClockToTheServerTime() throws Exception {
        TestServer server = TestServer.start("STUB0001");
        try {
            long before = System.currentTimeMillis();
            // Loads the class so its static setup runs before the message id is read.
            TimeHelper.getInstance();
            // the sync its class init queues, sent now so that no earlier test's schedule matters
            Field sync = TimeHelper.class.getDeclaredField("MSGID_SYNC_OSS_TIME");
            sync.setAccessible(true);
            MsgHandler.getGlobalMsgHandler().sendMessage(sync.getInt(null));
            assertTrue(server.stub.await("system/time", 1, 5000));
            // Waits up to 5 s and stops once SystemClock.uptimeMillis reaches the wall time read
            // before the sync.
            for (int i = 0; i < 50 && SystemClock.uptimeMillis() < before; i++) {
                Thread.sleep(100);
            }

            // Robolectric's wall clock, which SystemClock.setCurrentTimeMillis sets
            long clock = ShadowSystem.currentTimeMillis();
            assertTrue(clock + " " + before, clock >= before && clock <= System.currentTimeMillis());
        } finally {
            server.stop();
        }
    }
}
