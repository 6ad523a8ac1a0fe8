/*
 * Builds tar.gz archives with Commons Compress and checks how GZipUtil unpacks them. unGZipFile1
 * returns the paths of the files it extracted, unGZipFile returns a success flag, and uncompress
 * inflates a gzip byte array. One archive holds a directory entry and an entry named
 * "../evil.txt", so the test can assert that nothing is written outside the target folder. A
 * relative target folder and input that is not gzip are covered as well.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public class GZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpacksATarGzInsideTheTargetOnly() throws Exception {
        File tgz = tmp.newFile("web.tar.gz");
        // The tar stream wraps the gzip stream, so closing it when the try block ends writes both
        // the tar trailer and the gzip footer.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
            // An explicit directory entry; the expected result shows that directory entries are
            // not reported as files.
            tar.putArchiveEntry(new TarArchiveEntry("web/"));
            tar.closeArchiveEntry();
            // Each entry's content is its own name, which lets the test tell which entry a file
            // came from.
            for (String name : new String[] {"web/index.html", "web/js/app.js", "../evil.txt"}) {
                byte[] data = name.getBytes("UTF-8");
                TarArchiveEntry e = new TarArchiveEntry(name);
                // A tar entry needs its size before any data is written, so the size is set to the
                // byte length of the name.
                e.setSize(data.length);
                tar.putArchiveEntry(e);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        File out = tmp.newFolder("out");
        // Only the two files inside out are listed, and the "../evil.txt" entry is not among them.
        assertEquals(Arrays.asList(out + "/web/index.html", out + "/web/js/app.js"), GZipUtil.unGZipFile1(tgz.getPath(), out.getPath()));
        assertEquals("web/js/app.js", new String(Files.readAllBytes(new File(out, "web/js/app.js").toPath()), "UTF-8"));
        // evil.txt would land in the temporary root if the "../" in its name were followed.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertTrue(GZipUtil.unGZipFile(tgz.getPath(), tmp.newFolder("again").getPath()));
        // A plain html file is not gzip, so unGZipFile returns false instead of throwing.
        assertFalse(GZipUtil.unGZipFile(new File(out, "web/index.html").getPath(), out.getPath())); // not gzip
    }

    @Test
    public void unpacksIntoANewRelativeFolder() throws Exception {
        File tgz = tmp.newFile("a.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
            TarArchiveEntry e = new TarArchiveEntry("a.txt");
            e.setSize(1);
            tar.putArchiveEntry(e);
            tar.write('a');
            tar.closeArchiveEntry();
        }
        // A single-name relative path has no parent part, so the target folder must be created
        // from the name alone.
        File out = new File("gz-out-" + System.nanoTime()); // in the working folder, no parent part
        try {
            assertTrue(GZipUtil.unGZipFile(tgz.getPath(), out.getPath()));
            assertEquals(1, new File(out, "a.txt").length());
        } finally {
            new File(out, "a.txt").delete();
            out.delete();
        }
    }

    @Test
    public void uncompressesGzipBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("压缩的数据".getBytes("UTF-8"));
        }
        // A round trip of UTF-8 Chinese text must come back byte for byte.
        assertArrayEquals("压缩的数据".getBytes("UTF-8"), GZipUtil.uncompress(bytes.toByteArray()));
        // Bytes that are not gzip give null, and so does an empty array.
        assertNull(GZipUtil.uncompress("plain".getBytes("UTF-8")));
        assertNull(GZipUtil.uncompress(new byte[0]));
    }
}
