/*
 * Checks how MainActivity handles offline content: packages on a stick announced by
 * ACTION_MEDIA_MOUNTED and ACTION_MEDIA_REMOVED broadcasts, the copy kept in the local offline
 * folder, and shell scripts on the stick. setUp resets the singleton helpers, points the offline
 * page at a temporary web folder, and stores a serial and a terminal type. Each test then writes
 * files, starts the activity with or without network, sends a media broadcast and waits for a page
 * URL, the bridge's JSON or a toast. Results are read through the wmfp JavaScript object, just as
 * the page would read them.
 */
package com.quatezo.wmfp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.helper.IdsHelper;
import com.quatezo.wmfp.helper.MsgHelper;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Offline content packages: sticks mounted as the system announces them, and the local offline folder. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePackageTest {
    /**
     * The script test expects its refusal toast to name X200, the middle part of this serial.
     */
    private static final String SN = "AB-X200-0001";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private MainActivity activity;
    private File stick;
    private File web;

    @Before
    public void setUp() throws Exception {
        leaveOfflineModes();
        set(IdsHelper.getInstance(null), "mContent", null);
        GlobalData.onlineState = 0;
        web = Files.createTempDirectory("web").toFile();
        write(new File(web, "index.html"), "<html/>");
        stick = Files.createTempDirectory("usb").toFile();
        PreferenceUtils prefs = PreferenceUtils.getInstance(app);
        prefs.putString("WebpageDirPath", web.getAbsolutePath());
        prefs.setServerIp(TermServerStub.HOST);
        prefs.setTermSn(SN);
        // Type 100 is what lets stand-alone packages in; one test lowers it to 0 to see them
        // ignored.
        prefs.setTermType(100);
        // Registers 100000 blocks, all free and available, for the offline folder, so StatFs
        // queries on it report room.
        ShadowStatFs.registerStats(PathCfg.getDir4OfflineContent(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        leaveOfflineModes();
        if (server != null) {
            server.stop();
        }
    }

    /** IdsHelper and MsgHelper are singletons that outlive each test */
    private static void leaveOfflineModes() throws Exception {
        set(IdsHelper.getInstance(null), "mbOfflineMode", false);
        set(MsgHelper.getInstance(null), "mbOfflineMode", false);
    }

    private static void set(Object helper, String field, Object value) throws Exception {
        // A null helper is skipped, so resetting also works before the singleton has been created.
        if (helper != null) {
            Field f = helper.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(helper, value);
        }
    }

    /** a stand-alone terminal: no network, so nothing goes online */
    private void startWithoutNetwork() {
        // With the default network inactive, the activity never goes online, so only offline
        // content can load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private void media(String action, File dir) {
        app.sendBroadcast(new Intent(action, Uri.parse("file://" + dir.getAbsolutePath())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url() {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private String wmfp(String method) throws Exception {
        Object js = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("wmfp");
        return (String) js.getClass().getMethod(method).invoke(js);
    }

    /** also moves the clock on: the app's MsgHandler times its delayed work by SystemClock.uptimeMillis */
    private void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of 50 ms looper time plus a 50 ms sleep, about 10 s, then the test
        // fails naming what it waited for.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private void waitForPage(final String offlineType) throws Exception {
        waitFor("page " + offlineType, () -> ("file://" + web + "/index.html?offlineType=" + offlineType).equals(url()));
    }

    /** waits until the activity's work thread has handled what was posted to it so far */
    private void drainWork() throws Exception {
        // Idling first delivers pending broadcasts, whose handling posts to the work handler. The
        // latch runnable is queued behind that work, so it counts down only after the work is
        // done.
        shadowOf(Looper.getMainLooper()).idle();
        Field f = MainActivity.class.getDeclaredField("mWorkHandler");
        f.setAccessible(true);
        CountDownLatch latch = new CountDownLatch(1);
        ((Handler) f.get(activity)).post(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        // A second idle runs whatever the work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File material(String name) {
        return new File(PathCfg.getDir4TaskMetarial(), name);
    }

    @Test
    public void uDiskPackageIsCopiedAndListed() throws Exception {
        write(new File(stick, "ids/a.jpg"), "a");
        write(new File(stick, "ids/sub/b.mp4"), "b");
        write(new File(stick, "ids/notes.doc"), "c");
        // interval.txt sets the value read back by getImageInterval. The .doc file is not media
        // and must stay out of the list.
        write(new File(stick, "ids/interval.txt"), "7");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitForPage("standAloneUpan");
        String local = PathCfg.getDir4OfflineContent() + "/ids";
        assertTrue(new File(local, "sub/b.mp4").isFile());
        String ids = wmfp("getIdsJson");
        // The list holds absolute paths inside the local copy, including the subfolder.
        assertTrue(ids, ids.contains("\"" + local + "/a.jpg\"") && ids.contains("\"" + local + "/sub/b.mp4\""));
        assertFalse(ids, ids.contains("notes.doc"));
        assertEquals("7", wmfp("getImageInterval"));
    }

    @Test
    public void uDiskPackageOnStickWithSpaceInPathIsCopied() throws Exception {
        // The package now sits under a folder whose name contains a space.
        stick = new File(stick, "my stick");
        write(new File(stick, "ids/a.jpg"), "a");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitForPage("standAloneUpan");
        assertTrue(new File(PathCfg.getDir4OfflineContent(), "ids/a.jpg").isFile());
    }

    @Test
    public void standAlonePackageIsKeptLocallyWhenFlagged() throws Exception {
        write(new File(stick, "standAloneIds/data.txt"), "[{\"id\":7}]");
        write(new File(stick, "standAloneIds/materials/m1.jpg"), "m");
        write(new File(stick, "standAloneIds/msgTop.txt"), "top news");
        write(new File(stick, "standAloneIds/msgBottom.txt"), "bottom news");
        // cacheFlg.txt holding 1 asks for the package to be kept in the local offline folder.
        write(new File(stick, "standAloneIds/cacheFlg.txt"), "1");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitForPage("standAlone");
        assertEquals("[{\"id\":7}]", wmfp("getIdsJson"));
        assertTrue(material("m1.jpg").isFile());
        // the local copy is the one in use: the stick keeps its files
        assertTrue(new File(stick, "standAloneIds/materials/m1.jpg").isFile());
        assertTrue(new File(PathCfg.getDir4OfflineContent(), "standAloneIds/data.txt").isFile());
        assertTrue(ShadowToast.showedToast("【数据包】已保存到终端本地"));
        MsgHelper msgs = MsgHelper.getInstance(null);
        // msgTop.txt and msgBottom.txt feed the top and bottom marquees.
        assertEquals("top news", msgs.getNextShowMsg(MsgHelper.ShowType.MarqueeTop));
        assertEquals("bottom news", msgs.getNextShowMsg(MsgHelper.ShowType.MarqueeBottom));
    }

    @Test
    public void standAlonePackageNeedsTerminalType100() throws Exception {
        PreferenceUtils.getInstance(app).setTermType(0);
        write(new File(stick, "standAloneIds/data.txt"), "[{\"id\":7}]");
        write(new File(stick, "standAloneIds/materials/m1.jpg"), "m");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        // Nothing is expected to change, so the test drains the work thread instead of waiting for
        // a page.
        drainWork();
        assertNull(url());
        assertFalse(material("m1.jpg").exists());
        assertFalse(IdsHelper.getInstance(null).getOfflineMode());
    }

    @Test
    public void emptyStandAlonePackageChangesNothing() throws Exception {
        new File(stick, "standAloneIds").mkdirs();
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        drainWork();
        assertNull(url());
        // An empty standAloneIds folder only produces the toast reporting no change; no page loads
        // and offline mode stays off.
        assertTrue(ShadowToast.showedToast("【数据包】单机包内容无变化"));
        assertFalse(IdsHelper.getInstance(null).getOfflineMode());
    }

    @Test
    public void exportPackageKeepsOnlyThisTerminal() throws Exception {
        // Two tasks, each listing the serials it applies to; only the one naming SN survives.
        write(new File(stick, "exportIds/allTasks.json"),
                "[{\"id\":1,\"sns\":[\"" + SN + "\"]},{\"id\":2,\"sns\":[\"AB-X200-0002\"]}]");
        // Both messages use showType 1, which is read here from the top marquee.
        write(new File(stick, "exportIds/allMsgs.json"),
                "[{\"sn\":[\"AB-X200-0002\"],\"content\":\"not ours\",\"showType\":1},"
                + "{\"sn\":[\"" + SN + "\"],\"content\":\"ours\",\"showType\":1}]");
        write(new File(stick, "exportIds/materials/e1.png"), "e");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitForPage("offline");
        assertEquals("[{\"id\":1,\"sns\":[\"" + SN + "\"]}]", wmfp("getIdsJson"));
        assertTrue(material("e1.png").isFile());
        MsgHelper msgs = MsgHelper.getInstance(null);
        // the other terminal's message never comes round
        assertEquals("ours", msgs.getNextShowMsg(MsgHelper.ShowType.MarqueeTop));
        assertEquals("ours", msgs.getNextShowMsg(MsgHelper.ShowType.MarqueeTop));
    }

    @Test
    public void removingTheStickAsksForOnlineTasksAgain() throws Exception {
        // This test needs the network and the stub, so it builds the activity directly instead of
        // calling startWithoutNetwork.
        server = TestServer.start("STUB0001");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("online tasks", () -> String.valueOf(wmfp("getIdsJson")).contains("Welcome"));
        write(new File(stick, "ids/a.jpg"), "a");
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitForPage("standAloneUpan");
        assertTrue(wmfp("getIdsJson").contains("a.jpg"));
        media(Intent.ACTION_MEDIA_REMOVED, stick);
        // Removing the stick makes the app fetch ids/tasks a second time and return to online
        // content with offline mode off.
        waitFor("tasks asked again", () -> server.stub.count("ids/tasks") == 2);
        waitFor("online tasks again", () -> wmfp("getIdsJson").contains("Welcome"));
        assertFalse(IdsHelper.getInstance(null).getOfflineMode());
    }

    @Test
    public void stickWithoutPackageDropsLocalCopyAndGoesOnline() throws Exception {
        // A copy left in the local offline folder is used at start, so the page opens in
        // standAloneUpan even with the server up.
        write(new File(PathCfg.getDir4OfflineContent(), "ids/a.jpg"), "a");
        server = TestServer.start("STUB0001");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForPage("standAloneUpan");
        // A stick without any package makes the app delete the local copy, leaving the offline
        // folder empty, and go back to the http page and online tasks.
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitFor("online page and tasks", () -> url().startsWith("http://") && wmfp("getIdsJson").contains("Welcome"));
        assertEquals(0, new File(PathCfg.getDir4OfflineContent()).list().length);
    }

    @Test
    public void localStandAloneCopyIsUsedAtStart() throws Exception {
        File local = new File(PathCfg.getDir4OfflineContent(), "standAloneIds");
        write(new File(local, "data.txt"), "[{\"id\":9}]");
        write(new File(local, "materials/x.jpg"), "x");
        // With no network and no stick, the local standAloneIds copy alone drives the start.
        startWithoutNetwork();
        waitForPage("standAlone");
        assertEquals("[{\"id\":9}]", wmfp("getIdsJson"));
        assertTrue(material("x.jpg").isFile());
    }

    @Test
    public void scriptOnStickRunsOncePerFile() throws Exception {
        File log = new File(stick, "log.txt");
        // %refpath resolves to the stick's folder, which is where log.txt is then read from; the
        // file must hold exactly one line, "run".
        write(new File(stick, "ShellScript.txt"), "#cfg once\necho run >> %refpath/log.txt # note\n");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitFor("script done", () -> ShadowToast.showedToast("【脚本】 已执行完毕"));
        assertEquals(Arrays.asList("run"), Files.readAllLines(log.toPath()));
        // Mounting the same stick again only shows the toast for an already-run script, and the
        // log still holds one line.
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitFor("script skipped", () -> ShadowToast.showedToast("【脚本】 文件已被执行过，本次直接忽略！"));
        assertEquals(Arrays.asList("run"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void scriptForAnotherModelIsNotRun() throws Exception {
        // #cfg model Y300 limits the script to another model, so it is refused with a toast naming
        // this terminal's X200, and ran.txt never appears.
        write(new File(stick, "ShellScript.txt"), "#cfg model Y300\ntouch %refpath/ran.txt\n");
        startWithoutNetwork();
        media(Intent.ACTION_MEDIA_MOUNTED, stick);
        waitFor("model refused", () -> ShadowToast.showedToast("【脚本】 不适合本终端型号（X200）！"));
        assertFalse(new File(stick, "ran.txt").exists());
    }
}
