/*
 * Feeds batches of per-tick samples into an aggregator and an unknown-stack reservoir, and holds
 * the most recently published report snapshot. accept, flush and finish are synchronized; latest
 * is volatile, so readers fetch the snapshot without taking the lock. A new snapshot is built on
 * every 20th accepted tick, when a tick requests a refresh, or when a tick first carries tickable
 * or chunk entries. flush forces a build whenever anything was accepted. finish does the same, and
 * otherwise falls back to an empty report unless the initial layout is kept.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.List;

final class PerfSamplerReportSink {
    private static final int REPORT_INTERVAL_TICKS = 20;
    /**
     * Bit flags that record which entry kinds have already appeared in a published report.
     */
    private static final int TICKABLE_ENTRY_KIND = 1;
    private static final int CHUNK_ENTRY_KIND = 2;

    private final PerfSampleAggregator aggregator;
    private final UnknownStackReservoir unknownStacks;
    private final int intervalMicros;

    private volatile PerfSamplerSession.PublishedSnapshot latest;
    private long acceptedTicks;
    private int publishedEntryKinds;

    PerfSamplerReportSink(
            long reportId,
            int intervalMicros,
            PerfAttributionSnapshot initialAttribution
    ) {
        this.intervalMicros = intervalMicros;
        this.aggregator = new PerfSampleAggregator(reportId);
        this.unknownStacks = new UnknownStackReservoir(reportId ^ 0x6a09e667f3bcc909L);
        // Without an attribution snapshot, the first published report is empty; otherwise it
        // carries only the loader layout.
        PerfReportData initial = initialAttribution == null
                ? PerfReportData.empty(intervalMicros)
                : aggregator.buildLoaderLayoutOnly(initialAttribution, intervalMicros);
        this.latest = new PerfSamplerSession.PublishedSnapshot(
                initial,
                PerfWorldHotspotIndex.empty(initial.reportId(), 0L, 0L)
        );
    }

    synchronized void accept(List<TickSamples> ticks, BuildContext context) {
        for (TickSamples tick : ticks) {
            acceptTick(tick, context);
        }
    }

    synchronized void flush(List<TickSamples> ticks, BuildContext context) {
        accept(ticks, context);
        // With no accepted ticks, the earlier snapshot, possibly the initial layout, stays in
        // place.
        if (acceptedTicks > 0L) {
            latest = build(context);
        }
    }

    synchronized void finish(List<TickSamples> ticks, BuildContext context, boolean retainInitialLayout) {
        accept(ticks, context);
        if (acceptedTicks > 0L) {
            latest = build(context);
        } else if (!retainInitialLayout) {
            PerfReportData empty = PerfReportData.empty(intervalMicros);
            latest = new PerfSamplerSession.PublishedSnapshot(
                    empty,
                    PerfWorldHotspotIndex.empty(0L, 0L, 0L)
            );
        }
    }

    PerfSamplerSession.PublishedSnapshot latest() {
        return latest;
    }

    synchronized UnknownStackSnapshot unknownStackSnapshot(long reportId, long completedTickId, boolean stopped) {
        return unknownStacks.snapshot(new UnknownStackReservoir.SnapshotParameters(
                reportId,
                completedTickId,
                intervalMicros,
                completedTickId,
                0L,
                stopped
        ));
    }

    private void acceptTick(TickSamples tick, BuildContext context) {
        // Details are applied to the reservoir before the tick is completed there, and both happen
        // before the aggregator sees the tick.
        tick.applyDetails(unknownStacks);
        unknownStacks.completeTick(tick.tickId, tick.unknownSamples);
        aggregator.accept(tick);
        acceptedTicks++;
        int kinds = entryKinds(tick);
        // With tickables already published (1) and a tick carrying both kinds (3), 3 & ~1 = 2, so
        // this counts as a first kind.
        boolean firstKind = (kinds & ~publishedEntryKinds) != 0;
        if (shouldPublishReport(acceptedTicks, tick.refreshReport, firstKind)) {
            latest = build(context);
        }
        // Updated only after the publish decision, so the tick that introduces a kind still
        // triggers a build.
        publishedEntryKinds |= kinds;
    }

    private PerfSamplerSession.PublishedSnapshot build(BuildContext context) {
        PerfSampleAggregator.BuildSnapshot build = aggregator.buildSnapshot(
                context.elapsedNanos,
                context.sampleAttempts,
                intervalMicros
        );
        return new PerfSamplerSession.PublishedSnapshot(
                build.report().withSampling(context.metadata),
                build.hotspots()
        );
    }

    static boolean shouldPublishReport(long acceptedTicks, boolean refreshRequested, boolean firstEntryKind) {
        // With 40 accepted ticks and no other trigger this publishes, since 40 % 20 == 0; with 41
        // it does not.
        return acceptedTicks % REPORT_INTERVAL_TICKS == 0L || refreshRequested || firstEntryKind;
    }

    private static int entryKinds(TickSamples tick) {
        int kinds = tick.tickables.isEmpty() ? 0 : TICKABLE_ENTRY_KIND;
        return tick.chunks.isEmpty() ? kinds : kinds | CHUNK_ENTRY_KIND;
    }

    record BuildContext(long elapsedNanos, long sampleAttempts, PerfReportData.SamplingMetadata metadata) {
    }
}
