/*
 * Runs one Runnable through ThreadUtil.run with pooling on and checks where it ran. ThreadUtil
 * must report the same thread the task saw, that thread is a FlexiThread named after the task's
 * class, and the pool counts one active thread. ThreadUtil.init() in finally resets the shared
 * pool so other tests start clean.
 */
package com.quateren.notification.processor.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.thread.util.FlexiThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

    static class Task implements Runnable {
        final CountDownLatch done = new CountDownLatch(1);
        Thread ranOn;

        public void run() {
            // ranOn is written before countDown, so once await returns true the test reads a value
            // that has been set.
            ranOn = Thread.currentThread();
            done.countDown();
        }
    }

    @Test
    void pooledTaskRuns() throws Exception {
        Task task = new Task();
        try {
            ThreadUtil.run(task, true);
            assertTrue(task.done.await(5, TimeUnit.SECONDS));
            assertSame(ThreadUtil.getRunningThread(task), task.ranOn);
            assertTrue(task.ranOn instanceof FlexiThread);
            assertTrue(task.ranOn.getName().startsWith("ThreadPoolTest$Task_"), task.ranOn.getName());
            assertEquals(1, ThreadUtil.threadPool.getNumActive());
        } finally {
            ThreadUtil.init();
        }
    }
}
