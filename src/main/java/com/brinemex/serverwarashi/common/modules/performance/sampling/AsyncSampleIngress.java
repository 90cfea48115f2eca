/*
 * Decouples a stack-sampling backend from sample processing: the backend pushes samples into a
 * bounded queue, and one daemon worker takes them one at a time, passes each to the processor and
 * then runs the idle work. start launches the worker before the backend, and pause stops the
 * backend and waits for a drain. resume restarts only the backend, while stop also flags shutdown
 * and joins the worker. Processing, idle-work and startup failures are kept as a message rather
 * than thrown, and surface through degradationReason.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class AsyncSampleIngress {
    private static final int QUEUE_CAPACITY = 8192;
    /**
     * Bounds how long the worker blocks on an empty queue, so idle work and the shutdown check
     * still run about every 10 ms when no samples arrive.
     */
    private static final long POLL_MILLIS = 10L;
    private static final long DRAIN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5L);

    private final ArrayBlockingQueue<AsyncStackSample> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final AtomicLong droppedSamples = new AtomicLong();
    private final AtomicLong enqueuedSamples = new AtomicLong();
    private final AtomicLong processedSamples = new AtomicLong();
    private final AtomicLong workerCycles = new AtomicLong();
    private final AsyncStackSampler sampler;
    private final Consumer<AsyncStackSample> processor;
    private final Runnable idleWork;
    private final Thread worker;
    private volatile boolean shutdown;
    /**
     * Written by the worker and by backend startup, and read by degradationReason; each failure
     * overwrites the previous message.
     */
    private volatile String ingressFailure = "";
    private boolean backendRunning;
    private boolean workerStarted;

    AsyncSampleIngress(AsyncStackSampler sampler, Consumer<AsyncStackSample> processor, Runnable idleWork) {
        this.sampler = Objects.requireNonNull(sampler, "sampler");
        this.processor = Objects.requireNonNull(processor, "processor");
        this.idleWork = Objects.requireNonNull(idleWork, "idleWork");
        this.worker = new Thread(this::runWorker, "ServerWarashi-PerfAggregation");
        worker.setDaemon(true);
    }

    void start(Thread target, int intervalMicros) {
        if (workerStarted) {
            throw new IllegalStateException("Sample ingress has already started");
        }
        // Set before starting so a second start call throws; stop never clears it, so a stopped
        // ingress cannot be started again.
        workerStarted = true;
        worker.start();
        // The worker runs first so samples the backend emits at once have a consumer; runtime or
        // linkage failures in backend startup are recorded, not thrown.
        tryStartBackend(target, intervalMicros);
    }

    void pause() {
        // The backend is stopped first, so awaitDrain reads its target only after the backend's
        // stop call has returned.
        stopBackend();
        awaitDrain();
    }

    void resume(Thread target, int intervalMicros) {
        tryStartBackend(target, intervalMicros);
    }

    void stop() {
        stopBackend();
        // Set only after the backend is stopped; the worker then keeps looping until the queue is
        // empty, and its finally block takes any sample still left.
        shutdown = true;
        joinWorker();
    }

    // Spins until every sample enqueued so far is processed and the worker has finished a further cycle,
    // or the timeout elapses.
    void awaitDrain() {
        // If the worker has already exited, workerCycles never advances, so this spins for the
        // full five seconds; a timeout returns silently.
        long deadline = System.nanoTime() + DRAIN_TIMEOUT_NANOS;
        long target = enqueuedSamples.get();
        long completedCycle = workerCycles.get();
        while ((processedSamples.get() < target || workerCycles.get() <= completedCycle) && System.nanoTime() < deadline) {
            Thread.onSpinWait();
        }
    }

    long droppedSamples() {
        return droppedSamples.get();
    }

    String backendName() {
        return sampler.backendName();
    }

    String degradationReason() {
        String backendFailure = sampler.degradationReason();
        if (ingressFailure.isEmpty()) {
            return backendFailure;
        }
        // The ingress failure comes first, e.g. "detail processing failed: NullPointerException; "
        // followed by the backend's reason.
        return backendFailure.isEmpty() ? ingressFailure : ingressFailure + "; " + backendFailure;
    }

    long settlingNanos() {
        return sampler.settlingNanos();
    }

    private void runWorker() {
        try {
            while (!shutdown || !queue.isEmpty()) {
                AsyncStackSample sample = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (sample != null) {
                    process(sample);
                }
                runIdleWork();
                workerCycles.incrementAndGet();
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            AsyncStackSample sample;
            while ((sample = queue.poll()) != null) {
                process(sample);
            }
        }
    }

    private void process(AsyncStackSample sample) {
        try {
            processor.accept(sample);
        } catch (RuntimeException | LinkageError failure) {
            ingressFailure = failureMessage("detail processing failed", failure);
        } finally {
            // The sample counts as processed even when the processor throws, so awaitDrain is not
            // held up by a failing sample.
            processedSamples.incrementAndGet();
        }
    }

    private void runIdleWork() {
        try {
            idleWork.run();
        } catch (RuntimeException | LinkageError failure) {
            ingressFailure = failureMessage("detail finalization failed", failure);
        }
    }

    private void tryStartBackend(Thread target, int intervalMicros) {
        try {
            sampler.start(target, intervalMicros, this::enqueue);
            backendRunning = true;
        } catch (RuntimeException | LinkageError failure) {
            backendRunning = false;
            ingressFailure = failureMessage("detail sampler startup failed", failure);
            // Stopping clears any partly started backend; its own failure is ignored so the
            // startup message is kept.
            try {
                sampler.stop();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    private void stopBackend() {
        if (!backendRunning) {
            return;
        }
        backendRunning = false;
        sampler.stop();
    }

    private void enqueue(AsyncStackSample sample) {
        // Runs as the sampler's sink; offer never blocks, so when all 8192 slots are full the
        // sample is dropped and counted.
        if (queue.offer(sample)) {
            enqueuedSamples.incrementAndGet();
        } else {
            droppedSamples.incrementAndGet();
        }
    }

    private void joinWorker() {
        if (!workerStarted) {
            return;
        }
        try {
            worker.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while stopping sample ingress", exception);
        }
    }

    private static String failureMessage(String prefix, Throwable failure) {
        return prefix + ": " + failure.getClass().getSimpleName();
    }
}
