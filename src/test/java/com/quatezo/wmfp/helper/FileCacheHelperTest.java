package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.PreferenceUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FileCacheHelperTest {
    private TestServer server;
    private HttpServer md5Server; // the stand-in has no file md5 list: this one answers it on ServerPort
    private String prefix;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(null);
        Files.write(new File(server.data, "files/a.txt").toPath(), "file a".getBytes("UTF-8"));
        Files.write(new File(server.data, "files/b.txt").toPath(), "file b".getBytes("UTF-8"));
        md5Server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(TermServerStub.HOST), 0), 0);
        md5Server.createContext("/SignageServer/TVBozone/API/V001R001/File/getFileListMd5", x -> {
            StringBuilder md5s = new StringBuilder(); // right for a.txt, wrong for b.txt, in the asked order
            for (Matcher m = Pattern.compile("%2F([ab])\\.txt").matcher(x.getRequestURI().getRawQuery()); m.find(); ) {
                md5s.append(md5s.length() == 0 ? "\"" : ",\"").append(m.group(1).equals("a") ? MD5Utils.digest("file a") : "BAD").append('"');
            }
            byte[] out = ("{\"code\":\"00000\",\"data\":[" + md5s + "]}").getBytes("UTF-8");
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        md5Server.start();
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).putString("ServerPort", String.valueOf(md5Server.getAddress().getPort()));
        PortalUrl.initialize(RuntimeEnvironment.getApplication());
        prefix = PortalUrl.getFileUrlPrefix();
        ShadowStatFs.registerStats(PathCfg.getDir4FileCache(), 1000000, 1000000, 1000000); // a 4 GB disk
        restart();
    }

    @After
    public void tearDown() {
        FileCacheHelper.setFileSizeLimit(100 * 1024 * 1024);
        md5Server.stop(0);
        server.stop();
    }

    /** a new instance, as after the app's restart */
    private static FileCacheHelper restart() throws Exception {
        Field f = FileCacheHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        return FileCacheHelper.getInstance();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    @Test
    public void cachesDownloadsAndFindsThemAgainAfterARestart() throws Exception {
        FileCacheHelper helper = FileCacheHelper.getInstance();
        helper.setOnlineResult(true);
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
        helper.preCacheFile(prefix + "/b.txt", listener);
        String b = results.poll(10, TimeUnit.SECONDS);
        assertEquals("file b", FileUtils.readFromFile(b));
        helper.preCacheFile("ftp://host/c.txt", listener);
        assertEquals("failed ftp://host/c.txt", results.poll(1, TimeUnit.SECONDS));
        FileCacheHelper.setFileSizeLimit(5);
        assertNull(helper.getFile(prefix + "/materials/welcome.txt", -1));

        // thread 0 writes the index once nothing changed for 6 s
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        final String index = PathCfg.getDir4Cache() + "/FileCacheHelper.mCachedFiles.bin";
        assertTrue(waitFor(() -> FileUtils.readSerializableFromFile(index) != null));

        final FileCacheHelper again = restart();
        assertTrue(again.isFileCached(prefix + "/b.txt"));
        assertEquals(a, again.getFile(prefix + "/a.txt", 0));
        again.setOnlineResult(true); // thread 0 checks each file's md5 with the server
        assertTrue(waitFor(() -> !again.isFileCached(prefix + "/b.txt")));
        assertFalse(new File(b).exists());
        assertTrue(again.isFileCached(prefix + "/a.txt"));
        again.delCachedFile(prefix + "/a.txt");
        assertFalse(new File(a).exists());
    }
}
