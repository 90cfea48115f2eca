package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * One profiling run over the server thread. A primary sampler thread looks at the thread's work
 * unit every interval and counts it into the open tick; JFR stack samples of the same thread are
 * matched to their tick by timestamp and split the tick's generic samples across entities, block
 * entities and handlers. A tick goes to the report once its stack samples have settled.
 */
public final class PerfSamplerSession {
    private final int intervalMicros;
    private final long durationNanos;
    private final PerfSamplerReportSink sink;
    private final AnalysisClock clock = new AnalysisClock(System::nanoTime);
    private final PrimaryObservationRing observations = new PrimaryObservationRing();
    /**
     * Guards ticks, openTick and sampleAttempts; observations are written under it too.
     */
    private final Object tickLock = new Object();
    private final List<TickSamples> ticks = new ArrayList<>();
    private TickSamples openTick;
    private long sampleAttempts;
    private long nextTickId = 1L;
    private Thread target;
    private AsyncSampleIngress ingress;
    private Thread primarySampler;
    private volatile boolean stopped;

    private PerfSamplerSession(long reportId, int intervalMicros, Options options) {
        this.intervalMicros = intervalMicros;
        this.durationNanos = options.durationNanos();
        this.sink = new PerfSamplerReportSink(reportId, intervalMicros, options.attribution());
    }

    public static PerfSamplerSession create(long reportId, int intervalMicros, Options options) {
        return new PerfSamplerSession(reportId, intervalMicros, options);
    }

    /**
     * Called on the thread to profile.
     */
    public void start() {
        target = Thread.currentThread();
        ingress = new AsyncSampleIngress(new JfrAsyncStackSampler(), this::acceptStack, this::acceptSettledTicks);
        ingress.start(target, intervalMicros);
        // The clock starts with the primary sampler, so the running time and the attempts cover the
        // same span.
        clock.start();
        primarySampler = new Thread(this::runPrimarySampler, "ServerWarashi-PerfSampler");
        primarySampler.setDaemon(true);
        primarySampler.start();
    }

    /**
     * Stops stack sampling and publishes every closed tick, so a paused session shows all it has.
     */
    public boolean pause() {
        if (!clock.pause()) {
            return false;
        }
        ingress.pause();
        synchronized (sink) {
            sink.flush(takeTicks(true), buildContext());
        }
        return true;
    }

    public boolean resume() {
        if (!clock.resume()) {
            return false;
        }
        ingress.resume(target, intervalMicros);
        return true;
    }

    public boolean hasReachedDuration() {
        return clock.elapsedNanos() >= durationNanos;
    }

    public void beginTick(PerfAttributionSnapshot attribution) {
        synchronized (tickLock) {
            openTick = new TickSamples(nextTickId++, System.nanoTime(), attribution);
            ticks.add(openTick);
        }
    }

    public void endTick(long tickDurationNanos) {
        synchronized (tickLock) {
            if (openTick != null) {
                openTick.durationNanos = tickDurationNanos;
                openTick.endNanos = System.nanoTime();
                openTick = null;
            }
        }
    }

    /**
     * Called at a tick start, right after beginTick: the open tick takes the new attribution, and
     * a changed loader layout makes the report republish when that tick is accepted.
     */
    public void updateAttribution(PerfAttributionSnapshot next, boolean loaderLayoutChanged) {
        synchronized (tickLock) {
            if (openTick != null) {
                openTick.attribution = next;
                openTick.refreshReport |= loaderLayoutChanged;
            }
        }
    }

    public PerfReportData latestReport() {
        return sink.latest().report();
    }

    public PerfWorldHotspotIndex latestHotspots() {
        return sink.latest().hotspots();
    }

    public PerfReportData stop() {
        return stop(false);
    }

    /**
     * Ends sampling and builds the final report from every closed tick; a tick still open is
     * partial and left out. Never null: reportId 0 means an empty report.
     */
    public PerfReportData stop(boolean retainInitialLayout) {
        stopped = true;
        clock.stop();
        if (primarySampler != null) {
            LockSupport.unpark(primarySampler);
            joinPrimarySampler();
        }
        if (ingress != null) {
            ingress.stop();
        }
        synchronized (sink) {
            sink.finish(takeTicks(true), buildContext(), retainInitialLayout);
        }
        return sink.latest().report();
    }

    private void runPrimarySampler() {
        long intervalNanos = intervalMicros * 1_000L;
        while (!stopped) {
            LockSupport.parkNanos(intervalNanos);
            if (!stopped && clock.state() == AnalysisClock.State.RUNNING) {
                samplePrimary();
            }
        }
    }

    private void samplePrimary() {
        PerfWorkTracker.Snapshot unit = PerfWorkTracker.current();
        long now = System.nanoTime();
        synchronized (tickLock) {
            sampleAttempts++;
            TickSamples tick = openTick;
            observations.record(now, tick == null
                    ? PrimaryObservationRing.CoarseState.IDLE
                    : PrimaryObservationRing.CoarseState.of(unit));
            if (tick != null) {
                tick.addPrimary(unit);
            }
        }
    }

    /**
     * Ingress worker: a stack sample joins the tick whose time span holds it, classified against
     * the state the primary sampler saw then. Samples of ticks already reported are dropped.
     */
    private void acceptStack(AsyncStackSample sample) {
        long timestamp = sample.timestampNanos();
        TickSamples tick = null;
        long from = 0L;
        long to = 0L;
        synchronized (tickLock) {
            for (TickSamples candidate : ticks) {
                if (candidate.startNanos <= timestamp && timestamp < candidate.endNanos) {
                    tick = candidate;
                    from = candidate.startNanos;
                    to = candidate.endNanos;
                    break;
                }
            }
        }
        if (tick != null) {
            tick.details.record(sample, observations.stateAt(timestamp, from, to));
        }
    }

    /**
     * Ingress worker, every cycle: hands on the ticks that closed at least the backend's settling
     * time ago, so their stack samples have arrived.
     */
    private void acceptSettledTicks() {
        synchronized (sink) {
            List<TickSamples> settled = takeTicks(false);
            if (!settled.isEmpty()) {
                sink.accept(settled, buildContext());
            }
        }
    }

    /**
     * Removes closed ticks from the front: all of them, or only those that have settled.
     */
    private List<TickSamples> takeTicks(boolean all) {
        long settledBefore = all ? Long.MAX_VALUE : System.nanoTime() - ingress.settlingNanos();
        List<TickSamples> taken = new ArrayList<>();
        synchronized (tickLock) {
            while (!ticks.isEmpty() && ticks.get(0).closed() && ticks.get(0).endNanos <= settledBefore) {
                taken.add(ticks.remove(0));
            }
        }
        return taken;
    }

    private PerfSamplerReportSink.BuildContext buildContext() {
        long attempts;
        synchronized (tickLock) {
            attempts = sampleAttempts;
        }
        PerfReportData.SamplingMetadata metadata = ingress == null
                ? PerfReportData.SamplingMetadata.NONE
                : new PerfReportData.SamplingMetadata(ingress.backendName(), ingress.degradationReason(), ingress.droppedSamples());
        return new PerfSamplerReportSink.BuildContext(clock.elapsedNanos(), attempts, metadata);
    }

    private void joinPrimarySampler() {
        try {
            primarySampler.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public record Options(PerfAttributionSnapshot attribution, long durationNanos) {
    }

    public record PublishedSnapshot(PerfReportData report, PerfWorldHotspotIndex hotspots) {
    }
}
