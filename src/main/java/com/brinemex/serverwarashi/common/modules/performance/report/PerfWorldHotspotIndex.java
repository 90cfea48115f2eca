/*
 * Holds an immutable snapshot of per-object hotspot costs. Each entry is keyed to an entity id or
 * a block-entity position and carries its dimension, coordinates, detail kind and sample counts.
 * The constructors reject negative scalars, entries that start after the snapshot tick, keys whose
 * kind does not match the detail kind, and block-entity keys that disagree with the entry
 * coordinates. Cost converts samples into a metric using the nanoseconds per sample and the
 * entry's measurement span.
 */
package com.brinemex.serverwarashi.common.modules.performance.report;

import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.util.PackedPositionHash;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record PerfWorldHotspotIndex(
        long streamEpoch,
        long revision,
        long tickCount,
        long nanosPerSample,
        List<Entry> entries
) {
    /**
     * Sets the fixed-point scale: maxSamplesQ8 stores samples times 256.
     */
    public static final int MAX_SAMPLES_SCALE = 256;

    public PerfWorldHotspotIndex {
        if (streamEpoch < 0 || revision < 0 || tickCount < 0 || nanosPerSample < 0) {
            throw new IllegalArgumentException("Hotspot index scalars must be non-negative");
        }
        // List.copyOf also rejects null entries, and the start-tick check then runs on that copy.
        entries = List.copyOf(entries);
        if (entries.stream().anyMatch(entry -> entry.measurementStartTick() > tickCount)) {
            throw new IllegalArgumentException("Hotspot measurement starts after the snapshot");
        }
    }

    public static PerfWorldHotspotIndex empty(long streamEpoch, long revision, long tickCount) {
        return new PerfWorldHotspotIndex(streamEpoch, revision, tickCount, 0L, List.of());
    }

    public record Entry(
            Key key,
            String dimension,
            int x,
            int y,
            int z,
            TickDetailKind detailKind,
            ResourceLocation detailId,
            long measurementStartTick,
            long samples,
            int maxSamplesQ8
    ) {
        public Entry {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(detailKind, "detailKind");
            Objects.requireNonNull(detailId, "detailId");
            // The start tick must be at least 1, and the counts cannot be negative.
            if (measurementStartTick <= 0
                    || samples < 0
                    || maxSamplesQ8 < 0
            ) throw new IllegalArgumentException("Invalid hotspot measurement data");
            key.validateDetailKind(detailKind);
            // Compares packed longs, so the key and the entry's x, y and z must name the same
            // block.
            if (key.kind() == Kind.BLOCK_ENTITY && key.blockPosition() != BlockPos.asLong(x, y, z)) {
                throw new IllegalArgumentException("Block-entity hotspot position mismatch");
            }
        }

        public long measurementTicks(long snapshotTick) {
            if (snapshotTick <= 0) return 0;
            // Counts the start tick inclusively, with a minimum of 1. For example, start 100 and
            // snapshot 109 give 10 ticks, and a snapshot before the start still gives 1.
            return Math.max(1, snapshotTick - measurementStartTick + 1);
        }
    }

    public record Key(Kind kind, int entityId, long blockPosition) {
        public Key {
            Objects.requireNonNull(kind, "kind");
            // Entity keys carry a position of 0 and a non-negative id, while block-entity keys
            // always use -1 as the id.
            if (kind == Kind.ENTITY && (entityId < 0 || blockPosition != 0L)) {
                throw new IllegalArgumentException("Invalid entity hotspot key");
            }
            if (kind == Kind.BLOCK_ENTITY && entityId != -1) {
                throw new IllegalArgumentException("Invalid block-entity hotspot key");
            }
        }

        public static Key entity(int entityId) {
            return new Key(Kind.ENTITY, entityId, 0L);
        }

        public static Key blockEntity(int x, int y, int z) {
            return new Key(Kind.BLOCK_ENTITY, -1, BlockPos.asLong(x, y, z));
        }

        public void validateDetailKind(TickDetailKind detailKind) {
            boolean valid = kind == Kind.BLOCK_ENTITY
                    ? detailKind == TickDetailKind.BLOCK
                    : detailKind == TickDetailKind.ENTITY || detailKind == TickDetailKind.ITEM;
            if (!valid) throw new IllegalArgumentException("Hotspot key and detail kind do not match");
        }

        @Override
        public int hashCode() {
            // Hashes only the field that identifies each kind, which is consistent with equals
            // because the constructor fixes the other field for that kind.
            int identity = kind == Kind.ENTITY
                    ? entityId
                    : PackedPositionHash.hash(blockPosition);
            return 31 * kind.hashCode() + identity;
        }
    }

    public record Cost(long samples, int maxSamplesQ8) {
        public Cost {
            if (samples < 0 || maxSamplesQ8 < 0) {
                throw new IllegalArgumentException("Hotspot samples must be non-negative");
            }
        }

        public PerfReportData.Metric metric(long measurementTicks, long nanosPerSample) {
            if (measurementTicks <= 0 || nanosPerSample <= 0) {
                // Without a valid tick span or sample duration, the metric reports zero time but
                // still carries the raw sample count.
                return new PerfReportData.Metric(0.0, 0.0, samples);
            }
            double millisPerSample = nanosPerSample / 1_000_000.0;
            // For example, 50 samples at 100000 ns over 10 ticks give 0.5 MSPT. A maxSamplesQ8 of
            // 512 gives a max of 0.2 ms, which is then raised to 0.5 because max is never reported
            // below the average.
            double mspt = samples * millisPerSample / measurementTicks;
            double max = (double) maxSamplesQ8 / MAX_SAMPLES_SCALE * millisPerSample;
            return new PerfReportData.Metric(mspt, Math.max(mspt, max), samples);
        }
    }

    public enum Kind {
        ENTITY,
        BLOCK_ENTITY
    }
}
