/*
 * Collects each tick's generic "Handler" task-context samples together with the handler evidence
 * found in that tick's details, then re-splits every recorded tick's count across the evidenced
 * handler snapshots when a report is built. accept takes the generic entry out of the tick, stores
 * its tick index and count in two parallel arrays, and merges evidence into one running map. build
 * uses the evidence from all ticks, so every tick is split in the same proportions. With fewer
 * than two evidence samples, build reports one generic entry instead.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HandlerDetailAccumulator {
    private static final int MIN_EVIDENCE_SAMPLES = 2;
    /**
     * Caps distinct handler snapshots; evidence for further snapshots is folded into
     * genericEvidence.
     */
    private static final int MAX_DETAIL_KEYS = 4_096;
    private static final int INITIAL_TICK_CAPACITY = 256;
    private static final String GENERIC_HANDLER = "Handler";

    private final Map<PerfWorkTracker.Snapshot, Integer> evidence = new LinkedHashMap<>();
    /**
     * Parallel arrays: index i pairs a tick index with its generic sample count, and tickSize is
     * the number of slots in use.
     */
    private long[] ticks = new long[INITIAL_TICK_CAPACITY];
    private int[] samples = new int[INITIAL_TICK_CAPACITY];
    /**
     * The first generic key seen, reused for the fallback entry and the overflow bucket.
     */
    private TickSamples.TickableKey genericKey;
    private int tickSize;
    private int genericEvidence;

    void accept(TickSamples tick, long tickIndex) {
        removeGenericHandler(tick, tickIndex);
        tick.details.handlerEvidence().forEach(this::recordEvidence);
    }

    List<PerfReportData.TickableEntry> build(SampleMetricContext context) {
        // genericKey can be set while tickSize is zero, since a zero-count entry is still removed
        // from the tick but not stored.
        if (tickSize == 0 || genericKey == null) {
            return List.of();
        }
        int totalEvidence = genericEvidence + evidenceCount();
        if (totalEvidence < MIN_EVIDENCE_SAMPLES) {
            return List.of(genericEntry(context));
        }

        List<Bucket> buckets = detailBuckets();
        Map<TickSamples.TickableKey, PerfSampleAggregator.TickableAggregate> aggregates = new LinkedHashMap<>();
        for (int index = 0; index < tickSize; index++) {
            // Bucket evidence sums to totalEvidence because the generic bucket is added only when
            // genericEvidence is positive. Example: evidence A=3, B=1 and a tick with 6 samples
            // give floors 4 and 1, both with remainder 2; the stable sort gives the leftover to A,
            // so A gets 5 and B gets 1. The buckets are reused, and each tick overwrites allocated
            // and remainder.
            allocate(samples[index], totalEvidence, buckets);
            recordAllocated(aggregates, buckets, ticks[index]);
        }
        return aggregates.entrySet().stream()
                .map(entry -> entry.getValue().toReport(entry.getKey(), context))
                .toList();
    }

    private void removeGenericHandler(TickSamples tick, long tickIndex) {
        Iterator<Map.Entry<TickSamples.TickableKey, TickSamples.TickCount>> iterator = tick.tickables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TickSamples.TickableKey, TickSamples.TickCount> entry = iterator.next();
            TickSamples.TickableKey key = entry.getKey();
            if (isGenericHandler(key)) {
                // Only the first matching entry is removed per tick; the return stops the scan.
                iterator.remove();
                genericKey = genericKey == null ? key : genericKey;
                appendTick(tickIndex, entry.getValue().count);
                return;
            }
        }
    }

    private static boolean isGenericHandler(TickSamples.TickableKey key) {
        return key.type() == TickType.HANDLER
                && GENERIC_HANDLER.equals(key.displayName())
                && key.attributionSource() == PerfReportData.AttributionSource.TASK_CONTEXT;
    }

    private void appendTick(long tick, int count) {
        // Zero or negative counts are dropped, so build never sees an empty tick slot.
        if (count <= 0) {
            return;
        }
        ensureTickCapacity();
        ticks[tickSize] = tick;
        samples[tickSize] = count;
        tickSize++;
    }

    private void ensureTickCapacity() {
        if (tickSize < ticks.length) {
            return;
        }
        // Doubles both arrays together so their indices stay aligned.
        int capacity = ticks.length << 1;
        ticks = Arrays.copyOf(ticks, capacity);
        samples = Arrays.copyOf(samples, capacity);
    }

    // Once the key limit is reached, evidence for new handlers counts towards the generic handler.
    private void recordEvidence(PerfWorkTracker.Snapshot snapshot, int count) {
        Integer previous = evidence.get(snapshot);
        if (previous != null) {
            evidence.put(snapshot, previous + count);
        } else if (evidence.size() < MAX_DETAIL_KEYS) {
            evidence.put(snapshot, count);
        } else {
            genericEvidence += count;
        }
    }

    private int evidenceCount() {
        return evidence.values().stream().mapToInt(Integer::intValue).sum();
    }

    private PerfReportData.TickableEntry genericEntry(SampleMetricContext context) {
        PerfSampleAggregator.TickableAggregate aggregate = new PerfSampleAggregator.TickableAggregate();
        for (int index = 0; index < tickSize; index++) {
            aggregate.recordSamples(samples[index], ticks[index]);
        }
        return aggregate.toReport(genericKey, context);
    }

    private List<Bucket> detailBuckets() {
        List<Bucket> result = new ArrayList<>(evidence.size() + 1);
        // Each evidenced snapshot becomes an async-stack key at medium confidence.
        evidence.forEach((snapshot, count) -> result.add(new Bucket(
                TickSamples.TickableKey.from(
                        snapshot,
                        PerfReportData.AttributionSource.ASYNC_STACK,
                        PerfReportData.Confidence.MEDIUM),
                count)));
        if (genericEvidence > 0) {
            result.add(new Bucket(genericKey, genericEvidence));
        }
        return result;
    }

    // Distributes samples proportionally to evidence; leftovers go to the largest remainders.
    private static void allocate(int samples, int evidence, List<Bucket> buckets) {
        int allocated = 0;
        for (Bucket bucket : buckets) {
            // The long product keeps samples times evidence from overflowing int.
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

    private static void recordAllocated(
            Map<TickSamples.TickableKey, PerfSampleAggregator.TickableAggregate> aggregates,
            List<Bucket> buckets,
            long tick) {
        for (Bucket bucket : buckets) {
            // Skipping zero shares avoids creating aggregates with no samples.
            if (bucket.allocated <= 0) {
                continue;
            }
            aggregates.computeIfAbsent(bucket.key, ignored ->
                            new PerfSampleAggregator.TickableAggregate())
                    .recordSamples(bucket.allocated, tick);
        }
    }

    private static final class Bucket {
        final TickSamples.TickableKey key;
        final int evidence;
        int allocated;
        long remainder;

        Bucket(TickSamples.TickableKey key, int evidence) {
            this.key = key;
            this.evidence = evidence;
        }
    }
}
