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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsStringsStreamsAndFiles() throws Exception {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Utils.digest("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Utils.digest(new ByteArrayInputStream("abc".getBytes("UTF-8"))));
        File f = tmp.newFile("abc.txt");
        Files.write(f.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Utils.digest(f));
        assertNull(MD5Utils.digest(tmp.newFile("empty")));
        assertNull(MD5Utils.digest(new File(tmp.getRoot(), "none")));
    }

    @Test
    public void samplesBigFilesBlockByBlock() throws Exception {
        byte[] data = new byte[3 * 1024 * 1024 + 100];
        new Random(3).nextBytes(data);
        File f = tmp.newFile("big.bin");
        Files.write(f.toPath(), data);
        // 1 MB blocks: three of them, of which the first third is read each time
        int block = 1024 * 1024, read = block / 3;
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (int off = 0; off < data.length; off += block) {
            md.update(data, off, Math.min(read, data.length - off));
        }
        assertEquals(String.format("%032X", new BigInteger(1, md.digest())), MD5Utils.digestBigFile(f, block));
        assertEquals(MD5Utils.digestFullFile(f), MD5Utils.digestBigFile(f, 4 * block)); // one block: the whole file
    }

    @Test
    public void digestsADirectoryByItsFiles() throws Exception {
        File dir = tmp.newFolder("d");
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes("UTF-8"));
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "b".getBytes("UTF-8"));
        String before = MD5Utils.digestDir(dir);
        assertEquals(MD5Utils.digest("/a.txt#" + MD5Utils.digest(new File(dir, "a.txt")) + "#/sub/b.txt#"
                + MD5Utils.digest(new File(dir, "sub/b.txt")) + "#"), before);
        Files.write(new File(dir, "sub/b.txt").toPath(), "c".getBytes("UTF-8"));
        assertNotEquals(before, MD5Utils.digestDir(dir));
        assertEquals("", MD5Utils.digestDir(tmp.newFolder("empty")));
    }
}
