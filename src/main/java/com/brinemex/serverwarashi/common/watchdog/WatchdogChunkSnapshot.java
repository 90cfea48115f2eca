/*
 * Records block-entity and entity counts for each chunk in the level's visible chunk map, keyed by
 * packed chunk position. It then sums those counts over any given set of chunks. Entity counts
 * come from the level's entity section storage, reached through mixin accessor casts. After
 * capture, the map cannot be modified.
 */
package com.brinemex.serverwarashi.common.watchdog;

import com.brinemex.serverwarashi.common.mixin.accessor.PersistentEntitySectionManagerAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.ServerLevelAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;

final class WatchdogChunkSnapshot {
    private final Map<Long, ChunkLoad> loads;

    private WatchdogChunkSnapshot(Map<Long, ChunkLoad> loads) {
        // Map.copyOf makes the snapshot unmodifiable and rejects null keys or values, which
        // capture never inserts.
        this.loads = Map.copyOf(loads);
    }

    static WatchdogChunkSnapshot capture(ServerLevel level) {
        var sections = sectionStorage(level);
        Map<Long, ChunkLoad> loads = new HashMap<>();
        var chunkMap = level.getChunkSource().chunkMap;

        for (var it = chunkMap.visibleChunkMap.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            long chunkPos = entry.getLongKey();
            // A holder that has not reached FULL status returns null. It then counts zero block
            // entities, while its entities are still counted from the section storage.
            var chunk = entry.getValue().getChunkIfPresent(ChunkStatus.FULL);

            int blockEntities = chunk == null ? 0 : chunk.getBlockEntitiesPos().size();
            loads.put(chunkPos, new ChunkLoad(blockEntities, entityCount(sections, chunkPos)));
        }
        return new WatchdogChunkSnapshot(loads);
    }

    Counts count(Set<Long> chunks) {
        int blockEntities = 0;
        int entities = 0;
        for (long chunkPos : chunks) {
            var load = loads.get(chunkPos);
            // Chunks that were not visible at capture time add nothing to the sums.
            if (load == null) continue;
            blockEntities += load.blockEntities();
            entities += load.entities();
        }
        return new Counts(blockEntities, entities);
    }

    /**
     * Sums the sizes of every existing entity section in that chunk's column.
     */
    private static int entityCount(EntitySectionStorage<?> sections, long chunkPos) {
        return sections.getExistingSectionsInChunk(chunkPos)
            .mapToInt(EntitySection::size)
            .sum();
    }

    private static EntitySectionStorage<?> sectionStorage(ServerLevel level) {
        var accessor = (ServerLevelAccessor) level;
        var manager = (PersistentEntitySectionManagerAccessor) accessor.getEntityManager();
        return manager.getSectionStorage();
    }

    private record ChunkLoad(int blockEntities, int entities) {}

    record Counts(int blockEntities, int entities) {}
}
