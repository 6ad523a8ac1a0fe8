/*
 * Checks MD5Utils digests against known values: every form of input holding "abc" must give ABC. A
 * folder digest is the MD5 of one string that joins each file's path relative to the folder with
 * that file's digest. A big-file digest hashes only a leading part of each block, and the test
 * rebuilds both by hand with MessageDigest.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

public class MD5UtilsTest {
    /**
     * Uppercase hex MD5 of "abc", a well-known test vector.
     */
    private static final String ABC = "900150983CD24FB0D6963F7D28E17F72";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes the parent folders so names like "d/sub/b.txt" work, and returns the written file.
     */
    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), data).toFile();
    }

    @Test
    public void digestsStringsStreamsFilesAndFolders() throws Exception {
        assertEquals(ABC, MD5Utils.digest("abc"));
        assertEquals(ABC, MD5Utils.digest(new ByteArrayInputStream("abc".getBytes("UTF-8"))));
        assertEquals(ABC, MD5Utils.digest(write("d/a.txt", "abc".getBytes("UTF-8"))));
        // An empty file gives null, just as a missing file does.
        assertNull(MD5Utils.digest(write("empty", new byte[0])));
        assertNull(MD5Utils.digest(new File(tmp.getRoot(), "none")));

        write("d/sub/b.txt", "b".getBytes("UTF-8"));
        File dir = new File(tmp.getRoot(), "d");
        String before = MD5Utils.digestDir(dir);
        // Each file adds "/relative-path#DIGEST#", with a.txt before sub/b.txt.
        assertEquals(MD5Utils.digest("/a.txt#" + ABC + "#/sub/b.txt#" + MD5Utils.digest("b") + "#"), before);
        write("d/sub/b.txt", "c".getBytes("UTF-8"));
        assertNotEquals(before, MD5Utils.digestDir(dir));
        // An empty folder gives "" rather than null.
        assertEquals("", MD5Utils.digestDir(tmp.newFolder("e")));
    }

    @Test
    public void samplesBigFilesBlockByBlock() throws Exception {
        // 3 MB plus 100 bytes makes four 1 MB blocks, the last one only 100 bytes long.
        byte[] data = new byte[3 * 1024 * 1024 + 100];
        new Random(3).nextBytes(data);
        File f = write("big.bin", data);
        // 1 MB blocks: the first third of each is read
        int block = 1024 * 1024;
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (int off = 0; off < data.length; off += block) {
            // Each block adds min(block / 3, remaining) bytes: 349525 for each of the first three
            // blocks and 100 for the last.
            md.update(data, off, Math.min(block / 3, data.length - off));
        }
        // %032X formats the positive BigInteger as 32 uppercase hex digits, padded with leading
        // zeros, to match the format of the digest.
        assertEquals(String.format("%032X", new BigInteger(1, md.digest())), MD5Utils.digestBigFile(f, block));
        assertEquals(MD5Utils.digestFullFile(f), MD5Utils.digestBigFile(f, 4 * block)); // one block: the whole file
    }
}
