/*
 * Robolectric tests of FileCacheHelper against TermServerStub: setUp starts the stub without an
 * SN, writes files/a.txt and files/b.txt, registers a disk size for the cache directory and resets
 * the singleton. The tests cover foreground and background downloads, the size limit, saving the
 * cache index and reloading it after a restart, dropping files the server no longer has, sdcard
 * handling when the helper is created, and a listener joining a download already under way.
 * restart builds the helper anew so no cached state carries over from one test to the next.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileCacheHelperTest {
    private TestServer server;
    private String prefix;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(null);
        Files.write(new File(server.data, "files/a.txt").toPath(), "file a".getBytes("UTF-8"));
        Files.write(new File(server.data, "files/b.txt").toPath(), "file b".getBytes("UTF-8"));
        // Taken after the stub has started and PortalUrl has been set up; every test URL is built
        // on it.
        prefix = PortalUrl.getFileUrlPrefix();
        ShadowStatFs.registerStats(PathCfg.getDir4FileCache(), 1000000, 1000000, 1000000); // a 4 GB disk
        restart();
    }

    @After
    public void tearDown() {
        // The limit is static and one test lowers it to 5, so it is put back here for the tests
        // that follow.
        FileCacheHelper.setFileSizeLimit(100 * 1024 * 1024);
        server.stop();
    }

    /** a new instance, as after the app's restart */
    private static FileCacheHelper restart() throws Exception {
        // Clears the private static sInstance by reflection, so the next getInstance builds a new
        // helper that must find earlier files from disk, as after a restart.
        Field f = FileCacheHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        return FileCacheHelper.getInstance();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 150 times 100 ms apart, about 15 s, then checks once more so the result
        // reflects the final state.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    @Test
    public void cachesDownloadsAndFindsThemAgainAfterARestart() throws Exception {
        FileCacheHelper helper = FileCacheHelper.getInstance();
        helper.setOnlineResult(true);
        // The first call returns a local path holding the downloaded content; a second call with 0
        // returns the same path from the cache.
        String a = helper.getFile(prefix + "/a.txt", -1);
        assertEquals("file a", FileUtils.readFromFile(a));
        assertEquals(a, helper.getFile(prefix + "/a.txt", 0));

        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        FileCacheHelper.CacheResultListener listener = new FileCacheHelper.CacheResultListener() {
            @Override
            public void onCacheSuccess(String url, String localPath) {
                results.add(localPath);
            }

            @Override
            public void onCacheFailed(String url) {
                results.add("failed " + url);
            }
        };
        // preCacheFile works in the background and reports through the listener, so the test
        // blocks on the queue for up to 10 s.
        helper.preCacheFile(prefix + "/b.txt", listener);
        String b = results.poll(10, TimeUnit.SECONDS);
        assertEquals("file b", FileUtils.readFromFile(b));
        // An ftp url is expected to fail within 1 s, with the failure carrying the url.
        helper.preCacheFile("ftp://host/c.txt", listener);
        assertEquals("failed ftp://host/c.txt", results.poll(1, TimeUnit.SECONDS));
        // The test expects welcome.txt to exceed a limit of 5, so getFile returns null.
        FileCacheHelper.setFileSizeLimit(5);
        assertNull(helper.getFile(prefix + "/materials/welcome.txt", -1));

        // thread 0 writes the index once nothing changed for 6 s
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        // The index is written on another thread once looper time has moved on, so the test polls
        // for the file instead of reading it at once.
        final String index = PathCfg.getDir4Cache() + "/FileCacheHelper.mCachedFiles.bin";
        assertTrue(waitFor(() -> FileUtils.readSerializableFromFile(index) != null));

        // The new instance must find b.txt and a.txt from the saved index alone.
        final FileCacheHelper again = restart();
        assertTrue(again.isFileCached(prefix + "/b.txt"));
        assertEquals(a, again.getFile(prefix + "/a.txt", 0));
        assertTrue(new File(server.data, "files/b.txt").delete()); // the stand-in now reports it missing
        again.setOnlineResult(true); // thread 0 checks each file's md5 with the server
        // The check runs in the background; both the cache entry and the local file of b.txt must
        // go.
        assertTrue(waitFor(() -> !again.isFileCached(prefix + "/b.txt")));
        assertFalse(new File(b).exists());
        assertTrue(again.isFileCached(prefix + "/a.txt"));
        // delCachedFile removes the local file as well as the entry.
        again.delCachedFile(prefix + "/a.txt");
        assertFalse(new File(a).exists());
    }

    @Test
    public void aLargerSdcardKeepsItsOwnFiles() throws Exception {
        // A temp directory stands as the mounted external storage, holding one file the helper
        // must leave in place.
        File sdcard = Files.createTempDirectory("sdcard").toFile();
        File photo = new File(sdcard, "photo.jpg");
        Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Twice the block counts registered for the cache directory in setUp, which makes this the
        // larger volume.
        ShadowStatFs.registerStats(sdcard, 2000000, 2000000, 2000000);
        // A new helper looks at storage as it is created; photo.jpg must still exist afterwards.
        restart();
        assertTrue(photo.exists());
    }

    @Test
    public void aListenerAddedDuringTheDownloadIsCalledBack() throws Exception {
        // A bare ServerSocket on a free port lets the test hold the download open until the second
        // listener is added.
        try (ServerSocket http = new ServerSocket(0)) {
            FileCacheHelper helper = FileCacheHelper.getInstance();
            helper.setOnlineResult(true);
            String url = "http://127.0.0.1:" + http.getLocalPort() + "/c.txt";
            // Starts the download with no listener; accept returns once the helper connects.
            helper.preCacheFile(url);
            try (Socket download = http.accept()) {
                final BlockingQueue<String> results = new LinkedBlockingQueue<>();
                // Registered for the same url while the first request still waits for a response,
                // so the helper must attach it to the running download.
                helper.preCacheFile(url, new FileCacheHelper.CacheResultListener() {
                    @Override
                    public void onCacheSuccess(String url, String localPath) {
                        results.add(localPath);
                    }
                });
                // A minimal HTTP/1.0 response whose 6-byte body matches Content-Length;
                // shutdownOutput marks the end of the stream.
                download.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 6\r\n\r\nfile c".getBytes("UTF-8"));
                download.shutdownOutput();
                assertEquals("file c", FileUtils.readFromFile(results.poll(10, TimeUnit.SECONDS)));
            }
        }
    }
}
