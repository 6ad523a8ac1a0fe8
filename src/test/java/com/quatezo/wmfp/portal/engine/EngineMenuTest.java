/*
 * Opens each of the 11 entries of EngineMenuListActivity under Robolectric against TestServer. It
 * checks what each resulting page shows and what it stores in PreferenceUtils, sends to the stub,
 * broadcasts or starts. open starts the server with a given serial number, builds the menu,
 * asserts the item count and clicks one index; the page appears in enginemenu_detail_container,
 * which is returned so views can be found by id. Helpers read the latest dialog's message, fill in
 * the password dialog and poll with waitUntil, which sleeps for worker threads and moves the
 * looper 100 ms each round. setUp and tearDown clear PortableAPI's singleton so board detection
 * runs again, and switch the real spinner selection property on and off.
 */
package com.quatezo.wmfp.portal.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.constant.Version;
import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.helper.PowerOnOffHelper;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Each page opened from the settings menu as the app opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineMenuTest {
    private TestServer s;
    private EngineMenuListActivity menu;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtils prefs = PreferenceUtils.getInstance(app);

    @Before
    public void setUp() throws Exception {
        // Cleared before the test too, in case an earlier test class left its own board's
        // instance.
        resetBoard();
        // Robolectric's spinner otherwise calls onItemSelected from every setSelection(int),
        // which the pages' own listeners call: it would recurse
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws Exception {
        resetBoard();
        // Cleared so other test classes get Robolectric's default spinner behaviour back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Null in tests that fail before a server was started.
        if (s != null) {
            s.stop();
        }
    }

    /** Other tests leave another board's API in place (and one test here, RK3328's): let the app pick it again. */
    private static void resetBoard() throws Exception {
        Field board = PortableAPI.class.getDeclaredField("sInstance");
        board.setAccessible(true);
        // With the field null, the next lookup chooses the board again from the current Build
        // values.
        board.set(null, null);
    }

    /** Starts the stand-in and the menu, then picks the page at this index (channel "0": 11 pages). */
    private View open(String sn, int index) throws Exception {
        s = TestServer.start(sn);
        return menu(index);
    }

    private View menu(int index) {
        // Asserting the count here means a change in the menu's entries fails at once, instead of
        // opening the wrong page at an index.
        menu = Robolectric.buildActivity(EngineMenuListActivity.class).setup().get();
        assertEquals(11, ((ListView) menu.findViewById(android.R.id.list)).getCount());
        return pick(index);
    }

    private View pick(int index) {
        ((ListView) menu.findViewById(android.R.id.list)).performItemClick(null, index, index);
        idle();
        return menu.findViewById(R.id.enginemenu_detail_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the page's worker thread and the main looper run until ok holds. */
    private static void waitUntil(BooleanSupplier ok) throws InterruptedException {
        // At most 200 rounds of 50 ms sleep plus 100 ms of looper time, about 10 s of wall time,
        // and then an assertion, so a wait that is never met fails the test.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(ok.getAsBoolean());
    }

    private Intent broadcast(String action) {
        // Scans every broadcast sent so far and returns the first one with the action, or null.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it has no message view, so the comparison with
        // the expected text fails instead of throwing.
        TextView msg = d == null ? null : (TextView) d.findViewById(R.id.tv_dlg_alert_msg);
        return msg == null ? null : msg.getText().toString();
    }

    private static void password(String pwd) {
        // Assumes the latest dialog is the password prompt: it fills the field, presses OK and
        // runs what that posts.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.passwordInputView1)).setText(pwd);
        d.findViewById(R.id.btn_pwd_ok).performClick();
        idle();
    }

    private static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void systemInfoShowsTerminalFromServer() throws Exception {
        View page = open("STUB0001", 0);
        // Both fields are filled only after the page's server request returns, so the wait needs
        // both.
        waitUntil(() -> text(page, R.id.term_name).length() > 0 && text(page, R.id.offline_dir).length() > 0);
        assertEquals("STUB0001", text(page, R.id.sn_content));
        assertEquals(TermServerStub.HOST, text(page, R.id.server_ip));
        assertEquals("Lobby screen", text(page, R.id.term_name));
        assertEquals("Lobby", text(page, R.id.term_posi));
        assertEquals("A1B2C3", text(page, R.id.bind_code));
        assertTrue(text(page, R.id.software_version).contains("[P] " + Version.getVersion()));
        // The text begins with the offline folder path, followed by a fixed separator and a count.
        assertTrue(text(page, R.id.offline_dir).startsWith(PathCfg.getDir4OfflineContent() + ", 共"));
        // The stub records the parameters of each request; the page must have sent this terminal's
        // serial number.
        assertEquals("STUB0001", s.stub.last("term/info").get("sn"));
        assertEquals("Lobby", prefs.getTermPosDesc());
        assertEquals(1, prefs.getTermPosCode());
    }

    @Test
    public void systemSettingsStartsPlatformAppOrToasts() throws Exception {
        open("STUB0001", 1);
        // The first pick already started the platform settings activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.Settings", started.getComponent().getClassName());

        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // second pick takes the failure path and shows a toast.
        shadowOf(app).checkActivities(true);
        pick(1);
        assertEquals("启动系统设置应用失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverIpRejectsBadIpThenSavesClearsCachesAndAllocatesSn() throws Exception {
        View page = open("STUB0001", 2);
        assertEquals(TermServerStub.HOST, text(page, R.id.et_set_serverip));
        // 300 is over 255, so the page must reject the address and the stored IP stays as it was.
        type(page, R.id.et_set_serverip, "300.1.1.1");
        page.findViewById(R.id.btn_set_serverip).performClick();
        assertEquals(app.getString(R.string.alert_unvalid_ip), alert());
        assertEquals(TermServerStub.HOST, prefs.getServerIp());

        File cached = new File(PathCfg.getDir4Cache(), "x");
        assertTrue(cached.createNewFile());
        // Another value is stored first, so saving the stub's host really changes the setting.
        prefs.setServerIp("server.example");
        type(page, R.id.et_set_serverip, TermServerStub.HOST);
        page.findViewById(R.id.btn_set_serverip).performClick();
        assertEquals(app.getString(R.string.alert_save_ip_ok), alert());
        assertEquals(TermServerStub.HOST, prefs.getServerIp());
        assertEquals(TermServerStub.HOST, PortalUrl.getServerIp());
        // A successful save also empties the cache folder.
        assertFalse(cached.exists());
        // Allocating the serial number runs after the save, so the toast and the stub's records
        // are awaited.
        waitUntil(() -> "串号分配成功：STUB0001".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("STUB0001", s.stub.last("alloc/sn").get("sn"));
        assertTrue(s.stub.await("update/screen", 1, 5000));
    }

    @Test
    public void positionLoadsListAndIsSetBehindPassword() throws Exception {
        View page = open("STUB0001", 3);
        TextView button = page.findViewById(R.id.btn_set_position);
        // The button is enabled only once the position list has loaded.
        waitUntil(button::isEnabled);
        assertEquals(app.getString(R.string.set_stb_posi), button.getText().toString());
        assertEquals("Lobby", text(page, R.id.et_set_position));
        ListView positions = page.findViewById(R.id.lv_all_positions);
        // The stub lists two positions; clicking the second fills the field and hides the list.
        assertEquals(2, positions.getCount());

        positions.performItemClick(null, 1, 1);
        assertEquals("Meeting room 1", text(page, R.id.et_set_position));
        assertEquals(View.GONE, positions.getVisibility());

        // A name that is not in the list is refused even with the correct password, and nothing is
        // sent.
        type(page, R.id.et_set_position, "Nowhere");
        button.performClick();
        password("8888");
        assertEquals("请选择位置", ShadowToast.getTextOfLatestToast());

        type(page, R.id.et_set_position, "Meeting room 1");
        button.performClick();
        password("0000");
        // A wrong password gives the failure alert with the reason added, and no update/position
        // request reaches the stub.
        waitUntil(() -> (app.getString(R.string.alert_set_posi_failed) + "密码不正确").equals(alert()));
        assertEquals(0, s.stub.count("update/position"));

        button.performClick();
        password("8888");
        waitUntil(() -> app.getString(R.string.alert_set_posi_ok).equals(alert()));
        // The position id is sent as text and the stub's terminal record stores it as a number;
        // the page then saves both the code and the name.
        assertEquals("2", s.stub.last("update/position").get("position"));
        assertEquals(2L, ((Number) s.stub.terminal("STUB0001").get("posId")).longValue());
        assertEquals(2, prefs.getTermPosCode());
        assertEquals("Meeting room 1", prefs.getTermPosDesc());
    }

    @Test
    public void positionWithoutServerListOffersFallbackButSetsNothing() throws Exception {
        s = TestServer.start("STUB0001");
        // With no usable list from the server, the page offers position_array from the resources.
        // Picking from it still sets nothing.
        s.write("positions.json", "not json");
        View page = menu(3);
        TextView button = page.findViewById(R.id.btn_set_position);
        waitUntil(button::isEnabled);
        ListView positions = page.findViewById(R.id.lv_all_positions);
        assertEquals(app.getResources().getStringArray(R.array.position_array).length, positions.getCount());
        positions.performItemClick(null, 0, 0);
        button.performClick();
        password("8888");
        assertEquals("请选择位置", ShadowToast.getTextOfLatestToast());
        assertEquals(0, s.stub.count("update/position"));
    }

    @Test
    public void positionWithoutSnSaysSoAndLeavesGetting() throws Exception {
        // A server started with no serial number and an empty stored serial number make the page
        // report that none could be got. The button label then goes back to setting the position.
        s = TestServer.start(null);
        prefs.putString("TermSn", "");
        View page = menu(3);
        TextView button = page.findViewById(R.id.btn_set_position);
        waitUntil(button::isEnabled);
        assertEquals(app.getString(R.string.get_sn_failed), alert());
        assertEquals(app.getString(R.string.set_stb_posi), button.getText().toString());
    }

    @Test
    public void appSettingsSaveOrientationAndPlayerAndClearData() throws Exception {
        View page = open("STUB0001", 4);
        ((Spinner) page.findViewById(R.id.sw_screen_ortation)).setSelection(1);
        ((Spinner) page.findViewById(R.id.player_type_list)).setSelection(2);
        // Idle runs the spinners' listeners, which save orientation 1 and player type 2 at once;
        // the orientation is also sent to the server as "1".
        idle();
        assertEquals(1, prefs.getRequestedOrientation());
        assertEquals(2, prefs.getInt("MediaPlayerType", 0));
        waitUntil(() -> s.stub.last("update/screen") != null && "1".equals(s.stub.last("update/screen").get("orientation")));

        File material = new File(PathCfg.getDir4TaskMetarial(), "a.mp4");
        assertTrue(material.createNewFile());
        // Clearing removes the task material files and the offline content folder, and the toast
        // reports the result.
        page.findViewById(R.id.clear_data).performClick();
        assertFalse(material.exists());
        assertFalse(new File(PathCfg.getDir4OfflineContent()).exists());
        assertEquals("清除成功 true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerScheduleRejectsHour24AndAppliesCheckedRowsOnTheBoard() throws Exception {
        // These Build values make PortableAPI pick that board, since its singleton was reset;
        // tearDown resets it again.
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setDevice("rk3328_box");
        View page = open("STUB0001", 4);
        // An on hour of 24 is out of range, so saving stops with a toast.
        type(page, R.id.on_hour_1, "24");
        type(page, R.id.on_minute_1, "0");
        type(page, R.id.off_hour_1, "22");
        type(page, R.id.off_miute_1, "30");
        page.findViewById(R.id.save_on_off).performClick();
        assertEquals("开关机时间不合法", ShadowToast.getTextOfLatestToast());

        type(page, R.id.on_hour_1, "7");
        type(page, R.id.on_minute_1, "5");
        ((Switch) page.findViewById(R.id.enable_1)).setChecked(true);
        ((Spinner) page.findViewById(R.id.type_1)).setSelection(8);
        page.findViewById(R.id.save_on_off).performClick();
        assertEquals("设置定时开关机成功", ShadowToast.getTextOfLatestToast());
        List<TermPowerOnOff> saved = PowerOnOffHelper.getInstance().getData();
        assertEquals(1, saved.size());
        assertEquals(8, (int) saved.get(0).getType());
        waitUntil(() -> broadcast("com.zhsd.setting.POWER_ON_OFF_TIMER") != null);
        // The broadcast text pads 7:05 to "07:05" and pairs it with 22:30 and a Monday to Friday
        // list.
        assertTrue(broadcast("com.zhsd.setting.POWER_ON_OFF_TIMER").getStringExtra("data").contains(
                "wakeupTime:\"07:05\",sleepTime:\"22:30\",week:[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\"]"));
    }

    @Test
    public void netTestShowsPingOutcome() throws Exception {
        View page = open("STUB0001", 5);
        page.findViewById(R.id.btn_test_server).performClick();
        // This text is set on the click, before the worker thread finishes.
        assertEquals("正在检测中..", text(page, R.id.tv_test_res));
        // this machine has no /system/bin/ping, so the shell prints nothing to stdout
        waitUntil(() -> "测试失败!".equals(text(page, R.id.tv_test_res)));
    }

    @Test
    public void staticRouteValidatesWritesScriptAndDeletes() throws Exception {
        View page = open("STUB0001", 6);
        // The mask field starts at 24; an octet of 256 is rejected as an invalid address.
        assertEquals("24", text(page, R.id.set_static_route_mask));
        type(page, R.id.set_static_route_ip, "203.0.113.256");
        type(page, R.id.set_static_route_target, "198.51.100.1");
        page.findViewById(R.id.btn_set_static_route).performClick();
        assertEquals(app.getString(R.string.alert_invalid_ip), alert());
        type(page, R.id.set_static_route_ip, "203.0.113.0");
        // 33 is over 32, so the mask is rejected.
        type(page, R.id.set_static_route_mask, "33");
        page.findViewById(R.id.btn_set_static_route).performClick();
        assertEquals(app.getString(R.string.alert_invalid_mask), alert());

        // an unreachable gateway: the route commands fail on this machine
        type(page, R.id.set_static_route_mask, "24");
        page.findViewById(R.id.btn_set_static_route).performClick();
        // The alert reports success even though the route command failed. The route is stored as
        // address#mask#gateway and written as an ip route line into a boot script, with a log file
        // in the temp folder.
        assertEquals(app.getString(R.string.alert_succ_set_static_route), alert());
        assertEquals("203.0.113.0#24#198.51.100.1", prefs.getString("StaticRoute"));
        File script = new File(PathCfg.getDir4AutoBin(), "StaticRoute.sh");
        String body = new String(java.nio.file.Files.readAllBytes(script.toPath()), "UTF-8");
        assertTrue(body.contains("ip route add 203.0.113.0/24 via 198.51.100.1 dev eth0"));
        assertTrue(new File(PathCfg.getDir4TmpFile(), "route-log.txt").exists());
        // After saving, the page switches to showing the stored route.
        assertEquals(View.VISIBLE, page.findViewById(R.id.get_rout_static).getVisibility());
        assertEquals("198.51.100.1", text(page, R.id.get_static_route_target));

        // Deleting clears the preference, removes the script and shows the input form again.
        page.findViewById(R.id.btn_delete_static_route).performClick();
        assertEquals("", prefs.getString("StaticRoute"));
        assertFalse(script.exists());
        assertEquals(View.VISIBLE, page.findViewById(R.id.set_rout_static).getVisibility());
    }

    @Test
    public void voiceListsEnginesAndSpeaksTestSentence() throws Exception {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        engine.serviceInfo.nonLocalizedLabel = "Test TTS";
        // Registers one engine that answers the TTS service intent, so the page's engine list has
        // exactly one entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        View page = open("STUB0001", 7);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit by itself, so it is called with SUCCESS to reach the
        // page's loaded path.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals("加载语音引擎成功", ShadowToast.getTextOfLatestToast());
        Spinner engines = page.findViewById(R.id.tts_type_list);
        assertEquals(1, engines.getCount());
        engines.setSelection(0);
        idle();
        // Selecting the engine stores its package name.
        assertEquals("com.example.tts", prefs.getString("TtsType"));

        page.findViewById(R.id.tts_play_button).performClick();
        // Playing speaks the text in the test-content field.
        assertEquals(text(page, R.id.tts_test_content), shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("测试播报内容"));
    }

    @Test
    public void snIsReplacedBehindPassword() throws Exception {
        View page = open("STUB0001", 8);
        String model = text(page, R.id.modelText);
        // The serial number is the model plus a dash plus the typed part, so "0002" becomes the
        // model prefix plus "0002".
        assertEquals(android.os.Build.MODEL + "-", model);
        assertEquals("STUB0001", text(page, R.id.et_set_sn));
        type(page, R.id.et_set_sn, "abc");
        page.findViewById(R.id.btn_set_sn).performClick();
        password("8888");
        // "abc" is rejected as invalid even with the correct password.
        assertEquals(app.getString(R.string.alert_sn_unvalid), alert());

        type(page, R.id.et_set_sn, "0002");
        page.findViewById(R.id.btn_set_sn).performClick();
        password("0000");
        waitUntil(() -> ("修改串号失败：" + model + "0002").equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the stored serial number unchanged.
        assertEquals("STUB0001", prefs.getTermSn());

        page.findViewById(R.id.btn_set_sn).performClick();
        password("8888");
        waitUntil(() -> ("修改串号成功：" + model + "0002").equals(ShadowToast.getTextOfLatestToast()));
        // On success the stub records the old serial number, keeps a terminal under the new one,
        // and the screen update is awaited.
        assertEquals("STUB0001", s.stub.last("replace/sn").get("oldSn"));
        assertEquals(model + "0002", prefs.getTermSn());
        assertNotNull(s.stub.terminal(model + "0002"));
        assertTrue(s.stub.await("update/screen", 1, 5000));
    }

    @Test
    public void positionOfUnknownTerminalIsMinusOne() throws Exception {
        s = TestServer.start("STUB0001");
        // No page is involved: an unknown serial number yields -1.
        assertEquals(-1, EngineSetHelper.getStbPosition("NOSUCH01"));
    }

    @Test
    public void rebootAsksTheBoard() throws Exception {
        View page = open("STUB0001", 9);
        page.findViewById(R.id.reboot).performClick();
        idle();
        // The reboot button sends the platform's ACTION_REBOOT broadcast.
        assertNotNull(broadcast(Intent.ACTION_REBOOT));
    }

    @Test
    public void exitAndBackReturnToLaunchScreen() throws Exception {
        open("STUB0001", 10);
        // The last entry starts LaunchActivity and finishes the menu; the back key on a fresh menu
        // does the same.
        assertEquals("com.quatezo.wmfp.portal.LaunchActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        EngineMenuListActivity again = Robolectric.buildActivity(EngineMenuListActivity.class).setup().get();
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("com.quatezo.wmfp.portal.LaunchActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuKeyTypesDotInServerIpField() throws Exception {
        View page = open("STUB0001", 2);
        EditText ip = page.findViewById(R.id.et_set_serverip);
        ip.setText("10");
        ip.requestFocus();
        // The MENU key types a dot into the focused address field: "10" becomes "10.".
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("10.", ip.getText().toString());
    }

    @Test
    public void detailScreenStillTakesMenuKeyAfterRecreation() {
        // Opens the detail screen directly for the server IP page, with item_id set to that page's
        // drawable id as text. recreate then replaces the instance, as a configuration change
        // would.
        Intent i = new Intent(app, EngineMenuDetailActivity.class).putExtra("item_id", String.valueOf(R.drawable.server_ip));
        ActivityController<EngineMenuDetailActivity> c = Robolectric.buildActivity(EngineMenuDetailActivity.class, i).setup();
        c.recreate();
        EditText ip = c.get().findViewById(R.id.et_set_serverip);
        ip.setText("10");
        ip.requestFocus();
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The new instance must still turn MENU into a dot.
        assertEquals("10.", ip.getText().toString());
    }
}
