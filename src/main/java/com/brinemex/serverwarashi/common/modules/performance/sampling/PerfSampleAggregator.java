/*
 * Folds per-tick sample data into running per-tickable and per-chunk statistics, and turns them
 * into report snapshots on request. accept is called once per tick: it advances the tick counter
 * and total tick time, passes handler details on, records each tickable and chunk into a
 * size-capped map, and then feeds the owner aggregator. buildSnapshot reads all of that state to
 * build a PerfReportData and a PerfWorldHotspotIndex, trimming the chunk and tickable lists per
 * metric. When a map is full, new keys are mostly dropped and remembered only by hash so they can
 * be counted as omitted.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.ChunkEntry;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.TickableEntry;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickSamples.ChunkKey;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickSamples.TickCount;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickSamples.TickableKey;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

final class PerfSampleAggregator {

    /**
     * Passed to PerfReportLimits.topMetricUnion as the per-metric limit for chunk entries.
     */
    private static final int CHUNK_VIEW_LIMIT_PER_METRIC = 256;
    /**
     * Per-metric limit given to topMetricUnion for the merged object and handler tickable entries.
     */
    private static final int TICKABLE_VIEW_LIMIT_PER_METRIC = 256;
    /**
     * Maximum number of distinct keys held in each of the tickables and chunks maps; at this size,
     * new keys go through the drop and replacement path.
     */
    private static final int TRACKED_KEY_LIMIT = 16_384;
    /**
     * Cap on each dropped-hash set; past it, further drops are not counted, so the omitted totals
     * then undercount.
     */
    private static final int DROPPED_HASH_LIMIT = 65_536;
    /**
     * At capacity, one new key in this many evicts the lightest tracked key instead of being
     * dropped.
     */
    private static final int REPLACEMENT_INTERVAL = 1024;

    private final long reportId;
    private final PerfOwnerAggregator ownerAggregator = new PerfOwnerAggregator();
    private final HandlerDetailAccumulator handlerDetails = new HandlerDetailAccumulator();
    private final Map<TickableKey, TickableAggregate> tickables = new HashMap<>();
    private final Map<ChunkKey, SampleStatistics> chunks = new HashMap<>();
    private final IntOpenHashSet droppedTickableHashes = new IntOpenHashSet();
    private final IntOpenHashSet droppedChunkHashes = new IntOpenHashSet();
    /**
     * Countdowns for each map, decremented on every drop at capacity and reset after each
     * replacement.
     */
    private int tickableDropsUntilReplacement = REPLACEMENT_INTERVAL;
    private int chunkDropsUntilReplacement = REPLACEMENT_INTERVAL;

    /**
     * Counts every accepted tick, including those without samples, and doubles as the tick stamp
     * passed to record calls.
     */
    private long tickCount;
    private long totalTickNanos;
    /**
     * Incremented once per snapshot, so the first hotspot index gets revision 0.
     */
    private long hotspotRevision;

    PerfSampleAggregator(long reportId) {
        this.reportId = reportId;
    }

    /**
     * Report holding only the loader sources from the attribution, with zeroed timing and empty
     * chunk, tickable and owner lists, for use before any ticks are aggregated.
     */
    PerfReportData buildLoaderLayoutOnly(PerfAttributionSnapshot attribution, int requestedIntervalMicros) {
        var loaders = PerfOwnerAggregator.loaderSources(attribution);
        return new PerfReportData(
                reportId,
                0.0D,
                0L,
                System.currentTimeMillis(),
                0L,
                0L,
                requestedIntervalMicros,
                0,
                0,
                0,
                loaders.omittedSources(),
                List.of(),
                List.of(),
                List.of(),
                loaders.sources());
    }

    /**
     * The counter is raised before recording, so the first tick is stamped 1; TickableAggregate
     * relies on this because it treats 0 as not started. Ticks with no samples still add to the
     * count and duration, so averages include idle ticks.
     */
    void accept(TickSamples tick) {
        tickCount++;
        totalTickNanos += tick.durationNanos;
        if (tick.totalSamples == 0) {
            ownerAggregator.updateMetadata(tick.attribution);
            return;
        }
        // Takes the tick's generic Handler entry out before the tickables are recorded.
        handlerDetails.accept(tick, tickCount);
        recordTickables(tick);
        recordChunks(tick);
        // Runs after the chunk and tickable recording, with the same tick stamp.
        ownerAggregator.accept(tick, tickCount);
    }

    BuildSnapshot buildSnapshot(long elapsedNanos, long totalSamples, int requestedIntervalMicros) {
        double nanosPerSample = SampleDensity.nanosPerAttempt(elapsedNanos, totalSamples, requestedIntervalMicros);
        var metricContext = new SampleMetricContext(tickCount, nanosPerSample);
        var objectBuild = PerfObjectSnapshotBuilder.build(tickables, metricContext);
        // Chunk entries take their object counts from the object build, so that must run first.
        var chunkEntries = PerfReportLimits.topMetricUnion(
                this.chunkEntries(objectBuild.chunkCounts(), nanosPerSample),
                CHUNK_VIEW_LIMIT_PER_METRIC,
                PerfReportData.ChunkEntry::metric);
        var objectsLimited = objectBuild.tickables();
        // Handler details are added to the object entries before limiting, so both compete under
        // the same per-metric limit.
        var entries = new ArrayList<>(objectsLimited.entries());
        entries.addAll(handlerDetails.build(metricContext));
        var tickableEntries = PerfReportLimits.topMetricUnion(
                entries,
                TICKABLE_VIEW_LIMIT_PER_METRIC,
                PerfReportData.TickableEntry::metric);
        var ownerDocument = ownerAggregator.build(tickCount, nanosPerSample);
        // Mean tick time in milliseconds, e.g. 150,000,000 ns over 3 ticks gives 50.0; returns 0
        // when no ticks were accepted, which avoids dividing by zero.
        var avgServerMspt = tickCount == 0L ? 0.0D : totalTickNanos / 1_000_000.0D / tickCount;
        var report = new PerfReportData(
                reportId,
                avgServerMspt,
                elapsedNanos / 1_000_000L,
                System.currentTimeMillis(),
                tickCount,
                totalSamples,
                requestedIntervalMicros,
                omitted(chunkEntries.omitted(), droppedChunkHashes),
                omitted((long)objectsLimited.omitted() + tickableEntries.omitted(), droppedTickableHashes),
                ownerDocument.omitted(),
                ownerDocument.omittedLoaderSources(),
                chunkEntries.entries(),
                tickableEntries.entries(),
                ownerDocument.entries(),
                ownerDocument.loaderSources());
        var hotspots = new PerfWorldHotspotIndex(
                reportId, hotspotRevision++, tickCount, Math.round(nanosPerSample), objectBuild.hotspots());
        return new BuildSnapshot(report, hotspots);
    }

    record BuildSnapshot(PerfReportData report, PerfWorldHotspotIndex hotspots) {
    }

    private void recordTickables(TickSamples tick) {
        for (var entry : tick.tickables.entrySet()) {
            TickCount count = entry.getValue();
            TickableAggregate aggregate = tickableAggregate(entry.getKey());
            if (aggregate != null) {
                aggregate.record(count, tickCount);
            }
        }
    }

    private void recordChunks(TickSamples tick) {
        for (var entry : tick.chunks.entrySet()) {
            int count = entry.getValue();
            SampleStatistics aggregate = chunkStatistics(entry.getKey());
            if (aggregate != null) {
                aggregate.record(count, tickCount);
            }
        }
    }

    /**
     * Existing keys are always returned, even at capacity. For example, with 16,384 keys tracked,
     * a new key is recorded as dropped and the countdown falls from 1024 to 1023, so null is
     * returned. The 1024th such key brings it to 0; the countdown then resets, the lightest key is
     * evicted and also recorded as dropped, and the new key is added. A null return makes the
     * caller skip that tick's samples for the key.
     */
    private TickableAggregate tickableAggregate(TickableKey key) {
        var existing = tickables.get(key);
        if (existing == null && tickables.size() >= TRACKED_KEY_LIMIT) {
            recordDropped(droppedTickableHashes, key);
            // At capacity, only every REPLACEMENT_INTERVAL-th new key replaces the lightest tracked one.
            if (--tickableDropsUntilReplacement > 0) {
                return null;
            }
            tickableDropsUntilReplacement = REPLACEMENT_INTERVAL;
            TickableKey evicted = evictLightest(tickables, TickableAggregate::totalWeight);
            recordDropped(droppedTickableHashes, evicted);
            return addTickable(key);
        }
        return existing != null ? existing : addTickable(key);
    }

    private TickableAggregate addTickable(TickableKey key) {
        var aggregate = new TickableAggregate();
        tickables.put(key, aggregate);
        return aggregate;
    }

    /**
     * Uses the same capacity, countdown and eviction rules as tickableAggregate, applied to the
     * chunk map and its own counters.
     */
    private SampleStatistics chunkStatistics(ChunkKey key) {
        var existing = chunks.get(key);
        if (existing == null && chunks.size() >= TRACKED_KEY_LIMIT) {
            recordDropped(droppedChunkHashes, key);
            if (--chunkDropsUntilReplacement > 0) {
                return null;
            }
            chunkDropsUntilReplacement = REPLACEMENT_INTERVAL;
            recordDropped(droppedChunkHashes, evictLightest(chunks, SampleStatistics::totalWeight));
            return addStatistics(chunks, key);
        }
        return existing != null ? existing : addStatistics(chunks, key);
    }

    private static <K> SampleStatistics addStatistics(Map<K, SampleStatistics> map, K key) {
        var statistics = new SampleStatistics();
        map.put(key, statistics);
        return statistics;
    }

    /**
     * Linear scan over the whole map. On a tie, the first entry in iteration order wins. NaN
     * weights are never chosen, because the comparison is false. An empty map returns null and
     * removes nothing.
     */
    private static <K, V> K evictLightest(Map<K, V> map, ToDoubleFunction<V> weight) {
        K lightest = null;
        double lightestWeight = Double.POSITIVE_INFINITY;
        for (var entry : map.entrySet()) {
            double candidate = weight.applyAsDouble(entry.getValue());
            if (candidate < lightestWeight) {
                lightest = entry.getKey();
                lightestWeight = candidate;
            }
        }
        if (lightest != null) {
            map.remove(lightest);
        }
        return lightest;
    }

    /**
     * Ignores null, which evictLightest returns for an empty map. Only hash codes are kept, so
     * memory stays bounded by the set cap.
     */
    private static void recordDropped(IntOpenHashSet hashes, Object key) {
        if (key != null && hashes.size() < DROPPED_HASH_LIMIT) {
            hashes.add(key.hashCode());
        }
    }

    private static int omitted(long declaredOmitted, IntOpenHashSet droppedHashes) {
        // The sum is formed as a long and then clamped, so a large total cannot wrap to a negative
        // int.
        return (int)Math.min(Integer.MAX_VALUE, declaredOmitted + droppedHashes.size());
    }

    /**
     * Builds one entry per tracked chunk. Chunks with no object counts use EMPTY, so their entity
     * and block entity counts come from that default.
     */
    private List<ChunkEntry> chunkEntries(
            Map<ChunkKey, PerfObjectSnapshotBuilder.ObjectCounts> objectCounts, double nanosPerSample) {
        var result = new ArrayList<ChunkEntry>(chunks.size());
        chunks.forEach((key, stats) -> {
            // Decodes the packed long position back into chunk x and z.
            var pos = new ChunkPos(key.position());
            var counts = objectCounts.getOrDefault(key, PerfObjectSnapshotBuilder.ObjectCounts.EMPTY);
            result.add(new ChunkEntry(
                    key.dimension(),
                    pos.x,
                    pos.z,
                    counts.count(TickType.ENTITY),
                    counts.count(TickType.BLOCK_ENTITY),
                    counts.top(TickType.ENTITY),
                    counts.top(TickType.BLOCK_ENTITY),
                    stats.metric(tickCount, nanosPerSample)));
        });
        return result;
    }

    /**
     * One tickable's samples. The measurement runs from the first tick it was seen in, which is
     * what an entity's or block entity's MSPT is averaged over.
     */
    static final class TickableAggregate {
        final SampleStatistics stats = new SampleStatistics();
        boolean positioned;
        boolean chunkPosition;
        int x;
        int y;
        int z;
        long measurementStartTick;
        long lastSeenTick;

        /**
         * Position fields are overwritten on every record, so the report shows the last position
         * seen.
         */
        void record(TickCount count, long tickCount) {
            positioned = count.positioned;
            chunkPosition = count.chunkPosition;
            x = count.x;
            y = count.y;
            z = count.z;
            recordSamples(count.count, tickCount);
        }

        /**
         * A zero start tick means unset. This works only because accepted ticks are stamped from
         * 1.
         */
        void recordSamples(int samples, long tick) {
            if (measurementStartTick == 0L) {
                measurementStartTick = tick;
            }
            lastSeenTick = tick;
            stats.record(samples, tick);
        }

        /**
         * Ticks from the first one seen to tickCount, both inclusive.
         */
        long measurementTicks(long tickCount) {
            // For example, a tickable first seen at tick 5, with tickCount 10, gives 10 - 5 + 1 =
            // 6 ticks.
            return tickCount - measurementStartTick + 1L;
        }

        double totalWeight() {
            return stats.totalWeight();
        }

        /**
         * Entities and block entities are averaged over the ticks since they first appeared; every
         * other type uses the full tick count. For example, an entity first seen at tick 91, with
         * current tick 100, divides by 10 rather than 100.
         */
        PerfReportData.Metric metric(TickableKey key, SampleMetricContext context) {
            boolean object = key.type() == TickType.ENTITY || key.type() == TickType.BLOCK_ENTITY;
            long ticks = object ? measurementTicks(context.currentTick()) : context.currentTick();
            return stats.metric(ticks, context.nanosPerSample());
        }

        TickableEntry toReport(TickableKey key, SampleMetricContext context) {
            return toReport(key, metric(key, context));
        }

        /**
         * A generic unit reports its display name ("Unknown", "Handler") in place of a class.
         */
        TickableEntry toReport(TickableKey key, PerfReportData.Metric metric) {
            return new TickableEntry(
                    key.type(),
                    key.dimension(),
                    key.displayName() != null ? key.displayName() : className(key.workClass()),
                    nullableId(key.detailId()),
                    key.detailKind(),
                    key.entityId(),
                    positioned,
                    x,
                    y,
                    z,
                    chunkPosition,
                    key.eventLoop(),
                    metric);
        }

        /**
         * Only positioned entities and block entities map to a chunk. The arithmetic shift floors
         * block coordinates, so x = 33 gives chunk 2 and x = -1 gives chunk -1.
         */
        ChunkKey chunkKey(TickableKey key) {
            if (!positioned || key.type() != TickType.ENTITY && key.type() != TickType.BLOCK_ENTITY) {
                return null;
            }
            return new ChunkKey(key.dimension(), ChunkPos.asLong(x >> 4, z >> 4));
        }

        /**
         * Falls back to the binary name when the simple name is empty, as it is for anonymous
         * classes. The part after the last dot is kept and cut at the first slash. For example,
         * a.b.Outer$1 becomes Outer$1.
         */
        static String className(Class<?> type) {
            String simple = type.getSimpleName();
            if (!simple.isEmpty()) {
                return simple;
            }
            String name = type.getName();
            int packageEnd = name.lastIndexOf('.');
            int hiddenSuffix = name.indexOf('/');
            int end = hiddenSuffix < 0 ? name.length() : hiddenSuffix;
            return name.substring(packageEnd + 1, end);
        }

        /**
         * A missing id is reported as an empty string rather than null.
         */
        static String nullableId(ResourceLocation id) {
            return id == null ? "" : id.toString();
        }
    }
}
