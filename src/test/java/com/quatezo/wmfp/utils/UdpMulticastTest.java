package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sockets join the group on the host's default multicast interface: the group is routed to lo
 * first, so the traffic stays on this machine, and nothing is sent unless that route is in place.
 */
public class UdpMulticastTest {
    private static final String GROUP = "239.255.19.19";
    private static final int PORT = 47019;

    private static String ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        p.waitFor();
        return out.toString("UTF-8");
    }

    @BeforeClass
    public static void routeTheGroupToLoopback() throws Exception {
        ip("route", "replace", GROUP + "/32", "dev", "lo");
        assertTrue("the group must be routed to lo", ip("route", "get", GROUP).contains("dev lo"));
    }

    @AfterClass
    public static void dropTheRoute() throws Exception {
        ip("route", "del", GROUP + "/32", "dev", "lo");
    }

    @Test
    public void sendsToAndReceivesFromTheGroup() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        UdpMulticast.RecvListener listener = new UdpMulticast.RecvListener() {
            @Override
            public void onStartListening() {
                events.add("start");
            }

            @Override
            public void onDataArrival(long timestamp, String msg) {
                events.add(msg + "@" + (Math.abs(System.currentTimeMillis() - timestamp) < 5000));
            }

            @Override
            public void onStopListening() {
                events.add("stop");
            }
        };
        UdpMulticast mc = UdpMulticast.getInstance();
        assertTrue(mc.startRecvListening(GROUP, PORT, listener));
        assertEquals("start", events.poll(5, TimeUnit.SECONDS));
        assertTrue(mc.sendMsg(GROUP, PORT, "信息 1"));
        assertEquals("信息 1@true", events.poll(5, TimeUnit.SECONDS));

        assertTrue(mc.stopRecvListening(GROUP, PORT, listener));
        assertEquals("stop", events.poll(5, TimeUnit.SECONDS));
        mc.clearSend(GROUP, PORT);
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS)); // the stop packet ends the thread without a second stop
    }

    private static UdpMulticast.RecvListener listener(final String name, final BlockingQueue<String> events,
            final boolean stopOnData) {
        return new UdpMulticast.RecvListener() {
            @Override
            public void onStartListening() {
            }

            @Override
            public void onDataArrival(long timestamp, String msg) {
                events.add(name + " " + msg);
                if (stopOnData) {
                    UdpMulticast.getInstance().stopRecvListening(GROUP, PORT, this);
                }
            }

            @Override
            public void onStopListening() {
            }
        };
    }

    @Test
    public void listenersThatStopThemselvesOnDataAllGetIt() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        UdpMulticast mc = UdpMulticast.getInstance();
        assertTrue(mc.startRecvListening(GROUP, PORT, listener("a", events, true)));
        assertTrue(mc.startRecvListening(GROUP, PORT, listener("b", events, true)));
        assertTrue(mc.sendMsg(GROUP, PORT, "m"));
        HashSet<String> got = new HashSet<>();
        for (String e; got.size() < 2 && (e = events.poll(3, TimeUnit.SECONDS)) != null; ) {
            got.add(e);
        }
        mc.clearSend(GROUP, PORT);
        assertEquals(new HashSet<>(Arrays.asList("a m", "b m")), got);
    }

    @Test
    public void startOnABusyPortFailsAndALaterStartListens() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        UdpMulticast.RecvListener l = listener("c", events, false);
        UdpMulticast mc = UdpMulticast.getInstance();
        try (DatagramSocket busy = new DatagramSocket(PORT + 1)) { // bound without address reuse
            assertFalse(mc.startRecvListening(GROUP, PORT + 1, l));
        }
        assertTrue(mc.startRecvListening(GROUP, PORT + 1, l));
        assertTrue(mc.sendMsg(GROUP, PORT + 1, "n"));
        assertEquals("c n", events.poll(5, TimeUnit.SECONDS));
        mc.stopRecvListening(GROUP, PORT + 1, l);
        mc.clearSend(GROUP, PORT + 1);
    }

    @Test
    public void refusesAddressesOutsideTheMulticastRange() {
        UdpMulticast mc = UdpMulticast.getInstance();
        assertFalse(mc.sendMsg("127.0.0.1", PORT, "x"));
        assertFalse(mc.sendMsg(GROUP, 70000, "x"));
        assertFalse(mc.sendMsg(GROUP, PORT, ""));
        assertFalse(mc.startRecvListening("240.0.0.1", PORT, null));
    }
}
