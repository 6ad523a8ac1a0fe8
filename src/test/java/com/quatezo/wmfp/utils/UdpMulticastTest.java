package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sockets join the group on the host's default multicast interface; to keep the traffic on
 * this machine route the group to lo first: ip route add 239.255.19.19/32 dev lo
 */
public class UdpMulticastTest {
    private static final String GROUP = "239.255.19.19";
    private static final int PORT = 47019;

    @Test
    public void sendsToAndReceivesFromTheGroup() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        UdpMulticast.RecvListener listener = new UdpMulticast.RecvListener() {
            @Override
            public void onStartListening() {
                events.add("start");
            }

            @Override
            public void onDateArrival(long timestamp, String msg) {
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

    @Test
    public void refusesAddressesOutsideTheMulticastRange() {
        UdpMulticast mc = UdpMulticast.getInstance();
        assertFalse(mc.sendMsg("127.0.0.1", PORT, "x"));
        assertFalse(mc.sendMsg(GROUP, 70000, "x"));
        assertFalse(mc.sendMsg(GROUP, PORT, ""));
        assertFalse(mc.startRecvListening("240.0.0.1", PORT, null));
    }
}
