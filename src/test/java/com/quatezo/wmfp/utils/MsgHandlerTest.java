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
    public void handlersAddedOrRemovedWhileHandlingAllGetTheMessage() throws Exception {
        final MsgHandler h = new MsgHandler(1);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final MsgHandler.MessageHandler late = msg -> events.add("late");
        for (final String name : Arrays.asList("a", "b")) {
            h.addMsgHandler(1, new MsgHandler.MessageHandler() {
                public void onHandleMessage(MsgHandler.Message msg) {
                    events.add(name);
                    h.delMsgHandler(1, this); // one-shot
                }
            });
            h.addMsgHandler(2, msg -> {
                events.add(name);
                h.addMsgHandler(2, late);
            });
        }
        try {
            for (int what = 1; what <= 2; what++) {
                h.sendMessage(what);
                assertEquals(new HashSet<>(Arrays.asList("a", "b")),
                        new HashSet<>(Arrays.asList(events.poll(2, TimeUnit.SECONDS), events.poll(2, TimeUnit.SECONDS))));
                assertNull(events.poll(200, TimeUnit.MILLISECONDS));
            }
        } finally {
            h.destroy();
        }
    }

    @Test
    public void removesOnlyTheMessageWithTheGivenArgs() throws Exception {
        final MsgHandler h = new MsgHandler(1);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final CountDownLatch release = new CountDownLatch(1);
        h.addMsgHandler(msg -> events.add(msg.what + ":" + msg.arg1));
        try {
            h.post(() -> {
                try {
                    release.await(5, TimeUnit.SECONDS); // the only worker waits: the messages stay queued
                } catch (InterruptedException e) {
                }
            });
            h.sendMessage(5, 1, 0);
            h.sendMessage(5, 2, 0);
            h.sendMessage(5, 1, 0);
            assertEquals(2, h.removeMessage(5, 1, 0));
            release.countDown();
            assertEquals("5:2", events.poll(2, TimeUnit.SECONDS));
            assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            h.destroy();
        }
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
