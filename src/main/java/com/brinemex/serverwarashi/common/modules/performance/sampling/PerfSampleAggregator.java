package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.ChunkEntry;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.ObjectCount;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.TickableEntry;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickSamples.ChunkKey;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickSamples.TickCount;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickSamples.TickableKey;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SplittableRandom;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

/**
 * Folds per-tick samples into bounded maps keyed by tickable and by chunk. Each map holds at most
 * TRACKED_KEY_LIMIT keys; keys turned away or evicted are counted as omitted through their hash
 * codes.
 */
final class PerfSampleAggregator {

    private static final int CHUNK_VIEW_LIMIT_PER_METRIC = 256;
    private static final int TICKABLE_VIEW_LIMIT_PER_METRIC = 256;
    private static final int MAX_COORDINATES_PER_GROUP = 16;
    private static final int TRACKED_KEY_LIMIT = 16_384;
    private static final int DROPPED_HASH_LIMIT = 65_536;
    private static final int REPLACEMENT_INTERVAL = 1024;

    private final long reportId;
    private final SplittableRandom random;
    private final PerfOwnerAggregator ownerAggregator = new PerfOwnerAggregator();
    private final Map<TickableKey, TickableAggregate> tickables = new HashMap<>();
    private final Map<CoordinateGroup, CoordinateReservoir> coordinateGroups = new HashMap<>();
    private final Map<ChunkKey, SampleStatistics> chunks = new HashMap<>();
    private final IntOpenHashSet droppedTickableHashes = new IntOpenHashSet();
    private final IntOpenHashSet droppedChunkHashes = new IntOpenHashSet();
    private int tickableDropsUntilReplacement = REPLACEMENT_INTERVAL;
    private int chunkDropsUntilReplacement = REPLACEMENT_INTERVAL;

    private long tickCount;
    private long totalTickNanos;

    PerfSampleAggregator(long reportId) {
        this.reportId = reportId;
        // Seeded with the report id, so the same report id and the same sequence of keys give the
        // same reservoir picks.
        random = new SplittableRandom(reportId);
    }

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

    void accept(TickSamples tick) {
        tickCount++;
        totalTickNanos += tick.durationNanos;
        // Ticks with no samples still count toward tickCount and total duration, so averages
        // include idle ticks; they only refresh owner metadata.
        if (tick.totalSamples == 0) {
            ownerAggregator.updateMetadata(tick.attribution);
            return;
        }
        recordTickables(tick);
        recordChunks(tick);
        ownerAggregator.accept(tick, tickCount);
    }

