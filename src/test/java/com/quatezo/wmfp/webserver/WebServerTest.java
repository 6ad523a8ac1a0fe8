package com.quatezo.wmfp.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.portal.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private static final String ROOT = "http://" + TermServerStub.HOST + ":" + WebServerCfg.Port;
    private TestServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("STUB0001");
        WebServer.destroyInstance(); // one left by an earlier test would serve that test's folder
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        WebServer.destroyInstance();
        server.stop();
    }

    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ROOT + path).openConnection();
        c.getResponseCode();
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void servesTheBaseFolderFromMainActivitysStart() throws Exception {
        File dir = new File(PathCfg.getDir4Base(), "www");
        dir.mkdirs();
        Files.write(new File(dir, "hello.txt").toPath(), "hello 你好".getBytes("UTF-8"));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HttpURLConnection c = null;
        for (int i = 0; i < 100 && c == null; i++) {
            try {
                c = get("/www/hello.txt");
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertEquals(200, c.getResponseCode());
        assertEquals("hello 你好", body(c));
        assertTrue(body(get("/www/")).contains("hello.txt")); // a listing of the folder

        for (String missing : new String[] {"/www/none.txt", "/api/x"}) { // /api holds no servlet yet
            c = get(missing);
            assertEquals(404, c.getResponseCode());
            assertEquals("The path not exist or access error!", body(c).trim());
        }
    }
}
