/*
 * Turns per-tickable sample aggregates into report entries, per-chunk object counts and world
 * hotspot entries for one snapshot. build feeds every map entry into a Builder and then calls
 * finish once. Tickables that are not entities or block entities become report entries directly.
 * Entities and block entities are grouped by type, dimension, class and detail, and each group
 * keeps only its 32 hottest candidates in a bounded heap. Candidates that can be located also
 * compete for a hotspot slot keyed by identity, where the most recently seen one wins. Final lists
 * are sorted with fixed comparators so the output does not depend on HashMap iteration order.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.modules.performance.report.ObjectPerformanceScale;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.resources.ResourceLocation;

final class PerfObjectSnapshotBuilder {
    /**
     * Bounds how many entity or block-entity entries of one coordinate group reach the report.
     */
    private static final int MAX_COORDINATES_PER_GROUP = 32;

    static Build build(
            Map<TickSamples.TickableKey, PerfSampleAggregator.TickableAggregate> tickables,
            SampleMetricContext metricContext
    ) {
        Builder builder = new Builder(metricContext);
        tickables.forEach(builder::add);
        // The tracked count passed here is the full input size, so finish can work out how many
        // object entries the group cap dropped.
        return builder.finish(tickables.size());
    }

    private PerfObjectSnapshotBuilder() {
    }

    // Groups are ordered coldest-first, so the head is the candidate to evict.
    private static void offerHotCandidate(PriorityQueue<ObjectCandidate> group, ObjectCandidate candidate) {
        // Once the group is full, the candidate replaces the coldest entry only when it sorts
        // strictly hotter; an equal candidate is discarded.
        if (group.size() < MAX_COORDINATES_PER_GROUP) {
            group.add(candidate);
        } else if (HOTTEST_FIRST.compare(candidate, group.element()) < 0) {
            group.remove();
            group.add(candidate);
        }
    }

    private static boolean isObject(TickType type) {
        return type == TickType.ENTITY || type == TickType.BLOCK_ENTITY;
    }

    /**
     * Tie-breaker that compares every identifying field, so candidates with equal heat still sort
     * the same way on every run.
     */
    private static final Comparator<StableObjectId> STABLE_OBJECT_ORDER = Comparator
            .comparingInt(StableObjectId::type)
            .thenComparing(StableObjectId::dimension)
            .thenComparing(StableObjectId::className)
            .thenComparing(StableObjectId::detailId)
            .thenComparingInt(StableObjectId::detailKind)
            .thenComparingInt(StableObjectId::entityId)
            .thenComparingLong(StableObjectId::fixedPosition)
            .thenComparingInt(StableObjectId::x)
            .thenComparingInt(StableObjectId::y)
            .thenComparingInt(StableObjectId::z)
            .thenComparing(StableObjectId::eventLoop)
            .thenComparing(StableObjectId::displayName);

    /**
     * More effective samples first, then higher mspt, then higher max, then the stable id;
     * reversed, it gives the coldest-first heap order.
     */
    private static final Comparator<ObjectCandidate> HOTTEST_FIRST = Comparator
            .comparingDouble(ObjectCandidate::effectiveSamples)
            .reversed()
            .thenComparing(Comparator.comparingDouble((ObjectCandidate candidate) -> candidate.metric().mspt()).reversed())
            .thenComparing(Comparator.comparingDouble((ObjectCandidate candidate) -> candidate.metric().max()).reversed())
            .thenComparing(ObjectCandidate::stableId, STABLE_OBJECT_ORDER);

    /**
     * Sorts hotspots by dimension, then key kind, entity id and block position, so the published
     * list has a repeatable order.
     */
    private static final Comparator<HotspotIdentity> HOTSPOT_ORDER = Comparator
            .comparing(HotspotIdentity::dimension)
            .thenComparingInt(identity -> identity.key().kind().ordinal())
            .thenComparingInt(identity -> identity.key().entityId())
            .thenComparingLong(identity -> identity.key().blockPosition());

    record Build(
            Map<TickSamples.ChunkKey, ObjectCounts> chunkCounts,
            PerfReportLimits.Limited<PerfReportData.TickableEntry> tickables,
            List<PerfWorldHotspotIndex.Entry> hotspots
    ) {
    }

    /**
     * Per-chunk tally of entity and block-entity instances, broken down by class and detail for
     * the top-three listing.
     */
    static final class ObjectCounts {
        private static final int TOP_LIMIT = 3;
        static final ObjectCounts EMPTY = new ObjectCounts();

        private final Map<ObjectType, ObjectSummary> types = new HashMap<>();
        private int entities;
        private int blockEntities;

        void add(TickSamples.TickableKey key, PerfSampleAggregator.TickableAggregate aggregate) {
            // Tickables of any other type return here and leave every count unchanged.
            if (key.type() == TickType.ENTITY) {
                entities++;
            } else if (key.type() == TickType.BLOCK_ENTITY) {
                blockEntities++;
            } else {
                return;
            }
            types.computeIfAbsent(
                    new ObjectType(key.type(), key.workClass(), key.detailId(), key.detailKind()),
                    ignored -> new ObjectSummary()
            ).add(aggregate);
        }

        int count(TickType type) {
            // Any type other than ENTITY reads the block-entity count.
            return type == TickType.ENTITY ? entities : blockEntities;
        }

        List<PerfReportData.ObjectCount> top(TickType type) {
            // Keeps the three largest class/detail groups of the type; ties go by class name, then
            // by the detail id as a string, with null rendered as "null".
            return types.entrySet().stream()
                    .filter(entry -> entry.getKey().type == type)
                    .sorted(Comparator.<Map.Entry<ObjectType, ObjectSummary>>comparingInt(entry -> entry.getValue().count)
                            .reversed()
                            .thenComparing(entry -> entry.getKey().workClass.getName())
                            .thenComparing(entry -> String.valueOf(entry.getKey().detailId)))
                    .limit(TOP_LIMIT)
                    .map(entry -> objectCount(entry.getKey(), entry.getValue()))
                    .toList();
        }

        private static PerfReportData.ObjectCount objectCount(ObjectType type, ObjectSummary summary) {
            return new PerfReportData.ObjectCount(
                    PerfSampleAggregator.TickableAggregate.className(type.workClass),
                    PerfSampleAggregator.TickableAggregate.nullableId(type.detailId),
                    type.detailKind,
                    summary.count,
                    summary.x,
                    summary.y,
                    summary.z
            );
        }
    }

    private static final class Builder {
        private final long tickCount;
        private final SampleMetricContext metricContext;
        private final Map<TickSamples.ChunkKey, ObjectCounts> chunkCounts = new HashMap<>();
        private final Map<CoordinateGroup, PriorityQueue<ObjectCandidate>> groups = new HashMap<>();
        private final Map<HotspotIdentity, ObjectCandidate> hotspots = new HashMap<>();
        private final List<PerfReportData.TickableEntry> reportEntries = new ArrayList<>();

        private Builder(SampleMetricContext metricContext) {
            // The current tick is captured once, so every candidate in this build measures against
            // the same tick.
            this.tickCount = metricContext.currentTick();
            this.metricContext = metricContext;
        }

        void add(TickSamples.TickableKey key, PerfSampleAggregator.TickableAggregate aggregate) {
            // Chunk tallies are attempted for every aggregate that has a chunk, but
            // ObjectCounts.add ignores non-object types.
            TickSamples.ChunkKey chunk = aggregate.chunkKey(key);
            if (chunk != null) {
                chunkCounts.computeIfAbsent(chunk, ignored -> new ObjectCounts()).add(key, aggregate);
            }
            // Non-object tickables bypass grouping and are reported in full, in map iteration
            // order.
            if (!PerfObjectSnapshotBuilder.isObject(key.type())) {
                reportEntries.add(aggregate.toReport(key, metricContext));
                return;
            }

            ObjectCandidate candidate = ObjectCandidate.create(
                    key,
                    aggregate,
                    aggregate.metric(key, metricContext),
                    tickCount
            );
            // The heap uses reversed HOTTEST_FIRST, so its head is the coldest member and can be
            // evicted in offerHotCandidate.
            PriorityQueue<ObjectCandidate> group = groups.computeIfAbsent(CoordinateGroup.from(key), ignored -> new PriorityQueue<>(
                    MAX_COORDINATES_PER_GROUP,
                    HOTTEST_FIRST.reversed()
            ));
            offerHotCandidate(group, candidate);
            if (candidate.canCreateHotspot()) {
                HotspotIdentity identity = HotspotIdentity.from(key, candidate.hotspotKey());
                // Two candidates with the same identity are merged by newer, so one hotspot entry
                // remains per identity.
                hotspots.merge(identity, candidate, ObjectCandidate::newer);
            }
        }

        Build finish(int trackedCount) {
            // Object entries are appended after all non-object entries, sorted hottest first
            // across every group.
            groups.values().stream()
                    .flatMap(PriorityQueue::stream)
                    .sorted(HOTTEST_FIRST)
                    .map(ObjectCandidate::toReport)
                    .forEachOrdered(reportEntries::add);
            PerfReportLimits.Limited<PerfReportData.TickableEntry> limited =
                    new PerfReportLimits.Limited<>(List.copyOf(reportEntries), trackedCount - reportEntries.size());
            List<PerfWorldHotspotIndex.Entry> hotspotEntries = hotspots.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(HOTSPOT_ORDER))
                    .map(entry -> entry.getValue().toHotspot())
                    .toList();
            return new Build(chunkCounts, limited, hotspotEntries);
        }
    }

    private record ObjectCandidate(
            TickSamples.TickableKey key,
            PerfSampleAggregator.TickableAggregate aggregate,
            PerfReportData.Metric metric,
            double effectiveSamples,
            StableObjectId stableId,
            long tickCount
    ) {
        static ObjectCandidate create(
                TickSamples.TickableKey key,
                PerfSampleAggregator.TickableAggregate aggregate,
                PerfReportData.Metric metric,
                long tickCount
        ) {
            // Effective samples are computed once here, so the comparators never recompute them
            // while sorting.
            return new ObjectCandidate(
                    key,
                    aggregate,
                    metric,
                    ObjectPerformanceScale.effectiveSamples(metric, aggregate.measurementTicks(tickCount)),
                    StableObjectId.from(key, aggregate),
                    tickCount
            );
        }

        PerfReportData.TickableEntry toReport() {
            return aggregate.toReport(key, metric);
        }

        /**
         * A hotspot needs a position, a resolvable key, a detail id, a non-empty dimension and a
         * detail kind other than NONE.
         */
        boolean canCreateHotspot() {
            return aggregate.positioned
                    && hotspotKey() != null
                    && key.detailId() != null
                    && !key.dimension().isEmpty()
                    && key.detailKind() != TickDetailKind.NONE;
        }

        PerfWorldHotspotIndex.Key hotspotKey() {
            // Entities are keyed by id only when the id is non-negative; block entities are keyed
            // by their coordinates, and any other case yields no key.
            if (key.type() == TickType.ENTITY && key.entityId() >= 0) {
                return PerfWorldHotspotIndex.Key.entity(key.entityId());
            }
            if (key.type() == TickType.BLOCK_ENTITY && aggregate.positioned) {
                return PerfWorldHotspotIndex.Key.blockEntity(aggregate.x, aggregate.y, aggregate.z);
            }
            return null;
        }

        PerfWorldHotspotIndex.Entry toHotspot() {
            // Cost is measured against the tick captured when the Builder was created.
            PerfWorldHotspotIndex.Cost cost = aggregate.stats.hotspotCost(tickCount);
            return new PerfWorldHotspotIndex.Entry(
                    hotspotKey(),
                    key.dimension(),
                    aggregate.x,
                    aggregate.y,
                    aggregate.z,
                    key.detailKind(),
                    key.detailId(),
                    aggregate.measurementStartTick,
                    cost.samples(),
                    cost.maxSamplesQ8()
            );
        }

        /**
         * Prefers the higher lastSeenTick; on equal ticks it keeps the hotter one, and left wins
         * when both compare equal.
         */
        static ObjectCandidate newer(ObjectCandidate left, ObjectCandidate right) {
            if (left.aggregate.lastSeenTick != right.aggregate.lastSeenTick) {
                return left.aggregate.lastSeenTick > right.aggregate.lastSeenTick ? left : right;
            }
            return HOTTEST_FIRST.compare(left, right) <= 0 ? left : right;
        }
    }

    /**
     * Counts instances of one class/detail and remembers the coordinates of the instance with the
     * largest total weight.
     */
    private static final class ObjectSummary {
        int count;
        /**
         * Starting below zero lets a first aggregate with zero weight still supply the
         * coordinates; later ties keep the earlier coordinates.
         */
        double representativeWeight = -1.0D;
        int x;
        int y;
        int z;

        void add(PerfSampleAggregator.TickableAggregate aggregate) {
            count++;
            double weight = aggregate.stats.totalWeight();
            if (weight > representativeWeight) {
                representativeWeight = weight;
                x = aggregate.x;
                y = aggregate.y;
                z = aggregate.z;
            }
        }
    }

    /**
     * Position is left out, so all instances of one class and detail in a dimension compete for
     * the same 32 slots.
     */
    private record CoordinateGroup(
            TickType type,
            String dimension,
            Class<?> workClass,
            ResourceLocation detailId,
            TickDetailKind detailKind
    ) {
        static CoordinateGroup from(TickSamples.TickableKey key) {
            return new CoordinateGroup(
                    key.type(),
                    key.dimension(),
                    key.workClass(),
                    key.detailId(),
                    key.detailKind()
            );
        }
    }

    /**
     * Has no dimension field because a chunk's counts are already scoped to a single chunk.
     */
    private record ObjectType(
            TickType type,
            Class<?> workClass,
            ResourceLocation detailId,
            TickDetailKind detailKind
    ) {
    }

    private record HotspotIdentity(String dimension, PerfWorldHotspotIndex.Key key) {
        static HotspotIdentity from(TickSamples.TickableKey sampled, PerfWorldHotspotIndex.Key wireKey) {
            // Only block entities are scoped by dimension; entity hotspots use an empty dimension,
            // so one entity id maps to one identity across dimensions.
            String scopedDimension = sampled.type() == TickType.BLOCK_ENTITY ? sampled.dimension() : "";
            return new HotspotIdentity(scopedDimension, wireKey);
        }
    }

    private record StableObjectId(
            int type,
            String dimension,
            String className,
            String detailId,
            int detailKind,
            int entityId,
            long fixedPosition,
            int x,
            int y,
            int z,
            String eventLoop,
            String displayName
    ) {
        static StableObjectId from(TickSamples.TickableKey key, PerfSampleAggregator.TickableAggregate aggregate) {
            return new StableObjectId(
                    key.type().ordinal(),
                    key.dimension(),
                    key.workClass().getName(),
                    nullableString(key.detailId()),
                    key.detailKind().ordinal(),
                    key.entityId(),
                    key.fixedPosition(),
                    aggregate.x,
                    aggregate.y,
                    aggregate.z,
                    nullableString(key.eventLoop()),
                    nullableString(key.displayName())
            );
        }

        private static String nullableString(Object value) {
            // Null becomes an empty string, so STABLE_OBJECT_ORDER never compares a null.
            return value == null ? "" : value.toString();
        }
    }
}
