/*
 * Robolectric tests drive MsgService the way the running app would: a TestServer supplies message
 * and terminal-config JSON, MainActivity loads its page, and the page's JavaScript interface
 * decides whether the page or the app shows messages. MsgHelper then fetches the list after a
 * delay and starts MsgService. The tests collect those intents and pass them to onStartCommand
 * themselves. They read the shown windows back from the shadow window manager by view id. The
 * helpers depend on each other in order (startPage, then passFetchDelay, then deliver), since each
 * one waits on what the previous one caused.
 */
package com.quatezo.wmfp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.helper.MsgHelper;
import com.quatezo.wmfp.portal.MainActivity;
import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.InverseCall;
import com.quatezo.wmfp.utils.MessageAlertUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.view.AutoScrollTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {
    /**
     * Ids 1 and 2 with showType 1 and 2; the first test expects the two texts in the scroll-bar
     * windows in that order.
     */
    private static final String TWO_MESSAGES = "[{\"id\":1,\"content\":\"Top one\",\"showType\":1},"
            + "{\"id\":2,\"content\":\"Bottom one\",\"showType\":2}]";
    /**
     * Started-service intents and added windows are read from this application's shadows, so every
     * helper goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private MsgService service;
    private ActivityController<MainActivity> page;
    /**
     * The object registered on the WebView under the JavaScript name "wmfp"; page() calls into it
     * by reflection.
     */
    private Object wmfp;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown; tests write their JSON files to it before
        // the page starts.
        server = TestServer.start("STUB0001");
        // Created but never started by the system; deliver and take call onStartCommand on it
        // directly.
        service = Robolectric.buildService(MsgService.class).create().get();
    }

    @After
    public void tearDown() {
        // Null in tests that never call startPage.
        if (page != null) {
            page.pause().stop().destroy();
        }
        server.stop();
    }

    /** Runs MainActivity against the stand-in until it loads the page, which then hands the messages to the app. */
    private void startPage(boolean callPage) throws Exception {
        // MsgHelper is per-application, so offline mode set by an earlier test in the same run
        // would otherwise carry over.
        MsgHelper.getInstance(app).stopOfflineMode(null); // whatever an earlier test left
        page = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = page.get().findViewById(R.id.webview);
        // Polls up to 200 times, 50 ms apart (about 10 s), running main-looper work each round,
        // until the last loaded URL ends with index.html; String.valueOf turns a not-yet-loaded
        // null URL into "null" so endsWith cannot throw.
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("index.html"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Read after the page has loaded; if the loop ran out first, this can be null and page()
        // then fails.
        wmfp = shadowOf(web).getJavascriptInterface("wmfp");
        if (callPage) {
            page(false);
        }
    }

    private void page(boolean showByWeb) throws Exception {
        // The method is looked up on the runtime class, so no compile-time type of the interface
        // is needed; setAccessible lets the call through if that class is not public.
        Method m = wmfp.getClass().getMethod("setMsgShowByWeb", boolean.class);
        m.setAccessible(true);
        m.invoke(wmfp, showByWeb);
    }

    /** MsgHelper fetches 10 s after the request: moves the clock on and wakes its worker. */
    private void passFetchDelay() throws Exception {
        // Each round moves the main-looper clock 11 s, past the 10 s delay, and posts an empty
        // runnable so the global MsgHandler's thread wakes and sees the new time. It then waits up
        // to 500 ms for a message/list request; it stops at the first request or after 10 rounds.
        for (int i = 0; i < 10 && server.stub.count("message/list") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            MsgHandler.getGlobalMsgHandler().post(new Runnable() { public void run() { } });
            server.stub.await("message/list", 1, 500);
        }
    }

    /** Hands the intents the app started (at least n) to MsgService one by one, as the system would. */
    private List<Intent> deliver(int n) throws Exception {
        List<Intent> started = new ArrayList<>();
        // Up to 100 rounds with 50 ms sleeps: idling lets queued startService calls run, and the
        // inner loop drains every started intent. The result can therefore hold more than n, and
        // all of them are delivered.
        for (int i = 0; i < 100 && started.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(in);
            }
            if (started.size() < n) {
                Thread.sleep(50);
            }
        }
        // Intents go to the service only after collection, in start order, idling after each so
        // its windows exist before the next one arrives.
        for (Intent in : started) {
            service.onStartCommand(in, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    private List<View> windows() {
        // The shadow window manager lists the views added to it in add order; the tests index into
        // this order.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Windows without a view of this id are skipped, so the list holds one trimmed text per window
     * of that kind.
     */
    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View v : windows()) {
            TextView tv = v.findViewById(id);
            if (tv != null) {
                texts.add(tv.getText().toString().trim());
            }
        }
        return texts;
    }

    /**
     * Null when no bar shows this text; scrollToEnd would then throw on it.
     */
    private AutoScrollTextView bar(String text) {
        for (View v : windows()) {
            AutoScrollTextView tv = v.findViewById(R.id.mail_scroll_tv);
            if (tv != null && tv.getText().toString().trim().equals(text)) {
                return tv;
            }
        }
        return null;
    }

    /** Draws the bar's frames until it has scrolled its passes and hides. */
    private void scrollToEnd(AutoScrollTextView bar) {
        // The canvas only needs to exist, since each draw call advances the scroll; the loop ends
        // when the bar is no longer shown or after 10000 frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10000 && bar.isShown(); i++) {
            bar.draw(canvas);
        }
    }

    @Test
    public void pageHandsShowingToAppThenBarsShowAndScrollDoneBringsNextOnes() throws Exception {
        // Written before the page starts, so the first fetch already returns both messages.
        server.write("messages.json", TWO_MESSAGES);
        startPage(true);
        passFetchDelay();
        deliver(2);
        assertEquals(Arrays.asList("Top one", "Bottom one"), texts(R.id.mail_scroll_tv));

        // When the top bar finishes, its window goes away and the service starts intents for the
        // next round of texts.
        scrollToEnd(bar("Top one"));
        assertEquals(Arrays.asList("Bottom one"), texts(R.id.mail_scroll_tv));
        // The re-shown "Top one" window is added after the bottom one, so the expected order
        // becomes Bottom, Top.
        List<Intent> next = deliver(2);
        assertEquals("Top one", next.get(0).getStringExtra("title"));
        assertEquals(Arrays.asList("Bottom one", "Top one"), texts(R.id.mail_scroll_tv));
    }

    @Test
    public void changedListClearsQueuesAndPageTakingShowingBackHidesBars() throws Exception {
        server.write("messages.json", TWO_MESSAGES);
        startPage(true);
        passFetchDelay();
        deliver(2);
        scrollToEnd(bar("Top one"));
        deliver(2); // the bottom bar is still showing: its next text waits

        // Per the test name, the changed list clears the queued texts, so the text queued for the
        // bottom bar is not shown.
        InverseCall.callMethod("UpdateMessage");
        deliver(1);
        // After the bottom bar finishes, only the top bar from the new round remains.
        scrollToEnd(bar("Bottom one"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Top one"), texts(R.id.mail_scroll_tv));

        // True hands showing back to the page; the two intents this causes remove every bar.
        page(true);
        deliver(2);
        assertEquals(Arrays.asList(), texts(R.id.mail_scroll_tv));
    }

    @Test
    public void cornerBoxesAndAlertByTypeAlertClosedByKey() throws Exception {
        MessageAlertUtils mau = MessageAlertUtils.getInstance(app);
        // The assertions below show the second colour becoming the outer box background and the
        // first the inner one, both with full alpha added.
        mau.setSysMsgTheme("#112233", "#445566", "#FFFFFF");
        // Type strings "3" and "6" are the right-bottom and left-top corner boxes; three intents
        // are awaited for these two messages.
        mau.dealMessage("c1", "3", "Right bottom");
        mau.dealMessage("c2", "6", "Left top");
        deliver(3);
        assertEquals(Arrays.asList("Right bottom", "Left top"), texts(R.id.tv_mail_icon));
        // The first window added is the right-bottom box.
        View box = windows().get(0);
        assertEquals(0xFF445566, ((ColorDrawable) box.getBackground()).getColor());
        assertEquals(0xFF112233, ((ColorDrawable) box.findViewById(R.id.ll_cornericon_inner).getBackground()).getColor());

        mau.hideScrollMsg(MessageAlertUtils.MsgType.IconRightBottom);
        deliver(1);
        assertEquals(Arrays.asList("Left top"), texts(R.id.tv_mail_icon));

        mau.dealMessage("a1", "0", "Alert text");
        deliver(1);
        assertEquals(Arrays.asList("Alert text"), texts(R.id.tv_dlg_alert_msg));
        View ok = windows().get(windows().size() - 1).findViewById(R.id.btn_dialog_alert_ok);
        // A back-key release on the OK button closes the alert.
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList(), texts(R.id.tv_dlg_alert_msg));
    }

    @Test
    public void rebootShowsRebootAlertWithoutOkButtonAfterAnAlertWasClosed() throws Exception {
        // The page is loaded but not told to hand showing to the app, since this test uses alerts
        // only.
        startPage(false);
        MessageAlertUtils.getInstance(app).dealMessage("a1", "0", "Alert text");
        deliver(1);
        View ok = windows().get(windows().size() - 1).findViewById(R.id.btn_dialog_alert_ok);
        // Enter on OK closes the first alert before the reboot alert arrives.
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        InverseCall.callMethod("RebootTerminal", false, 6000);
        deliver(1);
        // The reboot alert reuses the alert layout with the text from resources; it stays visible
        // with its OK button gone.
        assertEquals(Arrays.asList(app.getString(R.string.reboot_alert)), texts(R.id.tv_dlg_alert_msg));
        View alert = windows().get(windows().size() - 1);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.btn_dialog_alert_ok).getVisibility());
    }

    @Test
    public void barThemeFromTermConfig() throws Exception {
        server.write("messages.json", TWO_MESSAGES);
        // Colours are hex without '#', and size and speed are strings; speed is not asserted here.
        server.write("termconfig.json", "{\"ScrollTextBgColor\":\"112233\",\"ScrollTextFrontColor\":\"ffee00\","
                + "\"ScrollTextSize\":\"40\",\"ScrollTextSpeed\":\"9\"}");
        startPage(true);
        passFetchDelay();
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(50); // the config reaches MsgService before the texts, as the fetch delays order them
        }
        // The first of the three intents is the theme one; the two message intents follow.
        assertEquals(MsgService.Flgs.FRESH_SCROLL_TEXT_THEME, deliver(3).get(0).getFlags());
        AutoScrollTextView top = bar("Top one");
        // "112233" becomes the opaque 0xFF112233 background, "ffee00" becomes the paint colour
        // 0xFFFFEE00, and "40" becomes a text size of 40.
        assertEquals(0xFF112233, ((ColorDrawable) top.getBackground()).getColor());
        assertEquals(0xFFFFEE00, top.getPaint().getColor());
        assertEquals(40f, top.getPaint().getTextSize(), 0f);
    }

    /** Hands one message to MsgService without running the main looper in between. */
    private void take(String msgId, int msgType, String title) {
        Intent in = new Intent().putExtra("msgType", msgType).putExtra("title", title);
        // No idle happens between calls, so several messages reach the service before any of them
        // is shown; the msgId extra is left out when msgId is null.
        service.onStartCommand(msgId == null ? in : in.putExtra("msgId", msgId), 0, 1);
    }

    @Test
    public void cornerMessagesArrivingTogetherShowInTheirCorners() throws Exception {
        // Both corner messages arrive before the looper runs, and each still gets its own box.
        take("c1", MessageAlertUtils.MsgType.IconRightBottom.getValue(), "Right bottom");
        take("c2", MessageAlertUtils.MsgType.IconLeftTop.getValue(), "Left top");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Right bottom", "Left top"), texts(R.id.tv_mail_icon));
    }

    @Test
    public void alertWithoutIdWaitsBehindTheShownOne() throws Exception {
        // Only "First" is shown before the other two arrive; both of those have to wait behind it.
        take("a1", MessageAlertUtils.MsgType.AlertDailog.getValue(), "First");
        shadowOf(Looper.getMainLooper()).idle();
        take(null, MessageAlertUtils.MsgType.AlertDailog.getValue(), "No id");
        take("a2", MessageAlertUtils.MsgType.AlertDailog.getValue(), "Second");
        View ok = windows().get(windows().size() - 1).findViewById(R.id.btn_dialog_alert_ok);
        // Closing "First" brings up the alert without an id ahead of "Second".
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("No id"), texts(R.id.tv_dlg_alert_msg));
    }

    @Test
    public void messageWithIdAlreadyShowingIsNotShownAgain() throws Exception {
        MessageAlertUtils mau = MessageAlertUtils.getInstance(app);
        // The same id twice: the second is dropped, so after one scroll no bar is left.
        mau.dealMessage("m1", "1", "Once");
        mau.dealMessage("m1", "1", "Once");
        deliver(2);
        scrollToEnd(bar("Once"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), texts(R.id.mail_scroll_tv));
    }

    @Test
    public void scrollTextIsLaidOutBeforeItStarts() {
        AutoScrollTextView tv = new AutoScrollTextView(app);
        // layout alone sets the width, with no measure or draw beforehand.
        tv.layout(0, 0, 200, 40);
        assertEquals(200, tv.getWidth());
    }
}
