/*
 * Merges a report's per-chunk profiler metrics with weak-load entity counts for one dimension,
 * keeping only chunks whose combined contribution reaches the red threshold. build keys both
 * sources by packed chunk position, so a chunk found in both gets one entry holding both values.
 * ChunkRisk.build then scores that entry through ChunkHeatmapModel and derives a color level and a
 * priority. argb turns a color level into a packed color by interpolating across the stop table.
 */
package com.brinemex.serverwarashi.client.heatmap;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;
import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/** Combines report chunk metrics and weak-load entity counts into dangerous chunks with heat colors. */
public final class DangerousChunkModel {
    /**
     * Contribution that maps to color level 0; colorLevel rises logarithmically from here up to
     * the purple contribution.
     */
    private static final double LOWEST_COLOR_CONTRIBUTION = 0.25D;
    /**
     * The six stops are evenly spaced over color levels 0 to 1, so argb multiplies the level by 5
     * to get a position between neighbouring stops.
     */
    private static final HeatmapColorStop[] COLORS = {
        new HeatmapColorStop(200, 64, 245, 255),
        HeatmapRiskScale.GREEN.withAlpha(204),
        HeatmapRiskScale.YELLOW.withAlpha(208),
        HeatmapRiskScale.ORANGE.withAlpha(212),
        HeatmapRiskScale.RED.withAlpha(216),
        new HeatmapColorStop(224, 204, 70, 255)
    };

    private DangerousChunkModel() {}

    public static List<Chunk> build(PerfReportData report, WeakChunks weak, String dimension) {
        // A null weak snapshot yields a null dimension, so the entity-count pass below is skipped.
        String weakDimension = weak == null ? null : weak.dimension();
        List<WeakChunkSnapshot.ChunkEntry> weakChunks = weak == null ? List.of() : weak.chunks();

        // The linked map keeps insertion order, so report chunks come first in the result,
        // followed by weak-only chunks.
        Long2ObjectMap<ChunkRisk> risks = new Long2ObjectLinkedOpenHashMap<>();
        if (report != null) {
            for (PerfReportData.ChunkEntry chunk : report.chunks()) {
                // Entries from other dimensions are dropped; a null dimension argument throws
                // here.
                if (!dimension.equals(chunk.dimension())) continue;
                risks.computeIfAbsent(ChunkPos.asLong(chunk.chunkX(), chunk.chunkZ()), ignored ->
                        new ChunkRisk(chunk.chunkX(), chunk.chunkZ())).metric = chunk.metric();
            }
        }

        // A chunk already added from the report keeps its metric and also gains the entity count.
        if (dimension.equals(weakDimension)) {
            for (WeakChunkSnapshot.ChunkEntry chunk : weakChunks) {
                risks.computeIfAbsent(ChunkPos.asLong(chunk.chunkX(), chunk.chunkZ()), ignored ->
                        new ChunkRisk(chunk.chunkX(), chunk.chunkZ())).entityCount = chunk.entityCount();
            }
        }

        return risks.values().stream()
                .map(ChunkRisk::build)
                .filter(Objects::nonNull)
                .toList();
    }

    public static int argb(float color) {
        // Example: color 0.5 gives position 2.5, between stop 2 (yellow) and stop 3 (orange);
        // out-of-range colors clamp to the end stops.
        double position = Mth.clamp(color, 0F, 1F) * (COLORS.length - 1);
        return HeatmapColorStop.interpolate(COLORS, position);
    }

    public record Chunk(int chunkX, int chunkZ, int entityCount, float color, double priority) {}

    public record WeakChunks(String dimension, List<WeakChunkSnapshot.ChunkEntry> chunks) {
        public WeakChunks {
            chunks = List.copyOf(chunks);
        }

        public static WeakChunks from(WeakChunkSnapshot snapshot) {
            return snapshot == null ? null : new WeakChunks(snapshot.dimension(), snapshot.chunks());
        }
    }

    private static float colorLevel(double contribution) {
        // The lowest contribution maps to 0 and the purple contribution maps to 1; their geometric
        // midpoint maps to 0.5.
        double level = Math.log(contribution / LOWEST_COLOR_CONTRIBUTION)
                / Math.log(HeatmapRiskScale.PURPLE_CONTRIBUTION / LOWEST_COLOR_CONTRIBUTION);
        return (float) Mth.clamp(level, 0D, 1D);
    }

    private static final class ChunkRisk {
        private final int chunkX;
        private final int chunkZ;
        /**
         * Null when the chunk came only from the weak snapshot; entityCount stays 0 when it came
         * only from the report.
         */
        private PerfReportData.Metric metric;
        private int entityCount;

        private ChunkRisk(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        private Chunk build() {
            double combined = ChunkHeatmapModel.combinedContribution(metric, entityCount);
            if (combined < HeatmapRiskScale.RED_CONTRIBUTION) return null;
            // Priority can exceed the combined score for crowded chunks: exactly
            // DANGER_ENTITY_COUNT entities gives a weak scale equal to the purple contribution.
            double weakScale = entityCount / (double) HeatmapOffscreenIndicators.DANGER_ENTITY_COUNT
                    * HeatmapRiskScale.PURPLE_CONTRIBUTION;
            return new Chunk(chunkX, chunkZ, entityCount, colorLevel(combined), Math.max(combined, weakScale));
        }
    }
}
