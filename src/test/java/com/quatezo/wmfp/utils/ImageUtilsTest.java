/*
 * Saves a 400x100 bitmap as a jpg under Robolectric and checks the sizes of the bitmaps ImageUtils
 * decodes from a plain path, a file: URL and the test server. The decoder bounds come from static
 * settings set through syncImageDecoderCfg, so tearDown restores "1280*720" and "1024K" for the
 * tests that follow. Relative names that are neither paths nor URLs decode to null.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ImageUtils.syncImageDecoderCfg(new String[] {"1280*720", "1024K"});
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void decodesWithinTheConfiguredSize() throws Exception {
        File jpg = new File(tmp.getRoot(), "wide.jpg");
        assertTrue(ImageUtils.saveToFile(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), jpg.getPath()));
        assertEquals("400x100", size(ImageUtils.getLocalBitmap("file://" + jpg.getPath()))); // inside the default 1280x720

        ImageUtils.syncImageDecoderCfg(new String[] {"100*50", "512K"});
        // 400x100 must fit within 100*50: a factor of 2 gives 200x50, still too wide, so a factor
        // of 4 gives 100x25.
        assertEquals("100x25", size(ImageUtils.getLocalBitmap(jpg.getPath()))); // sampled down by 4

        // resizeImage returns the requested size exactly, even with the smaller decoder bounds
        // still set.
        assertEquals("200x50", size(ImageUtils.resizeImage(jpg.getPath(), 200, 50)));

        TestServer server = TestServer.start(null);
        try {
            Files.copy(jpg.toPath(), new File(server.data, "files/wide.jpg").toPath());
            // Decoded over HTTP at the full 400x100 although the bounds are still 100*50, so
            // getNetBitmap does not apply them.
            assertEquals("400x100", size(ImageUtils.getNetBitmap("http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/wide.jpg")));
        } finally {
            server.stop();
        }
        assertNull(ImageUtils.getLocalBitmap("wide.jpg"));
        assertNull(ImageUtils.getNetBitmap("/wide.jpg"));
    }
}
