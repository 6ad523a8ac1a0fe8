/*
 * Starts MainActivity against the TestServer and checks its online start-up: the requests it
 * sends, where it goes without a serial number, and how it reacts when the server refuses the
 * terminal. Each test builds the activity through start(), so it can change preferences first.
 * waitFor steps both real time and the main looper.
 */
package com.quatezo.wmfp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.portal.engine.EngineMenuListActivity;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityOnlineTest {
    private TestServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("STUB0001");
        GlobalData.onlineState = 0; // static: an earlier test's screen may have left it online
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Builds and resumes a new activity. tearDown relies on this having run, since controller is
     * null otherwise.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 steps of 50 ms, about 10 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS); // the app's delays run on this clock
        }
        return done.getAsBoolean();
    }

    @Test
    public void goesOnlineAndLoadsIndexUrl() throws Exception {
        WebView webView = start().findViewById(R.id.webview);
        String indexUrl = "http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/index.html";
        assertTrue(waitFor(() -> indexUrl.equals(shadowOf(webView).getLastLoadedUrl())));
        // The terminal-info request carried the stored serial. Tasks, update versions and the TCP
        // login must each be seen at least once, and the login reports termId "1".
        assertEquals("STUB0001", server.stub.last("term/info").get("sn"));
        assertTrue(waitFor(() -> server.stub.count("ids/tasks") > 0 && server.stub.count("term/update/versions") > 0
                && server.stub.count("tcp:login") > 0));
        assertEquals("1", server.stub.last("tcp:login").get("termId"));
    }

    @Test
    public void noSnOpensSettings() {
        // An empty serial sends the terminal straight to the settings list and finishes
        // MainActivity.
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setTermSn("");
        MainActivity activity = start();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EngineMenuListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedTermInfoGoesOffline() throws Exception {
        // The stub refuses this serial, so the terminal-info request fails and the app shows the
        // toast announcing offline running.
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setTermSn("UNKNOWN01");
        start();
        assertTrue(waitFor(() -> ShadowToast.showedToast("获取终端信息失败，启动离线运行")));
    }
}
