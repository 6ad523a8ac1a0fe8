/*
 * Checks how each board turns an on/off schedule into device actions: a SET broadcast with the
 * next on and off times, a week-timer broadcast, or 9-byte frames written to a serial port.
 * Schedules arrive through the helper's server fetch followed by pump, or directly through
 * setPowerOnOff. board() must run after the ShadowBuild values are set. The port path travels in
 * the zcboard.tty property, and two tests run the MCU script through python3 as the serial peer,
 * reading its first output line as the tty path and each later line as one frame in hex.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.portable.shuguan.GangGuanPortableAPI;
import com.quatezo.wmfp.utils.MsgHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PowerOnOffHelperTest {
    private static final String SET = "android.intent.action.setpoweronoff";
    /** An MCU on a pty: prints the port, NAKs the first frame, ACKs the second, prints both; gives up after 20 s. */
    private static final String MCU = "import os,pty,signal,time\nsignal.alarm(20)\nm,s=pty.openpty()\nprint(os.ttyname(s),flush=True)\n"
            + "for r in (b'\\x00',b'\\x55'):\n f=b''\n while len(f)<9: f+=os.read(m,9-len(f))\n"
            + " print(f.hex(),flush=True)\n os.write(m,r)\ntime.sleep(1)\n";

    private TestServer server;

    @After
    public void tearDown() {
        System.clearProperty("zcboard.tty");
        if (server != null) {
            server.stop();
        }
    }

    private static PortableAPI board() throws Exception {
        // Clears the private static singleton so the next getInstance picks a board for the model,
        // device and manufacturer just set.
        Field instance = PortableAPI.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PortableAPI.getInstance(RuntimeEnvironment.getApplication());
    }

    /** the stand-in serves these rows; the app fetches them as it does once online */
    private void fetch(String... rows) throws Exception {
        server = TestServer.start("STUB0001");
        server.write("power.json", Arrays.toString(rows));
        // The serial number matches the one the server was started with; the GangGuan test checks
        // it arrives as the sn of the term/power request.
        GlobalData.termSn = "STUB0001";
        PowerOnOffHelper.getInstance().update();
    }

    /** moves the clock the app's message delays run on, until done */
    private static void pump(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each advancing the main looper one second and sleeping 100 ms of
        // real time, so a condition that never holds costs about 10 s; nothing is returned, so
        // callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            MsgHandler.getGlobalMsgHandler().post(() -> { });
            Thread.sleep(100);
        }
    }

    private static Intent last(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static String json(int type, String on, String off, int enabled) {
        return "{\"type\":" + type + ",\"wakeupTime\":\"" + on + "\",\"sleepTime\":\"" + off + "\",\"isEnabled\":" + enabled + "}";
    }

    private static TermPowerOnOff row(Integer type, String on, String off, int enabled) {
        TermPowerOnOff row = new TermPowerOnOff();
        row.setType(type);
        row.setWakeupTime(on);
        row.setSleepTime(off);
        row.setIsEnabled(enabled);
        return row;
    }

    private static Calendar inHours(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /**
     * Hour and minute are unpadded, e.g. 9:5 for 09:05, and the date is dropped.
     */
    private static String hm(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1.
     */
    private static int[] fields(Calendar c) {
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    /** the power-on delay of the last 9-byte frame in the port file, or -1 */
    private static long lastDelay(File port) {
        try {
            byte[] b = Files.readAllBytes(port.toPath());
            int n = b.length;
            // Reads the three bytes before the last one of the final frame as a big-endian 24-bit
            // number, e.g. 00 1C 20 gives 7200. A file shorter than one frame, or one that cannot
            // be read, gives -1, so pump keeps polling.
            return n < 9 ? -1 : ((b[n - 4] & 0xff) << 16) | ((b[n - 3] & 0xff) << 8) | (b[n - 2] & 0xff);
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void ganGuanBroadcastsTheNextOnAndOffTimesOfTheServerSchedule() throws Exception {
        ShadowBuild.setModel("rk3288");
        board();
        Calendar off = inHours(2);
        Calendar on = inHours(3);
        // Off in two hours and on in three, both from one enabled type 0 row, which fires every
        // day.
        fetch(json(0, hm(on), hm(off), 1));
        // Waits for the latest SET to carry the expected on fields, because an earlier SET may
        // still be the latest one.
        pump(() -> last(SET) != null && Arrays.equals(fields(on), last(SET).getIntArrayExtra("timeon")));

        Intent sent = last(SET);
        assertArrayEquals(fields(on), sent.getIntArrayExtra("timeon"));
        assertArrayEquals(fields(off), sent.getIntArrayExtra("timeoff"));
        assertTrue(sent.getBooleanExtra("enable", false));
        assertEquals("STUB0001", server.stub.last("term/power").get("sn"));
    }

    @Test
    public void rk3328BroadcastsTheWeekTimerOfEachUsableRow() throws Exception {
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setDevice("rk3328");
        board();
        // Only four rows survive: the disabled type 3 row and the type 0 row with "7.30" are
        // dropped. The rest keep list order, with 8:5 padded to 08:05, type 9 giving Saturday and
        // Sunday, 8 the weekdays, 3 Wednesday and 0 every day.
        fetch(json(9, "8:5", "23:30", 1), json(3, "6:00", "18:00", 0), json(8, "7:00", "19:00", 1),
                json(0, "7.30", "19:00", 1), json(3, "7:00", "19:00", 1), json(0, "6:00", "23:00", 1));
        String want = "{checkSwitch:true,type:0,settings:["
                + "{switch:true,wakeupTime:\"08:05\",sleepTime:\"23:30\",week:[\"saturday\",\"sunday\"]},"
                + "{switch:true,wakeupTime:\"07:00\",sleepTime:\"19:00\",week:[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\"]},"
                + "{switch:true,wakeupTime:\"07:00\",sleepTime:\"19:00\",week:[\"wednesday\"]},"
                + "{switch:true,wakeupTime:\"06:00\",sleepTime:\"23:00\",week:[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\",\"saturday\",\"sunday\"]}]}";
        String timer = "com.zhsd.setting.POWER_ON_OFF_TIMER";
        pump(() -> last(timer) != null && want.equals(last(timer).getStringExtra("data")));

        assertNotNull("nothing applied", last(timer));
        assertEquals(want, last(timer).getStringExtra("data"));
        assertEquals("0", last(timer).getStringExtra("owner"));
    }

    @Test
    public void rk3288WritesThePowerOnDelayToTheMcuAndTimesTheShutdown() throws Exception {
        File port = File.createTempFile("mcu", ".tty");
        System.setProperty("zcboard.tty", port.getPath());
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("ZC-328");
        PortableAPI api = board();
        Calendar on = inHours(2);
        // On and off share a time two hours ahead; hm drops the seconds, so the delay is at most
        // 7200 and well above 3600.
        fetch(json(0, hm(on), hm(on), 1));
        pump(() -> lastDelay(port) > 3600 && lastDelay(port) <= 7200);

        byte[] b = Files.readAllBytes(port.toPath());
        assertArrayEquals(new byte[]{0x00, (byte) 0xAA, (byte) 0xFF, 0x55, 0x01},
                Arrays.copyOfRange(b, b.length - 9, b.length - 4));
        assertEquals(0x55, b[b.length - 1]);
        long delay = lastDelay(port);
        assertTrue("delay " + delay, delay > 3600 && delay <= 7200);

        // the off time comes from a timer; one that is due now fires at once
        Method set = GangGuanPortableAPI.class.getDeclaredMethod("setPowerOnOff", Date.class, Date.class, boolean.class);
        set.setAccessible(true);
        // Passes null as the first date and now as the second, so the shutdown timer is already
        // due.
        set.invoke(api, null, new Date(), true);
        pump(() -> last("wits.com.simahuan.shutdown") != null);
        assertNotNull(last("wits.com.simahuan.shutdown"));
    }

    @Test
    public void aRefusedPowerOnDelayIsSentAgain() throws Exception {
        // Needs python3 on the PATH; the port path must be read before the board opens it.
        Process mcu = new ProcessBuilder("python3", "-c", MCU).start();
        BufferedReader frames = new BufferedReader(new InputStreamReader(mcu.getInputStream()));
        System.setProperty("zcboard.tty", frames.readLine());
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("ZC-328");
        board().setPowerOnOff(Collections.singletonList(row(0, hm(inHours(2)), hm(inHours(2)), 1)));

        // The script refuses the first frame with 0x00, so the board resends; the second line must
        // be the identical frame, which the script then accepts with 0x55.
        String first = frames.readLine();
        assertTrue(first, first.startsWith("00aaff5501"));
        assertEquals(first, frames.readLine());
        mcu.waitFor();
    }

    @Test
    public void aSilentMcuKeepsOneReaderWhileTheFrameIsSentAgain() throws Exception {
        // Inserting two b'' replies makes the script read four frames and write nothing for the
        // second and third, answering only the fourth.
        Process mcu = new ProcessBuilder("python3", "-c", MCU.replace("b'\\x00',", "b'\\x00',b'',b'',")).start();
        BufferedReader frames = new BufferedReader(new InputStreamReader(mcu.getInputStream()));
        System.setProperty("zcboard.tty", frames.readLine());
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("ZC-328");
        board().setPowerOnOff(Collections.singletonList(row(0, hm(inHours(2)), hm(inHours(2)), 1)));

        for (int i = 0; i < 3; i++) {
            frames.readLine(); // the first frame and the two retries the MCU leaves unanswered
        }
        // After three frames exactly one PowerOnUtils ReadThread may be alive, so resends after
        // silence reuse the reader instead of adding one per attempt.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("PowerOnUtils$ReadThread")).count());
        mcu.waitFor();
    }

    @Test
    public void aPortThatFailedToOpenIsOpenedForTheNextSchedule() throws Exception {
        // The directory is new and the file is not created yet, so the first attempt to open the
        // port fails.
        File port = new File(Files.createTempDirectory("mcu").toFile(), "tty");
        System.setProperty("zcboard.tty", port.getPath());
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("ZC-328");
        PortableAPI api = board();
        List<TermPowerOnOff> rows = Collections.singletonList(row(0, hm(inHours(2)), hm(inHours(2)), 1));
        api.setPowerOnOff(rows); // no port yet
        assertTrue(port.createNewFile());
        api.setPowerOnOff(rows);
        assertTrue(lastDelay(port) > 3600);
    }

    @Test
    public void eachTypeFiresOnTheDaysItNames() throws Exception {
        ShadowBuild.setModel("rk3288");
        PortableAPI api = board();
        // today's 0:00 is past, so only tomorrow can fire
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        int day = tomorrow.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        for (int type = 0; type <= 9; type++) {
            api.setPowerOnOff(Collections.singletonList(row(type, "0:00", "0:00", 1)));
            // Type 0 fires daily, 1 to 7 name Monday to Sunday, 8 the weekdays and 9 the weekend.
            // DAY_OF_WEEK counts Sunday as 1, so (day + 5) % 7 + 1 maps Sunday 1 to 7, Monday 2 to
            // 1 and Saturday 7 to 6.
            boolean fires = type == 0 || type == (day + 5) % 7 + 1 || (type == 8 && !weekend) || (type == 9 && weekend);
            Intent sent = last(SET);
            // The default is the opposite of the expected value, so a missing extra fails instead
            // of passing.
            assertEquals("type " + type, fires, sent.getBooleanExtra("enable", !fires));
            assertArrayEquals("type " + type, fires ? fields(tomorrow) : null, sent.getIntArrayExtra("timeon"));
        }
    }

    @Test
    public void disabledRowsAndRowsWithBadTimesAreSkipped() throws Exception {
        ShadowBuild.setModel("rk3288");
        PortableAPI api = board();
        Calendar soon = inHours(1);
        Calendar later = inHours(2);
        // Only the last row is usable: the first is disabled, the second has "7.30" instead of
        // hour:minute, and the third has no sleep time. It wins even though the others name an
        // earlier time.
        api.setPowerOnOff(Arrays.asList(row(0, hm(soon), hm(soon), 0), row(0, "7.30", hm(soon), 1),
                row(0, hm(soon), null, 1), row(0, hm(later), hm(later), 1)));
        assertArrayEquals(fields(later), last(SET).getIntArrayExtra("timeon"));
        assertArrayEquals(fields(later), last(SET).getIntArrayExtra("timeoff"));

        api.setPowerOnOff(Collections.singletonList(row(0, hm(soon), hm(soon), 0)));
        assertFalse(last(SET).getBooleanExtra("enable", true));
        assertNull(last(SET).getIntArrayExtra("timeon"));
    }

    @Test
    public void aBadEntryKeepsThePreviousSchedule() {
        PowerOnOffHelper helper = PowerOnOffHelper.getInstance();
        helper.setPowerList(Collections.singletonList(row(1, "7:00", "19:00", 1)));
        // The null type rejects the whole list, not just that row, so the earlier single row
        // stays.
        helper.setPowerList(Arrays.asList(row(2, "8:00", "20:00", 1), row(null, "8:00", "20:00", 1)));

        List<TermPowerOnOff> kept = helper.getData();
        assertEquals(1, kept.size());
        assertEquals("7:00", kept.get(0).getWakeupTime());
    }
}
