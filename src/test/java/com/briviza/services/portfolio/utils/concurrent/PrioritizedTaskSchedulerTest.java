package com.briviza.services.portfolio.utils.concurrent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Renderers queue their loads by priority: while all slots are busy, the waiting task with the lowest priority value
 * runs next, and a task scheduled again while it waits moves to its new place.
 */
public class PrioritizedTaskSchedulerTest {

    @Test
    public void waitingTasksRunByPriorityAndMoveWhenScheduledAgain() throws Exception {
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(4);
        ExecutorService executor = Executors.newCachedThreadPool();
        PrioritizedTaskScheduler<Integer, Runnable> scheduler = new PrioritizedTaskScheduler<>(executor, 1);

        Runnable busy = () -> {
            ran.add("busy");
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            done.countDown();
        };
        Runnable late = () -> { ran.add("late"); done.countDown(); };
        Runnable first = () -> { ran.add("first"); done.countDown(); };
        Runnable second = () -> { ran.add("second"); done.countDown(); };

        scheduler.schedule(busy, 5);
        scheduler.schedule(late, 3);
        scheduler.schedule(second, 2);
        scheduler.schedule(first, 1);
        // Moved ahead while it waits; the running task scheduled again is not run twice.
        scheduler.schedule(late, 0);
        scheduler.schedule(busy, 0);
        release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("busy", "late", "first", "second"), ran);
    }
}
