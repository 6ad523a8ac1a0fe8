/*
 * Checks the push client's connection lifecycle: logout and close on freeInstance, dispatch to
 * listeners that remove themselves, keep-alive answers while a listener blocks, and close plus
 * reconnect after an over-long line. The client is a static singleton, so setUp frees any leftover
 * one, sets id 7 and the host and port before getInstance, and waits until the server sees the
 * login. tearDown frees it again.
 */
package com.quatezo.wmfp.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The push client's own connection handling against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalMsgClientTest {
    private TestServer server;
    private LocalMsgClient client;
    /**
     * Counts onClose calls on the listener setUp installs, so a test can check that a close is
     * reported exactly once.
     */
    private final AtomicInteger closes = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        LocalMsgClient.freeInstance(); // static: an earlier test may have left one
        server = TestServer.start(null);
        LocalMsgClient.setClientID(7);
        LocalMsgClient.setConnectionHostPort(TermServerStub.HOST, LocalMsgClient.DefListenPort);
        client = LocalMsgClient.getInstance();
        client.setMsgRecvListener(new LocalMsgClient.MsgListener() {
            public void onConnect() {
            }

            public void recvMsg(String cmd, LocalMsgParam params) {
            }

            public void onClose() {
                closes.incrementAndGet();
            }
        });
        assertTrue(server.stub.await("tcp:login", 1, 10000));
    }

    @After
    public void tearDown() {
        LocalMsgClient.freeInstance();
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for about 5 s at most; callers assert after it returns.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void freeInstanceClosesConnection() throws Exception {
        LocalMsgClient.freeInstance();
        assertTrue(server.stub.await("tcp:logout", 1, 5000));
        // The logout carries the client id set in setUp.
        assertEquals("7", server.stub.last("tcp:logout").get("termId"));
        waitFor(() -> closes.get() > 0);
        assertEquals(1, closes.get());
        assertFalse(client.isConnected());
    }

    private LocalMsgClient.MsgListener onMsg(final Runnable r) {
        return new LocalMsgClient.MsgListener() {
            public void onConnect() {
            }

            public void recvMsg(String cmd, LocalMsgParam params) {
                r.run();
            }

            public void onClose() {
            }
        };
    }

    @Test
    public void commandListenersThatClearThemselvesAllGetTheMessage() throws Exception {
        final AtomicInteger got = new AtomicInteger();
        final LocalMsgClient.MsgListener[] once = new LocalMsgClient.MsgListener[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Each listener removes itself inside its own callback while the other is still
            // registered for the same command; both must still run once.
            once[n] = onMsg(() -> {
                got.incrementAndGet();
                client.clrMsgRecvListener(once[n]);
            });
            client.setMsgRecvListener("Ping", once[n]);
        }
        assertEquals(1, server.stub.push("Ping"));
        waitFor(() -> got.get() == 2);
        assertEquals(2, got.get());
    }

    @Test
    public void slowListenerLeavesKeepAliveAnswered() throws Exception {
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Blocks the callback until it is released or 10 s pass.
        client.setMsgRecvListener("Slow", onMsg(() -> {
            busy.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }));
        try {
            server.stub.push("Slow");
            assertTrue(busy.await(5, TimeUnit.SECONDS));
            server.stub.push("Next"); // arrives while the listener is still busy
            // The heartbeat request must still get its tcp:hbca answer while the listener is
            // blocked and another message waits behind it.
            server.stub.push("hbsr");
            assertTrue(server.stub.await("tcp:hbca", 1, 5000));
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the listener blocked.
            release.countDown();
        }
    }

    @Test
    public void errorClosedSessionTellsListeners() throws Exception {
        char[] line = new char[6000]; // longer than the client's 5000-character line limit
        Arrays.fill(line, 'x');
        assertEquals(1, server.stub.push(new String(line)));
        waitFor(() -> closes.get() > 0);
        assertEquals(1, closes.get());
        // A second login shows the client reconnects after the error close.
        assertTrue(server.stub.await("tcp:login", 2, 10000)); // and it reconnects
    }
}
