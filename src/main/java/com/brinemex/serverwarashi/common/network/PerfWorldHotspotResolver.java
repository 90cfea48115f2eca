/*
 * Moves entity hotspots in an index to where their entities stand now on the server, and drops
 * entries whose entity is gone or no longer matches. Block-entity entries pass through unchanged.
 * For each entry the recorded dimension's level is searched first, then every other level. A new
 * index is built only when an entry changed, and it keeps the old epoch, revision, tick count and
 * nanos per sample.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

final class PerfWorldHotspotResolver {
    private PerfWorldHotspotResolver() {
    }

    /**
     * Returns the same instance for a null or empty index, or when nothing changed.
     */
    static PerfWorldHotspotIndex refreshEntityPositions(MinecraftServer server, PerfWorldHotspotIndex index) {
        if (index == null || index.entries().isEmpty()) {
            return index;
        }
        // Levels are keyed by dimension id string because entries store their dimension as a
        // string.
        Map<String, ServerLevel> levels = new HashMap<>();
        server.getAllLevels().forEach(level -> levels.put(level.dimension().location().toString(), level));
        var entries = index.entries().stream()
            .map(entry -> refresh(entry, levels))
            .filter(Objects::nonNull)
            .toList();
        // Relies on record equality of entries. The stream keeps entry order, so only a moved or
        // dropped entry breaks equality.
        return entries.equals(index.entries()) ? index : new PerfWorldHotspotIndex(
            index.streamEpoch(), index.revision(), index.tickCount(), index.nanosPerSample(), entries);
    }

    private static PerfWorldHotspotIndex.Entry refresh(PerfWorldHotspotIndex.Entry entry, Map<String, ServerLevel> levels) {
        if (entry.key().kind() != PerfWorldHotspotIndex.Kind.ENTITY) {
            return entry;
        }
        Entity entity = findEntity(entry, levels);
        // A null return drops the entry through the nonNull filter.
        if (entity == null || entity.isRemoved()) {
            return null;
        }
        String dimension = entity.level().dimension().location().toString();
        // Only the dimension and block coordinates are replaced; the sample figures are kept.
        return new PerfWorldHotspotIndex.Entry(entry.key(), dimension, entity.getBlockX(), entity.getBlockY(),
            entity.getBlockZ(), entry.detailKind(), entry.detailId(), entry.measurementStartTick(), entry.samples(),
            entry.maxSamplesQ8());
    }

    private static Entity findEntity(PerfWorldHotspotIndex.Entry entry, Map<String, ServerLevel> levels) {
        ServerLevel expected = levels.get(entry.dimension());
        Entity entity = expected == null ? null : expected.getEntity(entry.key().entityId());
        if (matchesEntity(entry, entity)) {
            return entity;
        }
        for (ServerLevel level : levels.values()) {
            // Skips the level that was already searched.
            if (level == expected) {
                continue;
            }
            entity = level.getEntity(entry.key().entityId());
            if (matchesEntity(entry, entity)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Checks the entity's type, or an item entity's stack item, against the entry's detail id, so
     * a different entity under the same numeric id does not take over the entry. Detail kinds
     * other than ITEM and ENTITY never match.
     */
    private static boolean matchesEntity(PerfWorldHotspotIndex.Entry entry, Entity entity) {
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        if (entry.detailKind() == TickDetailKind.ITEM && entity instanceof ItemEntity item) {
            return entry.detailId().equals(BuiltInRegistries.ITEM.getKey(item.getItem().getItem()));
        }
        return entry.detailKind() == TickDetailKind.ENTITY
            && entry.detailId().equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }
}
