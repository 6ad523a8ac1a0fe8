/*
 * Runs HttpUtils against the test server's file and HTTP ports, plus a local JDK HttpServer that
 * ignores Range requests. It checks plain downloads with progress, downloads into a StringBuffer,
 * interrupted downloads that leave partial files, and resumed downloads through downloadFileEx
 * that go on from saved state. It also checks that a fresh download is started when the server
 * cannot resume or the file has changed, and that a file can be uploaded as multipart. setUp
 * writes 200000 seeded random bytes as big.bin, so every download can be compared byte for byte.
 */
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
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;
    private String base;
    /**
     * 200000 bytes is several times the 40 KiB chunk, so an interrupt after one or two chunks
     * leaves a partial file.
     */
    private final byte[] body = new byte[200000];
    /**
     * Collects the running byte counts the listener reports; the last one must equal the full
     * length.
     */
    private final List<Long> progress = new ArrayList<>();
    private final HttpUtils.ProgressListener listener = (now, total) -> progress.add(now);

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(null);
        base = "http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/";
        // Seed 1 makes the body identical on every run.
        new Random(1).nextBytes(body);
        Files.write(new File(server.data, "files/big.bin").toPath(), body);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** stops after the given count of 40 KiB chunks */
    private static HttpUtils.InterruptActer stopAfter(final int chunks) {
        // n counts calls to needInterrupt, so stopAfter(2) answers false on the first call and
        // true on the second.
        return new HttpUtils.InterruptActer() {
            int n;

            @Override
            public boolean needInterrupt() {
                return ++n >= chunks;
            }
        };
    }

    private byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void downloadsWithProgressAndStopsWhenAsked() throws Exception {
        File f = new File(tmp.getRoot(), "big.bin");
        assertTrue(HttpUtils.downloadFile(base + "big.bin", f.getPath(), 3000, listener));
        assertArrayEquals(body, read(f));
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 1));
        // Interrupted after the first chunk, the call returns false and leaves the file shorter
        // than the body.
        assertFalse(HttpUtils.downloadFile(base + "big.bin", f.getPath(), 3000, null, stopAfter(1)));
        assertTrue(f.length() < body.length);
        StringBuffer text = new StringBuffer();
        assertTrue(HttpUtils.downloadFile(base + "materials/welcome.txt", text));
        assertTrue(text.toString().startsWith("Welcome material"));
        // 30000 copies of a three-byte UTF-8 character after one ASCII byte make 90001 bytes,
        // which must decode back to exactly the same string.
        String wide = "a" + new String(new char[30000]).replace('\0', '中'); // 3-byte characters across the reads
        Files.write(new File(server.data, "files/wide.txt").toPath(), wide.getBytes("UTF-8"));
        // Empties the buffer so the next check sees only the content of wide.txt.
        text.setLength(0);
        assertTrue(HttpUtils.downloadFile(base + "wide.txt", text));
        assertTrue(wide.equals(text.toString()));

        // A missing file and a relative destination both make downloadFile return false.
        assertFalse(HttpUtils.downloadFile(base + "missing.bin", f.getPath()));
        assertFalse(HttpUtils.downloadFile(base + "big.bin", "relative/big.bin"));
    }

    @Test
    public void resumesAnInterruptedDownload() throws Exception {
        File f = new File(tmp.getRoot(), "sub/big.bin");
        // The sub folder does not exist yet, so downloadFileEx must create it before stopping
        // after two chunks.
        assertFalse(HttpUtils.downloadFileEx(base + "big.bin", f.getPath(), 3000, null, stopAfter(2)));
        // For this body that is 200000 + 28 = 200028 bytes.
        assertEquals(body.length + 28, f.length()); // the body's room plus the resume tail
        long saved;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // The last 8 bytes of the tail hold a long, read here as the saved position.
            raf.seek(f.length() - 8);
            saved = raf.readLong();
        }
        assertTrue(HttpUtils.downloadFileEx(base + "big.bin", f.getPath(), 3000, listener));
        // The first progress report comes after the saved position and at most 40960 bytes, one
        // chunk, beyond it, so the download went on from there rather than starting again at 0.
        assertTrue(saved > 0 && progress.get(0) > saved && progress.get(0) <= saved + 40 * 1024); // went on from there
        assertArrayEquals(body, read(f));
    }

    @Test
    public void startsOverWhenTheServerCannotResume() throws Exception {
        File f = new File(tmp.getRoot(), "big.bin");
        // Binds on the stub's host with port 0, so the system picks a free port.
        HttpServer noRange = HttpServer.create(new InetSocketAddress(InetAddress.getByName(TermServerStub.HOST), 0), 0);
        noRange.createContext("/", x -> { // the whole file whatever the Range
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        noRange.createContext("/chunked", x -> { // no Content-Length
            // A response length of 0 makes the JDK server send a chunked body, so no
            // Content-Length reaches the client.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(body);
            x.close();
        });
        noRange.start();
        try {
            // This leaves a partial file with its resume tail from the stub; fetching the same
            // path from noRange, which always answers 200 with the whole file, must replace that
            // part rather than append to it, as the byte comparison shows.
            assertFalse(HttpUtils.downloadFileEx(base + "big.bin", f.getPath(), 3000, null, stopAfter(2)));
            assertTrue(HttpUtils.downloadFileEx("http://" + TermServerStub.HOST + ":" + noRange.getAddress().getPort() + "/big.bin", f.getPath()));
            assertArrayEquals(body, read(f));
            File c = new File(tmp.getRoot(), "chunked.bin");
            // The size is unknown up front, but the download must still complete and match the
            // body.
            assertTrue(HttpUtils.downloadFileEx("http://" + TermServerStub.HOST + ":" + noRange.getAddress().getPort() + "/chunked", c.getPath()));
            assertArrayEquals(body, read(c));
        } finally {
            noRange.stop(0);
        }

        // the file changed on a server that resumes: this call drops the old part, the next one starts over
        File g = new File(tmp.getRoot(), "big2.bin");
        assertFalse(HttpUtils.downloadFileEx(base + "big.bin", g.getPath(), 3000, null, stopAfter(2)));
        byte[] changed = new byte[150000];
        new Random(2).nextBytes(changed);
        File served = new File(server.data, "files/big.bin");
        Files.write(served.toPath(), changed);
        // Moving the modification time 5 s ahead makes the change visible even if the rewrite
        // falls within the same clock second.
        served.setLastModified(System.currentTimeMillis() + 5000);
        assertFalse(HttpUtils.downloadFileEx(base + "big.bin", g.getPath()));
        assertTrue(HttpUtils.downloadFileEx(base + "big.bin", g.getPath()));
        // The second call after the change starts from scratch and ends with the 150000 new bytes.
        assertArrayEquals(changed, read(g));
    }

    @Test
    public void uploadsAFileAsMultipart() throws Exception {
        File f = tmp.newFile("shot.png");
        Files.write(f.toPath(), body);
        String url = "http://" + TermServerStub.HOST + ":" + server.stub.getHttpPort() + "/term/api/v1/system/report/screenShot";
        // The stub stores the upload under uploads/screenShot, keeping the original file name.
        assertTrue(HttpUtils.uploadFile(f, url));
        assertArrayEquals(body, read(new File(server.data, "uploads/screenShot/shot.png")));
        // A missing local file and an unknown endpoint both make uploadFile return false.
        assertFalse(HttpUtils.uploadFile(new File(tmp.getRoot(), "none.png"), url));
        assertFalse(HttpUtils.uploadFile(f, url.replace("screenShot", "nothing")));
    }
}
