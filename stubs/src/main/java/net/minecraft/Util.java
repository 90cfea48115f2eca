// Stand-in for Minecraft's Util: the shared background executor (daemon worker threads).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses a fixed thread pool where vanilla builds a ForkJoinPool.
 */
public final class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), task -> {
                Thread thread = new Thread(task, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }
}
