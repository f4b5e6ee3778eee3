/*
 * Runs chunk tasks on a fixed pool of daemon worker threads sized from the processor count.
 * Callers submit Callable or Runnable work and get Futures back, and close() interrupts running
 * tasks and waits briefly for the pool to stop.
 */
package com.weldanix.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Small bounded pool of daemon threads for chunk work. */
public final class ChunkWorkService implements AutoCloseable {
    private final int parallelism;
    private final ExecutorService executor;

    public ChunkWorkService() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Leaves one core free and caps the pool at four: 1 or 2 cores give 1 thread, while 8
        // cores give min(4, 7) = 4.
        this.parallelism = Math.max(1, Math.min(4, cores - 1));
        AtomicInteger number = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(parallelism, task -> {
            Thread thread = new Thread(task, "voxel-chunk-worker-" + number.incrementAndGet());
            thread.setDaemon(true);
            // NORM_PRIORITY - 1 is 4, kept no lower than MIN_PRIORITY, so workers run below
            // normal-priority threads.
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        });
    }

    public int parallelism() {
        return parallelism;
    }

    public <T> java.util.concurrent.Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public java.util.concurrent.Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public void close() {
        // Rejects later submissions, interrupts running workers and drops queued tasks.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                System.err.println("Chunk workers did not stop within two seconds.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the closing thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
