package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UncompressFileGZIPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uncompressesAGzFoundByUrl() throws Exception {
        File gz = tmp.newFile("page.html.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("<html/>".getBytes("UTF-8"));
        }
        File dst = new File(tmp.getRoot(), UncompressFileGZIP.getFileName(gz.getName()));
        assertTrue(UncompressFileGZIP.doUncompressFile(gz.toURI().toString(), dst.getPath()));
        assertEquals("<html/>", new String(Files.readAllBytes(dst.toPath()), "UTF-8"));

        assertFalse(UncompressFileGZIP.doUncompressFile(dst.toURI().toString(), dst.getPath() + "2")); // not *.gz
        assertFalse(UncompressFileGZIP.doUncompressFile(new File(tmp.getRoot(), "none.gz").toURI().toString(), dst.getPath()));
    }
}
