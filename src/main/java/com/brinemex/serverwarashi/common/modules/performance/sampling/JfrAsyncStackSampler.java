/*
 * Streams Flight Recorder execution samples, plus native-method samples when the JVM defines that
 * event, and keeps only those from one target thread. It converts each sample's wall-clock start
 * time onto the System.nanoTime scale and hands it to the caller's sink as an AsyncStackSample.
 * start sets up the shared state, then configures a RecordingStream, launches it asynchronously
 * and waits for its first metadata. stop marks the shutdown as intended, waits for remaining
 * events and closes the stream. After start returns, failures are recorded in degradationReason
 * rather than thrown; when Flight Recorder is absent, start only sets a fixed reason.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import jdk.jfr.FlightRecorder;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingStream;

final class JfrAsyncStackSampler implements AsyncStackSampler {
    private static final String EXECUTION_SAMPLE = "jdk.ExecutionSample";
    private static final String NATIVE_SAMPLE = "jdk.NativeMethodSample";
    private static final int MAX_STACK_DEPTH = 96;
    private static final int MAX_FAILURE_MESSAGE_LENGTH = 256;
    private static final long SETTLING_NANOS = Duration.ofSeconds(1L).toNanos();
    private static final Duration STOP_TIMEOUT = Duration.ofSeconds(5L);
    private static final long START_TIMEOUT_SECONDS = 5L;
    private static final String UNAVAILABLE_REASON = "JFR detail sampling is unavailable";
    /**
     * Probed once when the class initializes; a LinkageError or RuntimeException from the probe
     * counts as unavailable.
     */
    private static final boolean AVAILABLE = isAvailable();

    private final boolean available;
    private RecordingStream stream;
    private final DetailEventGate eventGate = new DetailEventGate();
    /**
     * Volatile because the stream's error and close handlers write it on the stream's own thread
     * while callers read it.
     */
    private volatile String degradationReason = "";
    private long targetThreadId;
    private long baseNanos;
    private Instant baseInstant;
    private Consumer<AsyncStackSample> sink;
    /**
     * Read by the close handler on the stream thread to tell an intended stop from an unexpected
     * close.
     */
    private volatile boolean stopping;

    JfrAsyncStackSampler() {
        this(AVAILABLE);
    }

    private JfrAsyncStackSampler(boolean available) {
        this.available = available;
        degradationReason = available ? "" : UNAVAILABLE_REASON;
    }

    static boolean isAvailable() {
        try {
            return FlightRecorder.isAvailable();
        } catch (LinkageError | RuntimeException exception) {
            return false;
        }
    }

    @Override
    public void start(Thread target, int intervalMicros, Consumer<AsyncStackSample> sampleSink) {
        if (!available) {
            degradationReason = UNAVAILABLE_REASON;
            return;
        }
        // Target id, sink, gate and clock base are all set before the stream starts, because
        // onSample reads them on the stream thread.
        targetThreadId = target.threadId();
        sink = sampleSink;
        // The gate works in nanoseconds, so 250 microseconds becomes 250,000.
        eventGate.reset(intervalMicros * 1_000L);
        stopping = false;
        degradationReason = "";
        calibrateClock();
        RecordingStream recording = new RecordingStream();
        CountDownLatch ready = new CountDownLatch(1);
        configure(recording, intervalMicros);
        recording.onEvent(EXECUTION_SAMPLE, this::onSample);
        if (hasEvent(NATIVE_SAMPLE)) {
            recording.onEvent(NATIVE_SAMPLE, this::onSample);
        }
        recording.onError(error -> degradationReason = failureMessage(error));
        // The latch opens when the first metadata arrives, which awaitStart treats as proof that
        // the stream is running.
        recording.onMetadata(event -> ready.countDown());
        recording.onClose(() -> {
            if (!stopping && degradationReason.isEmpty()) {
                degradationReason = "JFR detail stream closed unexpectedly";
            }
        });
        try {
            // Published before startAsync so that stop can reach a stream that is already running;
            // cleared again if the startup wait fails.
            stream = recording;
            recording.startAsync();
            awaitStart(ready);
        } catch (RuntimeException | Error exception) {
            stream = null;
            recording.close();
            throw exception;
        }
    }

    @Override
    public void stop() {
        RecordingStream recording = stream;
        // Cleared first, so a second stop, or a stop before any start, returns at once.
        stream = null;
        if (recording == null) {
            return;
        }
        // Must be set before stopping the recording, or the onClose handler would report the close
        // as unexpected.
        stopping = true;
        try {
            recording.stop();
            // Gives the stream up to five seconds to deliver events that are still queued before
            // it is closed.
            recording.awaitTermination(STOP_TIMEOUT);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            degradationReason = "Interrupted while draining JFR detail stream";
        } catch (RuntimeException failure) {
            degradationReason = failureMessage(failure);
        } finally {
            close(recording);
        }
    }

    @Override
    public String backendName() {
        return available ? "JFR AsyncGetCallTrace" : "No JFR detail";
    }

    @Override
    public String degradationReason() {
        return degradationReason;
    }

    @Override
    public long settlingNanos() {
        return available ? SETTLING_NANOS : 0L;
    }

    private void configure(RecordingStream recording, int intervalMicros) {
        Duration period = Duration.ofNanos(intervalMicros * 1_000L);
        // The execution-sample event is required and its absence fails start; the native-sample
        // event is optional.
        if (!hasEvent(EXECUTION_SAMPLE)) {
            throw new IllegalStateException("JFR execution sampling event is unavailable");
        }
        recording.enable(EXECUTION_SAMPLE).withPeriod(period).withStackTrace();
        if (hasEvent(NATIVE_SAMPLE)) {
            recording.enable(NATIVE_SAMPLE).withPeriod(period).withStackTrace();
        }
    }

    private void close(RecordingStream recording) {
        try {
            recording.close();
        } catch (RuntimeException failure) {
            degradationReason = failureMessage(failure);
        }
    }

    private static void awaitStart(CountDownLatch ready) {
        try {
            if (!ready.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Timed out starting JFR detail stream");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting JFR detail stream", exception);
        }
    }

    private static boolean hasEvent(String eventName) {
        return FlightRecorder.getFlightRecorder().getEventTypes().stream()
                .anyMatch(event -> eventName.equals(event.getName()));
    }

    /**
     * The wall-clock reading is paired with the midpoint of two nanoTime readings; with before =
     * 1,000 and after = 1,400, baseNanos is 1,200.
     */
    private void calibrateClock() {
        long before = System.nanoTime();
        baseInstant = Instant.now();
        long after = System.nanoTime();
        baseNanos = before + ((after - before) / 2L);
    }

    private void onSample(RecordedEvent event) {
        // Uses the sampledThread field when the event has one, and otherwise falls back to the
        // event's own thread.
        RecordedThread thread = event.hasField("sampledThread") ? event.getThread("sampledThread") : event.getThread();
        if (thread == null || thread.getJavaThreadId() != targetThreadId) {
            return;
        }

        long timestampNanos = toNanos(event.getStartTime());
        // The gate can drop accepted-thread samples by timestamp before they reach the sink.
        if (!eventGate.accept(timestampNanos)) {
            return;
        }
        sink.accept(new AsyncStackSample(timestampNanos, stack(event)));
    }

    private long toNanos(Instant timestamp) {
        // An event 3 ms after baseInstant maps to baseNanos + 3,000,000.
        return baseNanos + Duration.between(baseInstant, timestamp).toNanos();
    }

    private static StackTraceElement[] stack(RecordedEvent event) {
        RecordedStackTrace trace = event.getStackTrace();
        if (trace == null) {
            return new StackTraceElement[0];
        }
        List<RecordedFrame> frames = trace.getFrames();
        // Deeper traces are cut to the first 96 frames that the recording reports.
        int size = Math.min(frames.size(), MAX_STACK_DEPTH);
        StackTraceElement[] stack = new StackTraceElement[size];
        for (int index = 0; index < size; index++) {
            RecordedFrame frame = frames.get(index);
            // The file name is left null because recorded frames carry only the method, its type
            // and the line number.
            stack[index] = new StackTraceElement(
                    frame.getMethod().getType().getName(),
                    frame.getMethod().getName(),
                    null,
                    frame.getLineNumber()
            );
        }
        return stack;
    }

    private static String failureMessage(Throwable error) {
        String message = error.getMessage();
        String failure = "JFR stream failed: " + error.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message);
        // The message is cut to 256 characters; a null or blank exception message adds only the
        // class name, as in "JFR stream failed: IOException".
        return failure.length() <= MAX_FAILURE_MESSAGE_LENGTH
                ? failure
                : failure.substring(0, MAX_FAILURE_MESSAGE_LENGTH);
    }
}
