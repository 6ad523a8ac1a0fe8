/*
 * Serves three marquee messages from the local test server, has the message helper fetch them, and
 * checks which ones it hands out. The fetch is asynchronous, so a latch released by onUpdateOk
 * holds the assertions until the list is in. The helper singleton and GlobalData.termId are shared
 * state, so both are set before checkToUpdate runs.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MsgHelperTest {

    @Test
    public void onlyMessagesInsideTheirTimeWindowAreShown() throws Exception {
        TestServer server = TestServer.start("STUB0001");
        try {
            // Row 1 has already ended, row 2's window spans the present, and row 3 starts far in
            // the future, so only row 2 is showable now.
            server.write("messages.json", "["
                    + "{\"id\":1,\"content\":\"Over\",\"showType\":1,\"endTime\":\"2001-01-01 00:00:00\"},"
                    + "{\"id\":2,\"content\":\"Now\",\"showType\":1,"
                    + "\"startTime\":\"2001-01-01 00:00:00\",\"endTime\":\"2099-12-31 23:59:59\"},"
                    + "{\"id\":3,\"content\":\"Later\",\"showType\":2,\"startTime\":\"2099-01-01 00:00:00\"}]");
            GlobalData.termId = 1; // as going online sets it
            final CountDownLatch fetched = new CountDownLatch(1);
            MsgHelper helper = MsgHelper.getInstance(RuntimeEnvironment.getApplication());
            helper.stopOfflineMode(null); // whatever an earlier test left
            helper.checkToUpdate(new MsgHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    fetched.countDown();
                }
            }, 0);
            assertTrue(fetched.await(10, TimeUnit.SECONDS));

            // Asking twice returns the same text, so the one current message repeats rather than
            // running out.
            assertEquals("Now", helper.getNextShowMsg(MsgHelper.ShowType.MarqueeTop));
            assertEquals("Now", helper.getNextShowMsg(MsgHelper.ShowType.MarqueeTop));
            // The bottom marquee gets null because its only row has not started yet.
            assertNull(helper.getNextShowMsg(MsgHelper.ShowType.MarqueeBottom));
        } finally {
            server.stop();
        }
    }
}
