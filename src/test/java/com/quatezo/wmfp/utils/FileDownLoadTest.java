/*
 * Runs FileDownLoad against the test server's file port under Robolectric and collects the
 * listener callbacks in a blocking queue, so the test thread can wait for results that arrive on
 * the downloader's thread. A successful download, a missing file and a repeat download into the
 * same target run in that order, and each must report exactly its own user data. setUp starts a
 * fresh server and tearDown stops it. The downloader is released in finally, so a failed assertion
 * does not leave it running.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownLoadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsAndReportsOnItsOwnThread() throws Exception {
        // Ten thousand zero bytes give a known length to check against both the reported size and
        // the written file.
        Files.write(new File(server.data, "files/说明.txt").toPath(), new byte[10000]);
        // A thread-safe queue carries events across threads, and poll with a timeout returns null
        // instead of hanging, which then fails the equality check.
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        FileDownLoad.DownloadListener listener = new FileDownLoad.DownloadListener() {
            @Override
            public void downloadProcess(String filePath, int size, Object userData) {
            }

            @Override
            public void downloadOk(String filePath, int size, Object userData) {
                events.add("ok " + size + " " + userData);
            }

            @Override
            public void downloadFail(String filePath, Object userData) {
                events.add("fail " + userData);
            }
        };
        // Names appended to this base resolve under the server's files folder, as the file written
        // above shows.
        String base = "http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/";
        File dst = new File(tmp.getRoot(), "a.txt");
        FileDownLoad dl = new FileDownLoad(RuntimeEnvironment.getApplication());
        try {
            assertTrue(dl.download(base + "说明.txt", dst.getPath(), listener, "u1")); // the Chinese name is encoded
            assertEquals("ok 10000 u1", events.poll(5, TimeUnit.SECONDS));
            assertEquals(10000, dst.length());

            // A missing file makes download return false at once, and the failure still reaches
            // the listener with its own user data.
            assertFalse(dl.download(base + "missing.txt", dst.getPath(), listener, "u2"));
            assertEquals("fail u2", events.poll(5, TimeUnit.SECONDS));

            // Downloading again into the same target right after a failure must report 10000
            // again, not 20000 added up from the first success.
            assertTrue(dl.download(base + "说明.txt", dst.getPath(), listener, "u3"));
            assertEquals("ok 10000 u3", events.poll(5, TimeUnit.SECONDS)); // this file's size alone
        } finally {
            dl.release();
        }
    }
}
