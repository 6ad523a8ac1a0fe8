/*
 * Checks the directory sync. On startup the terminal downloads the materials named in the server's
 * list and exposes their local paths to the page through the WebView's wmfp interface; after a
 * SyncDirChanged push it deletes files a later list drops. A second case drives the helper
 * directly and checks that a download failing its md5 is discarded. Each test starts its own
 * server and resets the shared online state.
 */
package com.quatezo.wmfp.helper;

import static com.quatezo.wmfp.helper.TermConfigHelperTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.portal.MainActivity;
import com.quatezo.wmfp.portal.R;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncDirHelperTest {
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

    private void material(String name) throws Exception {
        // Puts the file under files/materials in the server's data tree, with its own name as
        // content, so a downloaded copy shows which file it came from.
        File f = new File(server.data, "files/materials/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes("UTF-8"));
    }

    private static String entry(String name) {
        return "{\"name\":\"" + name + "\",\"url\":\"materials/" + name + "\"}";
    }

    @Test
    public void onlineSyncFetchesTheListAndAPushedListDeletesWhatItDropped() throws Exception {
        material("a.jpg");
        material("b.mp4");
        server.write("sync.json", "[" + entry("a.jpg") + "," + entry("b.mp4") + "]");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Object wmfp = shadowOf((WebView) controller.get().findViewById(R.id.webview)).getJavascriptInterface("wmfp");
        // getMaterialPath is reached by reflection on the object registered as wmfp; call turns
        // any invocation failure into an assertion error.
        Method path = wmfp.getClass().getMethod("getMaterialPath", String.class);
        path.setAccessible(true);
        File a = new File(PathCfg.getDir4TaskMetarial(), "a.jpg");
        File b = new File(PathCfg.getDir4TaskMetarial(), "b.mp4");

        // The first sync starts with MainActivity; null from getMaterialPath means the file is not
        // there yet.
        assertTrue(pump(() -> call(path, wmfp, "a.jpg") != null && call(path, wmfp, "b.mp4") != null));
        assertEquals("http://androidimg" + a.getPath(), call(path, wmfp, "a.jpg"));
        assertEquals("file://" + b.getPath(), call(path, wmfp, "b.mp4"));
        assertEquals("b.mp4", new String(Files.readAllBytes(b.toPath()), "UTF-8"));

        server.write("sync.json", "[" + entry("a.jpg") + "]");
        // The push needs the client's TCP login, so the test waits for it first.
        assertTrue(server.stub.await("tcp:login", 1, 5000));
        server.stub.push("SyncDirChanged");
        assertTrue(pump(() -> call(path, wmfp, "b.mp4") == null));
        // The dropped b.mp4 is gone from disk, while a.jpg, still listed, is kept.
        assertFalse(b.exists());
        assertTrue(a.exists());
        controller.pause().stop().destroy();
    }

    private static Object call(Method m, Object o, String arg) {
        try {
            return m.invoke(o, arg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFileWhoseMd5DiffersIsNotKept() throws Exception {
        material("c.png");
        server.write("sync.json", "[{\"name\":\"c.png\",\"url\":\"materials/c.png\",\"md5\":\"0123456789abcdef0123456789abcdef\"}]");
        GlobalData.termSn = "STUB0001";
        // Starts as true, so the check passes only if onAfterAddFile really reports false.
        final boolean[] added = {true};
        final CountDownLatch end = new CountDownLatch(1);
        SyncDirHelper.getInstance(RuntimeEnvironment.getApplication()).checkToUpdate(new SyncDirHelper.Callback() {
            public void onSyncEnd() { end.countDown(); }
            public void onAfterAddFile(String filePathName, boolean isOK) { added[0] = isOK; }
            public void onAfterDeleteFile(String filePathName, boolean isOK) { }
            public void onSyncProgress(String fileName, double fileFraction, double totalPercent) { }
        }, 0);

        assertTrue(end.await(10, TimeUnit.SECONDS));
        assertFalse(added[0]);
        assertFalse(new File(PathCfg.getDir4TaskMetarial(), "c.png").exists());
        // The file is left neither in the materials directory nor in the temporary download
        // directory.
        assertFalse(new File(PathCfg.getDir4TmpFile(), "c.png").exists());
    }
}
