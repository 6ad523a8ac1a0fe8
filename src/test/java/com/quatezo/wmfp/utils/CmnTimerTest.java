/*
 * Tests the shared CmnTimer instance: tasks scheduled once or at a fixed rate can be cancelled by
 * passing the task, and a task that throws does not stop later tasks. Both tests use the same
 * instance, so anything one test leaves scheduled is still there in the other.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CmnTimerTest {

    @Test
    public void runsScheduledTasksUntilCancelled() throws Exception {
        final CountDownLatch ticks = new CountDownLatch(3);
        final CountDownLatch never = new CountDownLatch(1);
        TimerTask repeating = new TimerTask() {
            @Override
            public void run() {
                ticks.countDown();
            }
        };
        TimerTask cancelled = new TimerTask() {
            @Override
            public void run() {
                never.countDown();
            }
        };
        CmnTimer timer = CmnTimer.getInstance();
        // Runs at once and then every 20 ms, so three ticks should come well within the 2 s wait.
        timer.scheduleAtFixedRate(repeating, 0, 20);
        timer.schedule(cancelled, 200);
        // The task is cancelled before its 200 ms delay runs out. The 400 ms wait later passes
        // that mark, so it would have run had the cancel not worked.
        timer.cancel(cancelled);
        assertTrue(ticks.await(2, TimeUnit.SECONDS));
        timer.cancel(repeating);
        assertFalse(never.await(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void taskThatThrowsLeavesTheTimerWorking() throws Exception {
        // A one-slot array lets the anonymous task hand its thread back to the test.
        final Thread[] timerThread = new Thread[1];
        final CountDownLatch thrown = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(1);
        CmnTimer timer = CmnTimer.getInstance();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerThread[0] = Thread.currentThread();
                thrown.countDown();
                throw new IllegalArgumentException("task fault");
            }
        }, 0);
        assertTrue(thrown.await(2, TimeUnit.SECONDS));
        timerThread[0].join(2000); // the task's exception has ended that thread
        // This is scheduled only after the failing task's thread has ended, so it running proves
        // the timer still accepts and runs work.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 0);
        assertTrue(ran.await(2, TimeUnit.SECONDS));
    }
}
