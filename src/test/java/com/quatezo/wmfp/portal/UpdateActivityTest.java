/*
 * Exercises UpdateActivity's over-the-air flow against TestServer. Each test writes ota.json and
 * package files into the server's data folder and starts MainActivity, whose start asks for
 * UpdateActivity; that activity is then built from the captured intent. The test waits for one
 * outcome: the process killed after the web page is unpacked, an ACTION_VIEW installer intent, or
 * the failure dialog. setUp clears the two stored package digests and resets two static caches by
 * reflection, so nothing from an earlier test's application leaks in. Tests with a raw
 * ServerSocket hold a download open, to check what pause, resume and destroy do while it is
 * running. waitFor asserts on a 20 s real-time deadline and only idles the looper, so delayed
 * tasks need their clock moved by the test itself.
 */
package com.quatezo.wmfp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.helper.TvModeHelper;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private TestServer s;
    private ActivityController<UpdateActivity> update;
    private PreferenceUtils prefs;

    @Before
    public void setUp() throws Exception {
        s = TestServer.start("STUB0001");
        prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        // Cleared so each test starts with no recorded digest; the tests later read these keys to
        // see what the activity stored.
        prefs.putString("PortalApkMd5", "");
        prefs.putString("PortalGzipMd5", "");
        // both keep what an earlier test gave them: its activity, its folders
        Field f = TvModeHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        // Nulling the singleton makes the next getInstance build a new one for this test's
        // application.
        f.set(null, null);
        f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Null when the test never built an activity; destroying it stops any retries it has
        // scheduled, before the server goes away.
        if (update != null) update.destroy(); // ends its retries
        s.stop();
    }

    /** a .tar.gz of over 1 MiB: dir + index.html (unless html is null) and random filler */
    private static File tgz(File f, String dir, String html) throws IOException {
        // 1100 KiB is 1,126,400 bytes, over the 1,048,576 of 1 MiB. Random bytes barely compress,
        // so the .tar.gz stays over 1 MiB, and seed 1 makes the file, and therefore its MD5, the
        // same on every run.
        byte[] pad = new byte[1100 * 1024];
        new Random(1).nextBytes(pad);
        // Closing the try block finishes both the tar archive and the gzip trailer; reading the
        // file before the close would find it truncated.
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
            // A null html leaves out index.html entirely, which archiveWithoutPage uses to get an
            // archive the app must refuse.
            if (html != null) put(t, dir + "index.html", html.getBytes("UTF-8"));
            put(t, dir + "pad.bin", pad);
        }
        return f;
    }

    private static void put(TarArchiveOutputStream t, String name, byte[] data) throws IOException {
        TarArchiveEntry e = new TarArchiveEntry(name);
        // The tar header holds the size, so it must be set before putArchiveEntry;
        // commons-compress throws if the bytes written differ from it.
        e.setSize(data.length);
        t.putArchiveEntry(e);
        t.write(data);
        t.closeArchiveEntry();
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Each round checks the condition, asserts that the 20 s deadline has not passed, runs the
        // looper tasks already due and then sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** MainActivity's start runs the OTA check; the UpdateActivity it asks for is then built */
    private void startFromMain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final Intent[] got = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so got keeps the match across
            // rounds while other started activities are skipped.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(UpdateActivity.class.getName())) got[0] = i;
            return got[0] != null;
        });
        // Kept in update so that tearDown destroys it and its retries end.
        update = Robolectric.buildActivity(UpdateActivity.class, got[0]).setup();
    }

    @Test
    public void webPagePackageIsDownloadedCheckedAndUnpacked() throws Exception {
        tgz(new File(s.data, "files/wp.tar.gz"), "site/", "<html>new</html>");
        // The web page URL is a bare name that matches the file written under files/ above, and
        // the apk URL is the literal text "null".
        s.write("ota.json", "{\"portalApkMd5\":\"\",\"portalApkUrl\":\"null\",\"portalWebpageUrl\":\"wp.tar.gz\"}");
        startFromMain();
        // The process is killed at the end of a successful web page update. index.html then sits
        // directly in the web page folder, though the archive put it under site/.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(new File(PathCfg.getWebPage(), "index.html").isFile());
        assertEquals(new File(PathCfg.getWebPage()).getAbsolutePath(), prefs.getString("WebpageDirPath"));
        // The stored digest must equal the lowercase MD5 of the file the server served.
        assertEquals(md5("wp.tar.gz"), prefs.getString("PortalGzipMd5"));
    }

    @Test
    public void apkIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Files.write(new File(s.data, "files/app.apk").toPath(), "apk".getBytes("UTF-8"));
        s.write("ota.json", "{\"portalApkUrl\":\"app.apk\",\"portalWebpageMd5\":\"\",\"portalWebpageUrl\":\"null\"}");
        startFromMain();
        // Waits for the ACTION_VIEW intent that hands the apk to the installer; its data is a
        // content URI from the app's FileProvider.
        Intent i = installer();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("com.quatezo.portal.fileprovider", i.getData().getAuthority());
        // the installer reads it after the intent: it must still be there
        File apk = new File(PathCfg.getDir4FileCache(), i.getData().getLastPathSegment());
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertEquals(md5("app.apk"), prefs.getString("PortalApkMd5"));
    }

    @Test
    public void packagesWaitingInTheUpdatesFolderAreAppliedBeforeAsking() throws Exception {
        File dir = new File(PathCfg.getDir4Updates());
        // The text after the dash in PortalPkg-aaa and PortalApp-bbb is what gets stored as the
        // digest, as the asserts on "aaa" and "bbb" show.
        tgz(new File(dir, "PortalPkg-aaa.tar.gz"), "", "<html>waiting</html>");
        Files.write(new File(dir, "PortalApp-bbb.apk").toPath(), "apk".getBytes("UTF-8"));
        TvModeHelper.getInstance(RuntimeEnvironment.getApplication()); // as MainActivity makes it first
        update = Robolectric.buildActivity(UpdateActivity.class).setup();
        Intent i = installer();
        assertTrue(new File(PathCfg.getWebPage(), "index.html").isFile());
        assertEquals("aaa", prefs.getString("PortalGzipMd5"));
        assertEquals("bbb", prefs.getString("PortalApkMd5"));
        // No OTA request reached the stub, so packages already waiting are applied without asking
        // the server.
        assertEquals(0, s.stub.count("system/ota/info"));
    }

    @Test
    public void wrongMd5EndsInTheFailureDialog() throws Exception {
        tgz(new File(s.data, "files/wp.tar.gz"), "site/", "<html>new</html>");
        // size 0 from the server must not break the progress display
        s.write("ota.json", "{\"portalApkMd5\":\"\",\"portalApkUrl\":\"null\",\"portalWebpageUrl\":\"wp.tar.gz\","
                + "\"portalWebpageMd5\":\"0123456789abcdef0123456789abcdef\",\"portalWebpageSize\":0}");
        // The served archive's real MD5 differs from the one in ota.json, so the download ends in
        // the failure dialog and no digest is stored.
        startFromMain();
        assertDialog(R.string.download_failed_webpage);
        assertEquals("", prefs.getString("PortalGzipMd5"));
    }

    @Test
    public void archiveWithoutPageIsRefusedAndTheOldPageRestored() throws Exception {
        File web = new File(PathCfg.getWebPage());
        web.mkdirs();
        Files.write(new File(web, "index.html").toPath(), "old".getBytes("UTF-8"));
        Files.write(new File(web, "app.js").toPath(), "js".getBytes("UTF-8"));
        // This archive holds only pad.bin, so the old index.html and app.js must survive as they
        // were.
        tgz(new File(s.data, "files/wp.tar.gz"), "", null);
        s.write("ota.json", "{\"portalApkMd5\":\"\",\"portalApkUrl\":\"null\",\"portalWebpageUrl\":\"wp.tar.gz\"}");
        startFromMain();
        assertDialog(R.string.download_failed_webpage);
        assertEquals("old", new String(Files.readAllBytes(new File(web, "index.html").toPath()), "UTF-8"));
        assertEquals("", prefs.getString("PortalGzipMd5"));
    }

    @Test
    public void failedDownloadOfAnHttpsUrlShowsTheDialog() throws Exception {
        // A plain TCP listener on the stub's host: the app's connection is accepted and closed at
        // once, so no TLS handshake can complete. The 20 s timeout bounds accept if no connection
        // ever comes.
        try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getByName(TermServerStub.HOST))) {
            tls.setSoTimeout(20000);
            s.write("ota.json", "{\"portalApkMd5\":\"\",\"portalApkUrl\":\"null\",\"portalWebpageUrl\":\"https://"
                    + TermServerStub.HOST + ":" + tls.getLocalPort() + "/wp.tar.gz\",\"portalWebpageMd5\":\"0123456789abcdef0123456789abcdef\",\"portalWebpageSize\":2000000}");
            startFromMain();
            // A connection arriving here proves the https URL was used as given, with its own host
            // and port.
            tls.accept().close(); // fetched at the URL as given, then the handshake fails
        }
        assertDialog(R.string.download_failed_webpage);
    }

    @Test
    public void packageWaitingForALaterCheckAfterAPauseIsApplied() throws Exception {
        // Built directly, with no MainActivity in front; the first OTA request must arrive within
        // 20 s.
        update = Robolectric.buildActivity(UpdateActivity.class).setup();
        assertTrue(s.stub.await("system/ota/info", 1, 20000)); // nothing new, no page: checks again in 3 s
        update.pause();
        File dir = new File(PathCfg.getDir4Updates()), pkg = new File(dir, "PortalPkg-aaa.tar.gz");
        // Written under a temporary name and renamed, so the package name never appears on a
        // half-written file; renameTo returns false on failure.
        assertTrue(tgz(new File(dir, "wp.tmp"), "", "<html>waiting</html>").renameTo(pkg));
        waitFor(() -> { // the check again waits for the clock
            // Each round moves the looper clock 1 s, so the 3 s retry comes due within about three
            // rounds and then finds the package.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !pkg.exists();
        });
        // The toast names the digest taken from the file name, "aaa".
        assertEquals("已更新界面（aaa）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOffAndOnWhileTheApkDownloadsFailsNothing() throws Exception {
        // The listener accepts but never answers, so the apk download is still blocked while the
        // activity is paused and resumed.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName(TermServerStub.HOST))) {
            slow.setSoTimeout(20000);
            s.write("ota.json", "{\"portalApkUrl\":\"http://" + TermServerStub.HOST + ":" + slow.getLocalPort()
                    + "/app.apk\",\"portalApkMd5\":\"0123456789abcdef0123456789abcdef\",\"portalApkSize\":3,\"portalWebpageMd5\":\"\",\"portalWebpageUrl\":\"null\"}");
            startFromMain();
            try (Socket c = slow.accept()) { // the download waits for the answer
                update.pause().resume();
                shadowOf(Looper.getMainLooper()).idle();
                // No dialog may appear: a pause and resume during a running download must not
                // count as a failure.
                assertNull(ShadowDialog.getLatestDialog());
            }
        }
    }

    @Test
    public void downloadEndingAfterTheScreenClosedEndsInTheDialog() throws Exception {
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName(TermServerStub.HOST))) {
            slow.setSoTimeout(20000);
            s.write("ota.json", "{\"portalApkMd5\":\"\",\"portalApkUrl\":\"null\",\"portalWebpageUrl\":\"http://" + TermServerStub.HOST + ":"
                    + slow.getLocalPort() + "/wp.tar.gz\",\"portalWebpageMd5\":\"0123456789abcdef0123456789abcdef\",\"portalWebpageSize\":3}");
            startFromMain();
            try (Socket c = slow.accept()) {
                // Destroyed while the request is pending; update is nulled so that tearDown does
                // not destroy it a second time.
                update.destroy();
                update = null;
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // Reads the request's headers up to the empty line, then answers over HTTP/1.0
                // with the 3 bytes "abc". That matches the declared size of 3 but not the digest,
                // so the download fails.
                while (!r.readLine().isEmpty()) { }
                c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nabc".getBytes("UTF-8"));
            }
        }
        assertDialog(R.string.download_failed_webpage); // no page then: a check again, without the ended thread
    }

    /** as the stand-in lists it */
    private String md5(String file) {
        // MD5Utils' result is lowercased to match the form the activity stores.
        return MD5Utils.digest(new File(s.data, "files/" + file)).toLowerCase();
    }

    private Intent installer() throws InterruptedException {
        final Intent[] got = new Intent[1];
        // The assignment keeps the last intent seen; intents that are not ACTION_VIEW are consumed
        // and dropped.
        waitFor(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(got[0].getAction()));
        return got[0];
    }

    private static void assertDialog(int text) throws InterruptedException {
        // startsWith is used because the dialog may add more text after the resource string.
        String want = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : (TextView) d.findViewById(R.id.tv_dlg_alert_msg);
            return d != null && d.isShowing() && t != null && t.getText().toString().startsWith(want);
        });
    }
}
