/*
 * Starts FtpServer on a free port with a read-write user and a read-only user who share one home
 * folder, then drives it through the JDK's ftp: URL handler. It reads a file, stores one as the
 * writable user, and checks that stores by the read-only user or with a wrong password are
 * refused. FtpServer keeps its server and users in static state, so tearDown stops the server and
 * deletes both users after every test. A second test checks the ports and users the server must
 * reject.
 */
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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String url;

    @After
    public void tearDown() {
        FtpServer.stopServer();
        FtpServer.deleteUser("rw");
        FtpServer.deleteUser("ro");
    }

    /**
     * Stores a file whose content is its own name, so "b.txt" gives 5 bytes. The user argument may
     * carry ":password", and ";type=i" asks the handler for binary transfer.
     */
    private void put(String user, String name) throws IOException {
        try (OutputStream out = new URL("ftp://" + user + "@" + url + name + ";type=i").openConnection().getOutputStream()) {
            out.write(name.getBytes("UTF-8"));
        }
    }

    @Test
    public void servesTheFolderToItsUsersWritableOnlyWhereAllowed() throws Exception {
        File home = tmp.getRoot();
        Files.write(new File(home, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        assertTrue(FtpServer.addUser("rw", "pw1", home.getPath(), 60, true, true));
        assertTrue(FtpServer.addUser("ro", "pw2", home.getPath(), 60, true, false));
        int port;
        // Opening a socket on port 0 and closing it yields a port number the system reports as
        // free.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertTrue(FtpServer.startServer(port));
        url = System.getProperty("stub.host", "127.0.0.1") + ":" + port + "/";

        try (InputStream in = new URL("ftp://ro:pw2@" + url + "a.txt;type=i").openStream()) {
            assertEquals("hello", new Scanner(in, "UTF-8").next());
        }
        put("rw:pw1", "b.txt");
        File b = new File(home, "b.txt");
        // The loop polls at most 50 times at 50 ms each, about 2.5 s, for the 5 bytes to arrive.
        for (int i = 0; i < 50 && b.length() < 5; i++) {
            Thread.sleep(50); // the server finishes the file after the client closed
        }
        assertEquals(5, b.length());
        try {
            put("ro:pw2", "c.txt");
            fail("a read-only user stored a file");
        } catch (IOException expected) {
        }
        try {
            put("ro:wrong", "d.txt");
            fail("a wrong password was let in");
        } catch (IOException expected) {
        }
        // The refused read-only store must leave no file behind on disk.
        assertFalse(new File(home, "c.txt").exists());

        // Binding the same port afterwards throws if the server still holds it, so this shows that
        // stopServer released the port.
        assertTrue(FtpServer.stopServer());
        new ServerSocket(port).close(); // the port is free again
    }

    @Test
    public void refusesBadPortsAndUsers() {
        // Port 0 and port 65535 are both refused; an empty password and a negative fourth argument
        // make addUser fail, and an empty name makes deleteUser fail.
        assertFalse(FtpServer.startServer(0));
        assertFalse(FtpServer.startServer(65535));
        assertFalse(FtpServer.addUser("x", "", "/tmp", 0, true, false));
        assertFalse(FtpServer.addUser("x", "p", "/tmp", -1, true, false));
        assertFalse(FtpServer.deleteUser(""));
    }
}
