/*
 * Covers ThreadFactoryBuilder settings and the TtlRunnable wrapper for TransmittableThreadLocal.
 * The second test runs every task on one single-thread pool, so one worker thread keeps a value
 * from an earlier task. That shows the submitter's value being carried into the task and the
 * worker's own value coming back afterwards.
 */
package com.huawei.baize.avauger.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadHelpersTest {
    @Test
    void threadFactoryBuilderAppliesSettings() throws Exception {
        // The handler completes this future from the worker thread, so get with a timeout waits
        // for the exception to arrive.
        CompletableFuture<Throwable> uncaught = new CompletableFuture<>();
        ThreadFactory factory = new ThreadFactoryBuilder().namingFormat("worker-%d").daemon(true).priority(3)
            .uncaughtExceptHandler((thread, error) -> uncaught.complete(error)).build();
        RuntimeException boom = new RuntimeException("boom");
        Thread first = factory.newThread(() -> {
            throw boom;
        });
        Thread second = factory.newThread(() -> { });
        // The %d counter starts at 0 and goes up by one with each newThread call.
        assertEquals("worker-0", first.getName());
        assertEquals("worker-1", second.getName());
        assertTrue(first.isDaemon());
        assertEquals(3, first.getPriority());
        first.start();
        assertSame(boom, uncaught.get(5, TimeUnit.SECONDS));
        // 11 is above Thread.MAX_PRIORITY, which is 10.
        assertThrows(IllegalArgumentException.class, () -> new ThreadFactoryBuilder().priority(11));
    }

    @Test
    void ttlRunnableCarriesValueIntoPoolAndRestores() throws Exception {
        TransmittableThreadLocal<String> context = new TransmittableThreadLocal<>();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // Leaves "pool" in the worker's own thread local before the submitting thread sets its
            // value.
            pool.submit(() -> context.set("pool")).get();
            context.set("request-1");
            CompletableFuture<String> seen = new CompletableFuture<>();
            // The wrapper takes the submitter's "request-1" when it is built; with the flag set to
            // true, a second run throws, as the last assertion shows.
            TtlRunnable task = new TtlRunnable(() -> seen.complete(context.get()), true);
            pool.submit(task).get();
            assertEquals("request-1", seen.get());
            // After the wrapped task finishes, the worker sees its earlier value again.
            assertEquals("pool", pool.submit(context::get).get());
            // the captured reference is released after the first run
            assertThrows(IllegalStateException.class, task::run);
        } finally {
            pool.shutdownNow();
        }
    }
}
