package com.brinemex.serverwarashi.common.modules.weakload;

import com.brinemex.serverwarashi.common.mixin.accessor.ClassInstanceMultiMapAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.EntitySectionAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.EntitySectionStorageAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.PersistentEntitySectionManagerAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.ServerLevelAccessor;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;

/**
 * Finds weak chunks: chunks whose entities are loaded in the level's entity sections while the
 * chunk is not entity-ticking, holding at least {@link #WEAK_ENTITY_THRESHOLD} entities. Below that
 * count the map shows only tick cost, so such chunks are not reported.
 */
public final class WeakChunkCollector {
    static final int WEAK_ENTITY_THRESHOLD = 50;
    /**
     * The most types one entry carries, the limit WeakChunkPayload reads.
     */
    static final int MAX_TYPES_PER_CHUNK = 16;

    private WeakChunkCollector() {
    }

    /**
     * Walks the section storage in key order from where the cursor stopped, visiting at most
     * {@code chunkBudget} chunks. Reaching the end completes the sweep; the next call starts the
     * next sweep id from the beginning.
     */
    public static ScanResult scan(ServerLevel level, ScanCursor cursor, int chunkBudget) {
        EntitySectionStorage<?> storage = storage(level);
        LongSortedSet sectionIds = ((EntitySectionStorageAccessor) storage).serverwarashi$getSectionIds();
        if (sectionIds.isEmpty()) {
            cursor.started = false;
            return new ScanResult(cursor.sweepId, false, true, List.of());
        }
        List<WeakChunkSnapshot.ChunkEntry> warnings = new ArrayList<>();
        long[] keys = (cursor.started ? sectionIds.tailSet(cursor.nextSectionKey) : sectionIds).toLongArray();
        int chunks = 0;
        int index = 0;
        while (index < keys.length && chunks < chunkBudget) {
            long chunkPos = chunkOf(keys[index]);
            // The chunk's sections are adjacent in key order, so skip past all of them at once.
            while (index < keys.length && chunkOf(keys[index]) == chunkPos) {
                index++;
            }
            chunks++;
            WeakChunkSnapshot.ChunkEntry entry = inspect(level, chunkPos);
            if (entry != null) {
                warnings.add(entry);
            }
        }
        boolean complete = index >= keys.length;
        long sweepId = cursor.sweepId;
        if (complete) {
            cursor.sweepId++;
            cursor.started = false;
        } else {
            cursor.started = true;
            cursor.nextSectionKey = keys[index];
        }
        return new ScanResult(sweepId, complete, false, List.copyOf(warnings));
    }

    /**
     * The chunk's current entry, or null when it no longer qualifies as weak.
     */
    public static WeakChunkSnapshot.ChunkEntry inspect(ServerLevel level, long chunkPos) {
        ChunkPos pos = new ChunkPos(chunkPos);
        if (level.isPositionEntityTicking(new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ()))) {
            return null;
        }
        Map<WeakEntityType, Integer> counts = new HashMap<>();
        int[] total = new int[1];
        forEachEntity(level, chunkPos, entity -> {
            total[0]++;
            counts.merge(typeOf(entity), 1, Integer::sum);
        });
        if (total[0] < WEAK_ENTITY_THRESHOLD) {
            return null;
        }
        Map<WeakEntityType, Integer> top = new LinkedHashMap<>();
        new WeakChunkSnapshot.ChunkEntry(pos.x, pos.z, total[0], counts).topTypes(MAX_TYPES_PER_CHUNK)
                .forEach(entry -> top.put(entry.getKey(), entry.getValue()));
        return new WeakChunkSnapshot.ChunkEntry(pos.x, pos.z, total[0], top);
    }

    /**
     * Visits every entity held in the chunk's sections, ticking or not. The sections are copied
     * first, so the action may remove what it visits.
     */
    static void forEachEntity(ServerLevel level, long chunkPos, Consumer<Entity> action) {
        EntitySectionStorage<?> storage = storage(level);
        LongSortedSet sectionIds = ((EntitySectionStorageAccessor) storage).serverwarashi$getSectionIds();
        long first = SectionPos.asLong(ChunkPos.getX(chunkPos), 0, ChunkPos.getZ(chunkPos));
        List<Object> entities = new ArrayList<>();
        for (long key : sectionIds.tailSet(first).toLongArray()) {
            if (chunkOf(key) != chunkPos) {
                break;
            }
            EntitySection<?> section = storage.getSection(key);
            if (section != null) {
                entities.addAll(((ClassInstanceMultiMapAccessor<?>) ((EntitySectionAccessor<?>) section)
                        .serverwarashi$getStorage()).serverwarashi$getAllInstances());
            }
        }
        for (Object entity : entities) {
            if (entity instanceof Entity e && !e.isRemoved()) {
                action.accept(e);
            }
        }
    }

    static WeakEntityType typeOf(Entity entity) {
        if (entity instanceof ItemEntity item) {
            return new WeakEntityType(WeakEntityType.Kind.ITEM,
                    BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString());
        }
        return new WeakEntityType(WeakEntityType.Kind.ENTITY,
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    private static EntitySectionStorage<?> storage(ServerLevel level) {
        return ((PersistentEntitySectionManagerAccessor) ((ServerLevelAccessor) level).getEntityManager())
                .getSectionStorage();
    }

    private static long chunkOf(long sectionKey) {
        return ChunkPos.asLong(SectionPos.x(sectionKey), SectionPos.z(sectionKey));
    }

    /**
     * Where a level's gradual sweep stands. Sweep ids start at 0 and only grow.
     */
    public static final class ScanCursor {
        private long sweepId;
        private boolean started;
        private long nextSectionKey;

        public long sweepId() {
            return sweepId;
        }
    }

    public record ScanResult(long sweepId, boolean sweepComplete, boolean emptyStorage,
                             List<WeakChunkSnapshot.ChunkEntry> warnings) {
    }
}
