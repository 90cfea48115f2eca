/*
 * Splits a tick's generic "Unknown" task samples using the stacks sampled during it. record
 * classifies each async stack against the coarse state. Handler stacks seen in HANDLER state are
 * counted for handlerEvidence, while entity or block-entity dispatch stacks and unclassified
 * stacks seen in UNKNOWN state become evidence for the split; other states are ignored. apply then
 * moves the coarse Unknown count into detailed dispatch entries plus a low-confidence unknown
 * entry, in proportion to that evidence, and passes the unclassified stacks to the reservoir.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DetailSampleAllocator {
    /**
     * With fewer than two dispatch and unclassified stacks combined, the coarse Unknown count is
     * left as it is.
     */
    private static final int MIN_EVIDENCE_SAMPLES = 2;
    private static final String GENERIC_UNKNOWN = "Unknown";

    /**
     * Insertion order fixes bucket order, and the stable sort in allocate then gives tied
     * remainders to earlier snapshots.
     */
    private final Map<PerfWorkTracker.Snapshot, Integer> handlers = new LinkedHashMap<>();
    private final Map<PerfWorkTracker.Snapshot, Integer> dispatches = new LinkedHashMap<>();
    private final List<StackTraceElement[]> unknownStacks = new ArrayList<>();

    void record(AsyncStackSample sample, PrimaryObservationRing.CoarseState state) {
        PerfStackAttributor.Classification detail = PerfStackAttributor.classify(sample.stack());
        if (state == PrimaryObservationRing.CoarseState.HANDLER) {
            if (detail.kind() == PerfStackAttributor.Kind.HANDLER) {
                handlers.merge(detail.snapshot(), 1, Integer::sum);
            }
            return;
        }
        if (state != PrimaryObservationRing.CoarseState.UNKNOWN) {
            return;
        }
        if (detail.kind() == PerfStackAttributor.Kind.ENTITY_DISPATCH
                || detail.kind() == PerfStackAttributor.Kind.BLOCK_ENTITY_DISPATCH) {
            dispatches.merge(detail.snapshot(), 1, Integer::sum);
        } else if (detail.kind() == PerfStackAttributor.Kind.UNKNOWN) {
            unknownStacks.add(sample.stack());
        }
    }

    void apply(TickSamples tick, UnknownStackReservoir unknownReservoir) {
        splitUnknown(tick);
        // After a split this holds only the unknown bucket's share, so unclassified stacks reach
        // the reservoir only while unknown work keeps some samples.
        if (tick.unknownSamples > 0L) {
            recordUnknownEvidence(unknownReservoir, tick.tickId);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<PerfWorkTracker.Snapshot, Integer> handlerEvidence() {
        return handlers;
    }

    private void splitUnknown(TickSamples tick) {
        int evidence = evidenceCount(dispatches) + unknownStacks.size();
        if (evidence < MIN_EVIDENCE_SAMPLES) {
            return;
        }
        int coarseSamples = tick.removeGeneric(TickType.TASK, GENERIC_UNKNOWN);
        // Zero means the tick had no generic Unknown entry to redistribute.
        if (coarseSamples == 0) {
            return;
        }
        List<Bucket> buckets = buckets(dispatches);
        // Weighted by the number of unclassified stacks and placed last, which addDispatches
        // relies on.
        Bucket unknown = new Bucket(PerfWorkTracker.unknownSnapshot(), unknownStacks.size());
        buckets.add(unknown);
        allocate(coarseSamples, buckets);
        addDispatches(tick, buckets);
        tick.addDetail(unknown.snapshot, unknown.allocated, PerfReportData.AttributionSource.FALLBACK_UNKNOWN,
                PerfReportData.Confidence.LOW);
        tick.unknownSamples = unknown.allocated;
    }

    // The last bucket is the unknown one and is added separately.
    private static void addDispatches(TickSamples tick, List<Bucket> buckets) {
        for (int index = 0; index < buckets.size() - 1; index++) {
            Bucket bucket = buckets.get(index);
            tick.addDetail(bucket.snapshot, bucket.allocated, PerfReportData.AttributionSource.ASYNC_STACK,
                    PerfReportData.Confidence.MEDIUM);
        }
    }

    private void recordUnknownEvidence(UnknownStackReservoir reservoir, long tickId) {
        for (StackTraceElement[] stack : unknownStacks) {
            reservoir.record(stack, tickId);
        }
    }

    // Distributes samples proportionally to evidence; leftovers go to the largest remainders.
    private static void allocate(int samples, List<Bucket> buckets) {
        // Example: 10 samples over evidence 3, 2, 1 (sum 6) give floors 5, 3, 1 with remainders 0,
        // 2, 4; the one leftover goes to the remainder-4 bucket, so the result is 5, 3, 2. The sum
        // is never zero here because splitUnknown requires at least two evidence samples.
        int evidence = buckets.stream().mapToInt(item -> item.evidence).sum();
        int allocated = 0;
        for (Bucket bucket : buckets) {
            // The long product avoids int overflow before dividing.
            long weighted = (long) samples * bucket.evidence;
            bucket.allocated = (int) (weighted / evidence);
            bucket.remainder = weighted % evidence;
            allocated += bucket.allocated;
        }
        buckets.stream()
                .sorted((left, right) -> Long.compare(right.remainder, left.remainder))
                .limit(samples - allocated)
                .forEach(item -> item.allocated++);
    }

    private static List<Bucket> buckets(Map<PerfWorkTracker.Snapshot, Integer> evidence) {
        List<Bucket> result = new ArrayList<>(evidence.size() + 1);
        evidence.forEach((snapshot, count) -> result.add(new Bucket(snapshot, count)));
        return result;
    }

    private static int evidenceCount(Map<PerfWorkTracker.Snapshot, Integer> evidence) {
        return evidence.values().stream().mapToInt(Integer::intValue).sum();
    }

    private static final class Bucket {
        final PerfWorkTracker.Snapshot snapshot;
        final int evidence;
        int allocated;
        long remainder;

        Bucket(PerfWorkTracker.Snapshot snapshot, int evidence) {
            this.snapshot = snapshot;
            this.evidence = evidence;
        }
    }
}
