/*
 * Merges a weak-chunk snapshot into an already built heatmap plan for one dimension and returns a
 * new plan. apply indexes the weak entries by packed chunk key, walks the base quads, and
 * recolours any chunk that also has weak data, replacing its hover info. Weak chunks still
 * unmatched after that walk get a fresh quad and hover entry appended. Icons and weak edge masks
 * pass through from the base plan unchanged.
 */
package com.brinemex.serverwarashi.client.heatmap;

import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

final class WeakHeatmapPlan {
    private WeakHeatmapPlan() {
    }

    static ChunkHeatmapModel.Plan apply(ChunkHeatmapModel.Plan base, String weakDimension, List<WeakChunkSnapshot.ChunkEntry> weakChunks, String dimension) {
        // The base plan object itself is returned when there is no weak data or the snapshot
        // belongs to another dimension; dimension must be non-null, while weakDimension may be
        // null.
        if (weakChunks == null || weakChunks.isEmpty() || !dimension.equals(weakDimension)) {
            return base;
        }
        Map<Long, WeakChunkSnapshot.ChunkEntry> weakByChunk = indexChunks(weakChunks);
        List<ChunkHeatmapModel.Quad> quads = new ArrayList<>(base.quads().size() + weakByChunk.size());
        Map<Long, ChunkHeatmapModel.HoverInfo> hover = new HashMap<>(base.hover());
        // Computed from the base hover before any merging, and used only for chunks that had no
        // base quad.
        boolean incomplete = base.hover().values().stream().anyMatch(ChunkHeatmapModel.HoverInfo::incomplete);
        for (ChunkHeatmapModel.Quad quad : base.quads()) {
            long key = ChunkPos.asLong(quad.chunkX(), quad.chunkZ());
            // Removing the match means that, after the loop, weakByChunk holds only weak chunks
            // the base plan never drew.
            WeakChunkSnapshot.ChunkEntry weak = weakByChunk.remove(key);
            if (weak == null) {
                quads.add(quad);
                continue;
            }
            ChunkHeatmapModel.HoverInfo info = hover.get(key);
            // A chunk with a quad but no hover entry is coloured from its weak count alone, with a
            // null metric.
            quads.add(new ChunkHeatmapModel.Quad(quad.chunkX(), quad.chunkZ(), ChunkHeatmapModel.combinedColor(info == null ? null : info.metric(), weak.entityCount())));
            hover.put(key, withWeak(info, weak));
        }
        addUnrepresented(weakByChunk, quads, hover, incomplete);
        return new ChunkHeatmapModel.Plan(quads, hover, base.icons(), base.weakEdgeMasks());
    }

    private static Map<Long, WeakChunkSnapshot.ChunkEntry> indexChunks(List<WeakChunkSnapshot.ChunkEntry> weakChunks) {
        Map<Long, WeakChunkSnapshot.ChunkEntry> result = new HashMap<>();
        for (WeakChunkSnapshot.ChunkEntry entry : weakChunks) {
            // If two entries share a chunk position, the later one in the list wins.
            result.put(ChunkPos.asLong(entry.chunkX(), entry.chunkZ()), entry);
        }
        return result;
    }

    private static void addUnrepresented(Map<Long, WeakChunkSnapshot.ChunkEntry> weakByChunk, List<ChunkHeatmapModel.Quad> quads, Map<Long, ChunkHeatmapModel.HoverInfo> hover, boolean incomplete) {
        weakByChunk.forEach((key, weak) -> {
            // Weak-only chunks get no metric, empty object and loader lists, no possible-weak flag
            // and zero omitted sources, but inherit the plan-wide incomplete flag.
            hover.put(key, new ChunkHeatmapModel.HoverInfo(null, List.of(), List.of(), weak.entityCount(), weak.entityTypeCounts(), false, List.of(), 0, incomplete));
            quads.add(new ChunkHeatmapModel.Quad(weak.chunkX(), weak.chunkZ(), ChunkHeatmapModel.combinedColor(null, weak.entityCount())));
        });
    }

    private static ChunkHeatmapModel.HoverInfo withWeak(ChunkHeatmapModel.HoverInfo base, WeakChunkSnapshot.ChunkEntry weak) {
        if (base == null) {
            // With no base hover this builds the same weak-only entry as addUnrepresented, except
            // that incomplete is false here.
            return new ChunkHeatmapModel.HoverInfo(null, List.of(), List.of(), weak.entityCount(), weak.entityTypeCounts(), false, List.of(), 0, false);
        }
        // Every base field is kept except the weak count and type counts, which come from the
        // snapshot.
        return new ChunkHeatmapModel.HoverInfo(base.metric(), base.topEntities(), base.topBlockEntities(), weak.entityCount(), weak.entityTypeCounts(), base.possibleWeak(), base.loaderSources(), base.omittedLoaderSources(), base.incomplete());
    }
}
