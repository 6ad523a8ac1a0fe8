/*
 * Drives MainActivity under Robolectric against a local TestServer and checks that each line
 * pushed over the app's live connection has the matching effect. The effect is one of four kinds:
 * another HTTP request counted by the stub, a script evaluated in the WebView, a started service
 * intent, or a new network state read through the page's JavaScript interface. setUp frees any
 * leftover static LocalMsgClient, starts the server and builds the activity. It then waits until
 * both the TCP login and the first task fetch have reached the stub, so every test begins with a
 * working session. Tests call push and then poll with waitFor, which both sleeps the JUnit thread
 * so background threads can run and moves the paused main looper's clock forward.
 */
package com.quatezo.wmfp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.msg.LocalMsgClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Server pushes reaching MainActivity online through the real LocalMsgClient and MsgListener. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {
    private TestServer server;
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        LocalMsgClient.freeInstance(); // static: an earlier test may have left one
        server = TestServer.start("STUB0001");
        // Set before the activity is built because the field is static, and an earlier test may
        // have left another value in it.
        GlobalData.onlineState = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.webview);
        // Waiting for login first means the stub has a connected client, so a push in the test
        // body reaches the app and is not dropped.
        assertTrue(waitFor(() -> server.stub.count("tcp:login") > 0));
        // the task fetch may wait its turn behind the one of the test before that hit a stopped server (3 tries, 3 s apart)
        assertTrue(waitFor(() -> server.stub.count("ids/tasks") > 0));
    }

    @After
    public void tearDown() {
        // Freed before the activity is destroyed and the server stopped, so that the static client
        // does not carry this test's session into the next test.
        LocalMsgClient.freeInstance();
        controller.pause().stop().destroy();
        server.stop();
    }

    /** the app's delays run on the main looper's clock, moved 50 ms a step */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of 20 ms real sleep plus 50 ms of looper time, which is about 6
        // s of wall time and 15 s of app time. It returns the final check instead of asserting, so
        // a caller can also assert that something never happened.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    private void push(String line) {
        // Fails the test at once when the stub's push does not return 1, instead of leaving a
        // later wait to time out with no clue.
        assertEquals(1, server.stub.push(line));
    }

    /** as the page calls wmfp.getNetworkState() */
    private String networkState() {
        // Fetches the object the activity registered under "wmfp" and calls getNetworkState by
        // reflection, as the page would. Reflection errors become an AssertionError, so the helper
        // needs no checked exceptions.
        Object wmfp = shadowOf(webView).getJavascriptInterface("wmfp");
        try {
            Method m = wmfp.getClass().getMethod("getNetworkState");
            m.setAccessible(true);
            return (String) m.invoke(wmfp);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent startedService(int flags) {
        // Scans every service started so far, not only the next one, and matches both the action
        // and the exact flags. This tells apart the requests on the same action: the flag value 8
        // in messageChanged and the alert flags in termReboot. It returns null when nothing
        // matches, which is what waitFor polls on.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if ("com.quatezo.wmfp.service.action.MSG_SERVICE".equals(i.getAction()) && i.getFlags() == flags) {
                return i;
            }
        }
        return null;
    }

    private String lastScript() {
        // Only the most recent evaluation is kept, so an assertion on it fails once any later
        // script replaces the one expected.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void taskChangedFetchesTasksAgain() throws Exception {
        // Counted before the push, so the fetch made during setUp cannot satisfy the wait.
        int before = server.stub.count("ids/tasks");
        push("TaskChanged");
        assertTrue(waitFor(() -> server.stub.count("ids/tasks") > before));
    }

    @Test
    public void bypassReachesPageAndWaitsWhileNotInFront() throws Exception {
        String indexUrl = "http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/index.html";
        assertTrue(waitFor(() -> indexUrl.equals(shadowOf(webView).getLastLoadedUrl())));
        // Robolectric's WebView runs no page, so the client's finish callback is called by hand
        // once the expected URL was loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, indexUrl);

        // The part after "$@$" is split at "#@#" into event and data, giving
        // apkMessage("evt","data") as the wait below expects.
        push("BypassToWpkg$@$evt#@#data");
        assertTrue(waitFor(() -> "apkMessage(\"evt\",\"data\")".equals(lastScript())));

        controller.pause();
        push("BypassToWpkg$@$evt#@#later");
        // While paused, waitFor runs its full 300 rounds and returns false, showing the message is
        // held; the resume then delivers it.
        assertFalse(waitFor(() -> lastScript().contains("later")));
        controller.resume();
        assertTrue(waitFor(() -> "apkMessage(\"evt\",\"later\")".equals(lastScript())));
    }

    @Test
    public void termRebootStartsRebootPath() throws Exception {
        push("TermReboot");
        assertTrue(waitFor(() -> server.stub.count("tcp:logout") > 0));
        int alertFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_FROM_BACKGROUND;
        // The write-URI and from-background flags together pick out the alert service start among
        // other MSG_SERVICE starts.
        assertTrue(waitFor(() -> startedService(alertFlags) != null));
        // The default is true, so false here proves the extra was set explicitly and not just left
        // missing.
        assertFalse(startedService(alertFlags).getBooleanExtra("IsByUser", true));
        // freeInstance closes the session, so the page is told the server is gone
        assertTrue(waitFor(() -> "NetworkOffline".equals(networkState())));
    }

    @Test
    public void lostConnectionSaysOffline() throws Exception {
        // Baseline: with the session from setUp the page must first see the online state, so the
        // later offline state is a change.
        assertEquals("NetworkOnline", networkState());
        // stop kicks the connection and refuses the client's immediate reconnect
        server.stub.stop();
        assertTrue(waitFor(() -> "NetworkOffline".equals(networkState())));
    }

    @Test
    public void messageChangedRenewsMessages() throws Exception {
        push("MessageChanged$@$ver#=#3");
        assertTrue(waitFor(() -> startedService(8) != null));
    }

    @Test
    public void powerOnOffChangedFetchesScheduleAgain() throws Exception {
        // Waiting for the startup fetch first means a count of two is that fetch plus exactly the
        // one caused by the push.
        assertTrue(waitFor(() -> server.stub.count("term/power") > 0));
        push("PowerOnOffChanged");
        assertTrue(waitFor(() -> server.stub.count("term/power") > 1));
    }

    @Test
    public void termConfigChangeFetchesConfigAgain() throws Exception {
        assertTrue(waitFor(() -> server.stub.count("term/config") > 0));
        push("TermConfigChange");
        assertTrue(waitFor(() -> server.stub.count("term/config") > 1));
    }

    @Test
    public void syncDirChangedFetchesSyncListAgain() throws Exception {
        assertTrue(waitFor(() -> server.stub.count("ids/material/sync/desc") > 0));
        push("SyncDirChanged");
        assertTrue(waitFor(() -> server.stub.count("ids/material/sync/desc") > 1));
    }

    @Test
    public void reportTermLogUploadsLogFiles() throws Exception {
        // The file is written where the app collects logs. The stub stores the upload under
        // data/uploads/logRqt by the same name, so both the request and the file's content are
        // checked.
        File log = new File(PathCfg.getDir4Logs(), "push-test.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a log line".getBytes("UTF-8"));
        push("ReportTermLog");
        File uploaded = new File(server.data, "uploads/logRqt/push-test.log");
        assertTrue(waitFor(() -> server.stub.count("system/report/logRqt") > 0 && uploaded.exists()));
        assertEquals("a log line", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
    }
}
