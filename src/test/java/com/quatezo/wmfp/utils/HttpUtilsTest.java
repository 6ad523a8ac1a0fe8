package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private static final int CHUNK = 40 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;
    private String base;
    private final byte[] body = new byte[200000];

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(null);
        base = "http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/";
        new Random(1).nextBytes(body);
        Files.write(new File(server.data, "files/big.bin").toPath(), body);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static HttpUtils.InterruptActer stopAfter(final int chunks) {
        return new HttpUtils.InterruptActer() {
            int n;

            @Override
            public boolean needInterrupt() {
                return ++n >= chunks;
            }
        };
    }

    @Test
    public void downloadsWithProgressAndStopsWhenAsked() throws Exception {
        File f = new File(tmp.getRoot(), "big.bin");
        final List<Long> progress = new ArrayList<>();
        assertTrue(HttpUtils.downloadFile(base + "big.bin", f.getPath(), 3000, new HttpUtils.ProgressListener() {
            @Override
            public void onProgress(long now, long total) {
                assertEquals(body.length, total);
                progress.add(now);
            }
        }));
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 1));

        assertFalse(HttpUtils.downloadFile(base + "big.bin", f.getPath(), 3000, null, stopAfter(1)));
        assertTrue(f.length() < body.length);
        StringBuffer text = new StringBuffer();
        assertTrue(HttpUtils.downloadFile(base + "materials/welcome.txt", text));
        assertTrue(text.toString().startsWith("Welcome material"));

        assertFalse(HttpUtils.downloadFile(base + "missing.bin", f.getPath()));
        assertFalse(HttpUtils.downloadFile(base + "big.bin", "relative/big.bin"));
    }

    @Test
    public void resumesAnInterruptedDownload() throws Exception {
        File f = new File(tmp.getRoot(), "sub/big.bin");
        assertFalse(HttpUtils.downloadFileEx(base + "big.bin", f.getPath(), 3000, null, stopAfter(2)));
        assertEquals(body.length + 28, f.length()); // the body's room plus the resume tail

        final List<Long> progress = new ArrayList<>();
        assertTrue(HttpUtils.downloadFileEx(base + "big.bin", f.getPath(), 3000, new HttpUtils.ProgressListener() {
            @Override
            public void onProgress(long now, long total) {
                progress.add(now);
            }
        }));
        assertEquals(Long.valueOf(2 * CHUNK + CHUNK), progress.get(0)); // went on from the saved offset
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void startsOverWhenTheServerCannotResume() throws Exception {
        File f = new File(tmp.getRoot(), "big.bin");
        HttpServer noRange = HttpServer.create(new InetSocketAddress(InetAddress.getByName(TermServerStub.HOST), 0), 0);
        noRange.createContext("/", x -> { // answers every request with the whole file
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        noRange.start();
        try {
            assertFalse(HttpUtils.downloadFileEx(base + "big.bin", f.getPath(), 3000, null, stopAfter(2)));
            String url = "http://" + TermServerStub.HOST + ":" + noRange.getAddress().getPort() + "/big.bin";
            assertTrue(HttpUtils.downloadFileEx(url, f.getPath()));
            assertArrayEquals(body, Files.readAllBytes(f.toPath()));
        } finally {
            noRange.stop(0);
        }

        // the file changed on a server that does resume: the old part is dropped
        assertFalse(HttpUtils.downloadFileEx(base + "big.bin", f.getPath() + "2", 3000, null, stopAfter(2)));
        byte[] changed = new byte[150000];
        new Random(2).nextBytes(changed);
        Files.write(new File(server.data, "files/big.bin").toPath(), changed);
        new File(server.data, "files/big.bin").setLastModified(System.currentTimeMillis() + 5000);
        assertFalse(HttpUtils.downloadFileEx(base + "big.bin", f.getPath() + "2"));
        assertTrue(HttpUtils.downloadFileEx(base + "big.bin", f.getPath() + "2"));
        assertArrayEquals(changed, Files.readAllBytes(new File(f.getPath() + "2").toPath()));
    }

    @Test
    public void uploadsAFileAsMultipart() throws Exception {
        File f = tmp.newFile("shot.png");
        Files.write(f.toPath(), body);
        String url = "http://" + TermServerStub.HOST + ":" + server.stub.getHttpPort() + "/term/api/v1/system/report/screenShot";
        assertTrue(HttpUtils.uploadFile(f, url));
        assertArrayEquals(body, Files.readAllBytes(new File(server.data, "uploads/screenShot/shot.png").toPath()));

        assertFalse(HttpUtils.uploadFile(new File(tmp.getRoot(), "none.png"), url));
        assertFalse(HttpUtils.uploadFile(f, url.replace("screenShot", "nothing")));
    }
}
