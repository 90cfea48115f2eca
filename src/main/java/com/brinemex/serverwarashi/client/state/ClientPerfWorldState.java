package com.brinemex.serverwarashi.client.state;

import com.brinemex.serverwarashi.common.modules.performance.report.ObjectPerformanceScale;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.network.PerfWorldHotspotPayload;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client mirror of the server's world hotspot stream (PerfWorldHotspotPayload): a full snapshot
 * replaces what is held, a delta applies on top of exactly the revision held.
 */
public final class ClientPerfWorldState {
    private static final Map<PerfWorldHotspotIndex.Key, PerfWorldHotspotPayload.Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * -1 until a full snapshot arrives, so no delta applies before one.
     */
    private static long streamEpoch = -1L;
    private static long revision;
    private static long tickCount;
    private static long nanosPerSample;
    private static String dimension;
    private static long clientRevision;
    private static Snapshot state = new Snapshot(0L, 0L, null, List.of());

    /**
     * Hottest first, as the server ranks them inside its draw radius: effective samples, then raw
     * samples, then the key, so the marker limit keeps the hottest.
     */
    private static final Comparator<PerfWorldHotspotPayload.Entry> PRIORITY = Comparator
            .<PerfWorldHotspotPayload.Entry>comparingDouble(entry -> -ObjectPerformanceScale.effectiveSamples(
                    entry.samples(), entry.maxSamplesQ8(), tickCount))
            .thenComparingLong(entry -> -entry.samples())
            .thenComparingInt(entry -> entry.key().kind().ordinal())
            .thenComparingInt(entry -> entry.key().entityId())
            .thenComparingLong(entry -> entry.key().blockPosition());

    private ClientPerfWorldState() {
    }

    /**
     * Returns whether the payload was applied. A delta from another stream epoch, or one whose base
     * is not the revision held (out of order, or after a dropped one), is dropped; the server's
     * next full snapshot brings the client back in step.
     */
    public static boolean apply(PerfWorldHotspotPayload payload) {
        if (payload.full()) {
            ENTRIES.clear();
        } else if (payload.streamEpoch() != streamEpoch || payload.baseRevision() != revision) {
            return false;
        }
        payload.removals().forEach(ENTRIES::remove);
        payload.upserts().forEach(entry -> ENTRIES.put(entry.key(), entry));
        streamEpoch = payload.streamEpoch();
        revision = payload.revision();
        tickCount = payload.tickCount();
        nanosPerSample = payload.nanosPerSample();
        dimension = payload.dimension().toString();
        // Metrics are rebuilt for every entry, because each measures up to the payload's tick.
        List<Hotspot> hotspots = ENTRIES.values().stream().sorted(PRIORITY).map(ClientPerfWorldState::hotspot).toList();
        state = new Snapshot(tickCount, ++clientRevision, dimension, hotspots);
        return true;
    }

    public static Snapshot snapshot() {
        return state;
    }

    public static void clear() {
        ENTRIES.clear();
        streamEpoch = -1L;
        revision = 0L;
        tickCount = 0L;
        nanosPerSample = 0L;
        dimension = null;
        state = new Snapshot(0L, ++clientRevision, null, List.of());
    }

    /**
     * Measured from the entry's start tick to the payload's tick, both inclusive, at least 1.
     */
    private static Hotspot hotspot(PerfWorldHotspotPayload.Entry entry) {
        long measurementTicks = Math.max(1L, tickCount - entry.measurementStartTick() + 1L);
        PerfReportData.Metric metric = new PerfWorldHotspotIndex.Cost(entry.samples(), entry.maxSamplesQ8())
                .metric(measurementTicks, nanosPerSample);
        return new Hotspot(entry.key(), entry.detailKind(), entry.registryId(), metric, measurementTicks);
    }

    /**
     * A tick count of 0 means no data. clientRevision changes with every applied payload.
     */
    public record Snapshot(long tickCount, long clientRevision, String dimension, List<Hotspot> hotspots) {
    }

    public record Hotspot(PerfWorldHotspotIndex.Key key,
                          TickDetailKind detailKind,
                          int registryId,
                          PerfReportData.Metric metric,
                          long measurementTicks) {
    }
}
