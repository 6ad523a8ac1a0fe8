package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

public class FtpServerTest {
    private static final String HOST = System.getProperty("stub.host", "127.0.0.1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        FtpServer.stopServer();
        FtpServer.deleteUser("rw");
        FtpServer.deleteUser("ro");
    }

    @Test
    public void servesTheFolderToItsUsersWritableOnlyWhereAllowed() throws Exception {
        File home = tmp.getRoot();
        Files.write(new File(home, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        assertTrue(FtpServer.addUser("rw", "pw1", home.getPath(), 60, true, true));
        assertTrue(FtpServer.addUser("ro", "pw2", home.getPath(), 60, true, false));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertTrue(FtpServer.startServer(port));

        try (InputStream in = new URL("ftp://ro:pw2@" + HOST + ":" + port + "/a.txt;type=i").openStream()) {
            assertEquals("hello", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        try (OutputStream out = new URL("ftp://rw:pw1@" + HOST + ":" + port + "/b.txt;type=i").openConnection().getOutputStream()) {
            out.write("up".getBytes("UTF-8"));
        }
        waitForFile(new File(home, "b.txt"), "up");
        try (OutputStream out = new URL("ftp://ro:pw2@" + HOST + ":" + port + "/c.txt;type=i").openConnection().getOutputStream()) {
            out.write("no".getBytes("UTF-8"));
            fail("a read-only user could store a file");
        } catch (IOException expected) {
        }
        assertFalse(new File(home, "c.txt").exists());
        try {
            new URL("ftp://ro:wrong@" + HOST + ":" + port + "/a.txt").openStream().close();
            fail("a wrong password was let in");
        } catch (IOException expected) {
        }

        assertTrue(FtpServer.stopServer());
        try (ServerSocket s = new ServerSocket(port)) {
            assertEquals(port, s.getLocalPort()); // the port is free again
        }
    }

    @Test
    public void refusesBadPortsAndUsers() {
        assertFalse(FtpServer.startServer(0));
        assertFalse(FtpServer.startServer(65535));
        assertFalse(FtpServer.addUser("x", "", "/tmp", 0, true, false));
        assertFalse(FtpServer.addUser("x", "p", "/tmp", -1, true, false));
        assertFalse(FtpServer.deleteUser(""));
    }

    private static void waitForFile(File f, String content) throws Exception {
        for (int i = 0; i < 100 && !(f.exists() && content.equals(new String(Files.readAllBytes(f.toPath()), "UTF-8"))); i++) {
            Thread.sleep(50);
        }
        assertEquals(content, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }
}
