package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgHandlerTest {

    @Test
    public void dispatchesMessagesDelayedMessagesAndTasks() throws Exception {
        final MsgHandler h = new MsgHandler(2, "MsgHandlerTest");
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        MsgHandler.MessageHandler one = msg -> events.add("one " + msg.obj);
        h.addMsgHandler(1, one);
        h.addMsgHandler(msg -> events.add("all " + msg.what));
        try {
            h.sendMessage(1, "x");
            assertEquals(new HashSet<>(Arrays.asList("one x", "all 1")),
                    new HashSet<>(Arrays.asList(events.poll(2, TimeUnit.SECONDS), events.poll(2, TimeUnit.SECONDS))));
            long start = System.currentTimeMillis();
            h.sendMessageDelay(3, 300);
            h.sendMessageDelay(4, 100);
            assertEquals(1, h.removeMessage(3));
            assertEquals("all 4", events.poll(2, TimeUnit.SECONDS));
            assertTrue(System.currentTimeMillis() - start >= 100);
            h.postDelay(() -> events.add("task " + (MsgHandler.getCurMsgHandler() == h)), 50);
            assertEquals("task true", events.poll(2, TimeUnit.SECONDS));
            h.delMsgHandler(1, one);
            h.sendMessage(1);
            assertEquals("all 1", events.poll(2, TimeUnit.SECONDS));
            assertNull(events.poll(400, TimeUnit.MILLISECONDS)); // neither the removed message nor "one"
        } finally {
            h.destroy();
        }
        h.sendMessage(2);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void runsTasksOfOneSerialOneAtATime() throws Exception {
        MsgHandler h = new MsgHandler(4);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger overlaps = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(20);
        Object serial = h.allocSerialNum();
        try {
            for (int i = 0; i < 20; i++) {
                h.post(serial, () -> {
                    overlaps.addAndGet(running.incrementAndGet() - 1);
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    running.decrementAndGet();
                    done.countDown();
                });
            }
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(0, overlaps.get());
        } finally {
            h.destroy();
        }
    }
}