    PerfReportData build(long elapsedNanos, long totalSamples, int requestedIntervalMicros) {
        double nanosPerSample = SampleDensity.nanosPerAttempt(elapsedNanos, totalSamples, requestedIntervalMicros);
        var objectBuild = this.buildObjects(nanosPerSample);
        // Chunk entries take their object counts from buildObjects, so that must run first.
        var chunkEntries = PerfReportLimits.topMetricUnion(
                this.chunkEntries(objectBuild.chunkCounts(), nanosPerSample),
                CHUNK_VIEW_LIMIT_PER_METRIC,
                PerfReportData.ChunkEntry::metric);
        var objectsLimited = objectBuild.tickables();
        var tickableEntries = PerfReportLimits.topMetricUnion(
                objectsLimited.entries(),
                TICKABLE_VIEW_LIMIT_PER_METRIC,
                PerfReportData.TickableEntry::metric);
        var ownerDocument = ownerAggregator.build(tickCount, nanosPerSample);
        // Mean tick time in milliseconds, e.g. 3 ticks totalling 150,000,000 ns give 50.0; zero
        // ticks give 0 rather than dividing by zero.
        var avgServerMspt = tickCount == 0L ? 0.0D : totalTickNanos / 1_000_000.0D / tickCount;
        return new PerfReportData(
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

    private TickableAggregate tickableAggregate(TickableKey key) {
        var existing = tickables.get(key);
        if (existing == null && tickables.size() >= TRACKED_KEY_LIMIT) {
            // Every new key seen at capacity is recorded as dropped, even the one that goes on to
            // replace an evicted key.
            recordDropped(droppedTickableHashes, key);
            // At capacity, only every REPLACEMENT_INTERVAL-th new key replaces the lightest tracked one.
            if (--tickableDropsUntilReplacement > 0) {
                return null;
            }
            tickableDropsUntilReplacement = REPLACEMENT_INTERVAL;
            TickableKey evicted = evictLightest(tickables, TickableAggregate::totalWeight);
            // The evicted key has to leave its coordinate reservoir too, or isRepresentative would
            // look up a key that is no longer tracked.
            forgetCoordinate(evicted);
            recordDropped(droppedTickableHashes, evicted);
            return addTickable(key);
        }
        return existing != null ? existing : addTickable(key);
    }

    private TickableAggregate addTickable(TickableKey key) {
        var aggregate = new TickableAggregate();
        tickables.put(key, aggregate);
        if (isObject(key.type())) {
            coordinateGroups
                    .computeIfAbsent(CoordinateGroup.from(key), ignored -> new CoordinateReservoir())
                    .offer(key, random);
        }
        return aggregate;
    }

    private void forgetCoordinate(TickableKey key) {
        if (key == null || !isObject(key.type())) {
            return;
        }
        var group = CoordinateGroup.from(key);
        CoordinateReservoir reservoir = coordinateGroups.get(group);
        if (reservoir != null && reservoir.remove(key)) {
            // The refill takes the first untracked member of the same group in HashMap order, not
            // a random one, and scans every tracked key to find it.
            refillCoordinate(group, reservoir);
            if (reservoir.isEmpty()) {
                // With no replacement left, the group is dropped so an empty reservoir does not
                // stay in the map.
                coordinateGroups.remove(group);
            }
        }
    }

    private void refillCoordinate(CoordinateGroup group, CoordinateReservoir reservoir) {
        for (TickableKey candidate : tickables.keySet()) {
            if (group.equals(CoordinateGroup.from(candidate)) && !reservoir.contains(candidate)) {
                reservoir.offer(candidate, random);
                break;
            }
        }
    }

    private SampleStatistics chunkStatistics(ChunkKey key) {
        var existing = chunks.get(key);
        if (existing == null && chunks.size() >= TRACKED_KEY_LIMIT) {
            recordDropped(droppedChunkHashes, key);
            if (--chunkDropsUntilReplacement > 0) {
                return null;
            }
            chunkDropsUntilReplacement = REPLACEMENT_INTERVAL;
            // Chunk keys have no coordinate reservoir, so eviction only needs to record the
            // dropped hash.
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
     * A linear scan that returns null on an empty map; on equal weights the entry met first in
     * iteration order is removed.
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

    private static void recordDropped(IntOpenHashSet hashes, Object key) {
        // Distinct hash codes are stored, so a key dropped repeatedly counts once, colliding keys
        // count once, and counting stops at DROPPED_HASH_LIMIT.
        if (key != null && hashes.size() < DROPPED_HASH_LIMIT) {
            hashes.add(key.hashCode());
        }
    }

    private static int omitted(long declaredOmitted, IntOpenHashSet droppedHashes) {
        // The sum is taken in long and clamped, so a large total never wraps negative.
        return (int)Math.min(Integer.MAX_VALUE, declaredOmitted + droppedHashes.size());
    }

    private List<ChunkEntry> chunkEntries(Map<ChunkKey, ObjectCounts> objectCounts, double nanosPerSample) {
        var result = new ArrayList<ChunkEntry>(chunks.size());
        chunks.forEach((key, stats) -> {
            var pos = new ChunkPos(key.position());
            var counts = objectCounts.getOrDefault(key, ObjectCounts.EMPTY);
            result.add(new ChunkEntry(
                    key.dimension(),
                    pos.x,
                    pos.z,
                    counts.entities,
                    counts.blockEntities,
                    counts.top(TickType.ENTITY),
                    counts.top(TickType.BLOCK_ENTITY),
                    stats.metric(tickCount, nanosPerSample)));
        });
        return result;
    }

    private ObjectBuild buildObjects(double nanosPerSample) {
        var chunkCounts = new HashMap<ChunkKey, ObjectCounts>();
        var entries = new ArrayList<TickableEntry>();
        // Chunk object counts cover every tracked object, not only the representatives listed as
        // entries.
        tickables.forEach((key, aggregate) -> {
            var chunk = aggregate.chunkKey(key);
            if (chunk != null) {
                chunkCounts.computeIfAbsent(chunk, ignored -> new ObjectCounts()).add(key, aggregate);
            }
            if (isRepresentative(key)) {
                entries.add(aggregate.toReport(key, tickCount, nanosPerSample));
            }
        });
        // Object keys that were not picked for their group's reservoir count as omitted.
        var limited = new PerfReportLimits.Limited<>(List.copyOf(entries), tickables.size() - entries.size());
        return new ObjectBuild(chunkCounts, limited);
    }

    private boolean isRepresentative(TickableKey key) {
        if (!isObject(key.type())) {
            return true;
        }
        var reservoir = coordinateGroups.get(CoordinateGroup.from(key));
        return reservoir != null && reservoir.contains(key);
    }

    private static boolean isObject(TickType type) {
        return type == TickType.ENTITY || type == TickType.BLOCK_ENTITY;
    }

    private record ObjectBuild(
            Map<ChunkKey, ObjectCounts> chunkCounts,
            PerfReportLimits.Limited<TickableEntry> tickables) {}

    private record ObjectType(
            TickType type,
            Class<?> workClass,
            ResourceLocation detailId,
            TickDetailKind detailKind) {}

    private static final class ObjectSummary {
        int count;
        /**
         * Starting below zero lets the first object set the coordinates even if its weight is 0;
         * the strict comparison keeps the earliest object on ties.
         */
        double representativeWeight = -1.0D;
        int x;
        int y;
        int z;

        void add(TickableAggregate aggregate) {
            count++;
            double weight = aggregate.stats.sampleWeight();
            if (weight > representativeWeight) {
                representativeWeight = weight;
                x = aggregate.x;
                y = aggregate.y;
                z = aggregate.z;
            }
        }
    }

    private static final class TickableAggregate {
        final SampleStatistics stats = new SampleStatistics();
        boolean positioned;
        boolean chunkPosition;
        int x;
        int y;
        int z;

        /**
         * Position fields are overwritten with the latest tick's values, while the statistics
         * accumulate.
         */
        void record(TickCount count, long tickCount) {
            positioned = count.positioned;
            chunkPosition = count.chunkPosition;
            x = count.x;
            y = count.y;
            z = count.z;
            stats.record(count.count, tickCount);
        }

        double totalWeight() {
            return stats.totalWeight();
        }

        TickableEntry toReport(TickableKey key, long tickCount, double nanosPerSample) {
            return new TickableEntry(
                    key.type(),
                    key.dimension(),
                    className(key.workClass()),
                    nullableId(key.detailId()),
                    key.detailKind(),
                    key.entityId(),
                    positioned,
                    x,
                    y,
                    z,
                    chunkPosition,
                    key.eventLoop(),
                    stats.metric(tickCount, nanosPerSample));
        }

        ChunkKey chunkKey(TickableKey key) {
            // && binds tighter than ||, so any unpositioned key, or any key that is neither an
            // entity nor a block entity, has no chunk.
            if (!positioned || key.type() != TickType.ENTITY && key.type() != TickType.BLOCK_ENTITY) {
                return null;
            }
            // Arithmetic shift floors block to chunk coordinates, e.g. 17 >> 4 = 1 and -1 >> 4 =
            // -1.
            return new ChunkKey(key.dimension(), ChunkPos.asLong(x >> 4, z >> 4));
        }

        /**
         * getSimpleName is empty for anonymous classes. The fallback keeps the binary name after
         * the last dot and before any '/', e.g. "a.b.Foo$1" gives "Foo$1". A name without a dot
         * starts at 0.
         */
        private static String className(Class<?> type) {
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

        private static String nullableId(ResourceLocation id) {
            return id == null ? "" : id.toString();
        }
    }

    private static final class ObjectCounts {
        private static final int TOP_LIMIT = 3;

        /**
         * A shared default used for chunks with no counted objects; it must only be read, never
         * given add calls.
         */
        static final ObjectCounts EMPTY = new ObjectCounts();
        final Map<ObjectType, ObjectSummary> types = new HashMap<>();
        int entities;
        int blockEntities;

        void add(TickableKey key, TickableAggregate aggregate) {
            if (key.type() == TickType.ENTITY) {
                entities++;
            } else if (key.type() == TickType.BLOCK_ENTITY) {
                blockEntities++;
            } else {
                return;
            }
            types.computeIfAbsent(
                            new ObjectType(key.type(), key.workClass(), key.detailId(), key.detailKind()),
                            ignored -> new ObjectSummary())
                    .add(aggregate);
        }

        List<ObjectCount> top(TickType type) {
            // Ordered by count descending, then class name, then detail id text (a null id sorts
            // as "null"), so ties come out in a stable order; at most TOP_LIMIT per type.
            return types.entrySet().stream()
                    .filter(entry -> (entry.getKey()).type == type)
                    .sorted(Comparator.<Entry<ObjectType, ObjectSummary>>comparingInt(entry -> (entry.getValue()).count)
                            .reversed()
                            .thenComparing(entry -> (entry.getKey()).workClass.getName())
                            .thenComparing(entry -> String.valueOf((entry.getKey()).detailId)))
                    .limit(TOP_LIMIT)
                    .map(entry -> new ObjectCount(
                            TickableAggregate.className((entry.getKey()).workClass),
                            TickableAggregate.nullableId((entry.getKey()).detailId),
                            (entry.getKey()).detailKind,
                            (entry.getValue()).count,
                            (entry.getValue()).x,
                            (entry.getValue()).y,
                            (entry.getValue()).z))
                    .toList();
        }
    }

    private record CoordinateGroup(
            TickType type,
            String dimension,
            Class<?> workClass,
            ResourceLocation detailId,
            TickDetailKind detailKind) {
        static CoordinateGroup from(TickableKey key) {
            return new CoordinateGroup(
                    key.type(), key.dimension(), key.workClass(), key.detailId(), key.detailKind());
        }
    }

    // Reservoir sample of the keys in one group, bounding how many coordinates get reported.
    private static final class CoordinateReservoir {
        private final List<TickableKey> keys = new ArrayList<>(MAX_COORDINATES_PER_GROUP);
        private long observed;

        /**
         * Reservoir sampling: once MAX_COORDINATES_PER_GROUP keys are held, the n-th offer
         * replaces a random slot with probability 16/n. For example, on the 20th offer
         * nextLong(20) falls below 16 four times in five. observed counts refills as well and
         * never drops on removal.
         */
        void offer(TickableKey key, SplittableRandom random) {
            observed++;
            if (keys.size() < MAX_COORDINATES_PER_GROUP) {
                keys.add(key);
                return;
            }
            long slot = random.nextLong(observed);
            if (slot < MAX_COORDINATES_PER_GROUP) {
                keys.set((int)slot, key);
            }
        }

        boolean contains(TickableKey key) {
            return keys.contains(key);
        }

        boolean remove(TickableKey key) {
            // This is List.remove(Object), which removes the first equal key and reports whether
            // one was there.
            return keys.remove(key);
        }

        boolean isEmpty() {
            return keys.isEmpty();
        }
    }
}
