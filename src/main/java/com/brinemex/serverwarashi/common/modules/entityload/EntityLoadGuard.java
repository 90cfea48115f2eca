/*
 * Filters a chunk's entity load batch before the entities go on loading. It reads the batch's
 * entity list, resolves each entity's load type through a lazy view, and asks
 * EntityLoadBatchPlanner which positions to drop. Dropped entities are discarded in place, and one
 * representative per affected type is kept to name that type in chat. The remaining entities are
 * returned as a stream in batch order, and settings are read once per call.
 */
package com.brinemex.serverwarashi.common.modules.entityload;

import com.brinemex.serverwarashi.common.config.EntityLoadGuardConfig;
import com.brinemex.serverwarashi.common.mixin.accessor.ChunkEntitiesAccessor;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityAccess;

public final class EntityLoadGuard {
    /**
     * Starts every chat message built by deletionMessage.
     */
    static final String MESSAGE_PREFIX = "Warashi deleted ";

    private EntityLoadGuard() {
    }
    /**
     * Returns the entities that continue loading. While the guard is enabled, batches over the
     * configured threshold whose entities all share one ServerLevel lose the surplus of their most
     * common types, with one broadcast per type when broadcasting is on; every other batch passes
     * through unchanged.
     */
    public static <T extends EntityAccess> Stream<T> filter(ChunkEntities<T> batch) {
        List<T> loaded = ((ChunkEntitiesAccessor) batch).serverwarashi$getEntities();
        EntityLoadGuardConfig.Settings settings = EntityLoadGuardConfig.current();
        // Only unusually large load batches are filtered.
        if (!settings.enabled() || loaded.size() <= settings.batchThreshold()) {
            return loaded.stream();
        }

        // The batch passes through untouched if it is empty, holds a non-Entity element, has an
        // entity outside a ServerLevel, or spans two levels, since serverLevel returns null in
        // each of these cases.
        ServerLevel level = serverLevel(loaded);
        if (level == null) {
            return loaded.stream();
        }

        // The planner reads this view twice and the loop below reads it once more; the Resolver
        // caches keep the repeat lookups to map hits.
        List<EntityLoadType> types = typeView(loaded);
        EntityLoadBatchPlanner.Plan<EntityLoadType> plan = EntityLoadBatchPlanner.plan(types, settings.batchThreshold(),
                settings.topTypeLimit(), settings.retainedPerType());
        if (plan.removalCount() == 0) {
            return loaded.stream();
        }
        // Every type the plan names occurs in loaded at least once.
        Set<EntityLoadType> targets = plan.removals().stream()
                .map(EntityLoadBatchPlanner.Removal::type)
                .collect(Collectors.toUnmodifiableSet());
        Map<EntityLoadType, Entity> representatives = new HashMap<>(targets.size());
        for (int index = 0; index < loaded.size(); index++) {
            // The cast to Entity holds because serverLevel returned a level only when every
            // element is an Entity.
            Entity entity = (Entity) loaded.get(index);
            EntityLoadType type = types.get(index);
            if (targets.contains(type)) {
                // Keeps the first entity of each target type, in batch order, as the one whose
                // name is shown.
                representatives.putIfAbsent(type, entity);
            }
            if (plan.removes(index)) {
                // Discarding happens here, before the returned stream is read, so removed entities
                // are discarded even if the caller never consumes the stream.
                entity.discard();
            }
        }

        if (settings.broadcast()) {
            broadcast(level, batch.getPos(), plan.removals(), representatives);
        }
        // Survivors are chosen with the same index bitset, so they keep batch order.
        return survivorStream(loaded, plan);
    }

    static Component deletionMessage(ResourceLocation dimension,
                                     ChunkPos pos,
                                     Component typeName,
                                     int removedCount) {
        // Example: a chunk at (2, -1) in minecraft:overworld gives "minecraft:overworld (40, -8)",
        // since the middle block is the chunk coordinate times 16 plus 8.
        String location = "%s (%d, %d)".formatted(
                dimension,
                pos.getMiddleBlockX(),
                pos.getMiddleBlockZ()
        );
        return Component.literal(MESSAGE_PREFIX + removedCount + " ")
                .append(typeName)
                .append(Component.literal(" at " + location));
    }

    private static <T extends EntityAccess> ServerLevel serverLevel(List<T> loaded) {
        ServerLevel level = null;
        for (T access : loaded) {
            if (!(access instanceof Entity entity) || !(entity.level() instanceof ServerLevel entityLevel)) {
                return null;
            }
            if (level == null) {
                level = entityLevel;
            } else if (level != entityLevel) {
                return null;
            }
        }
        return level;
    }

    // Lazily resolves each entity's load type on access instead of materializing a type list.
    private static <T extends EntityAccess> List<EntityLoadType> typeView(List<T> loaded) {
        EntityLoadType.Resolver resolver = new EntityLoadType.Resolver();
        // The view is read-only: AbstractList derives its other operations from get and size, and
        // each get call goes through the resolver.
        return new AbstractList<>() {
            @Override
            public EntityLoadType get(int index) {
                return resolver.typeOf((Entity) loaded.get(index));
            }

            @Override
            public int size() {
                return loaded.size();
            }
        };
    }

    private static <T extends EntityAccess> Stream<T> survivorStream(List<T> loaded,
                                                                     EntityLoadBatchPlanner.Plan<?> plan) {
        return IntStream.range(0, loaded.size())
                .filter(index -> !plan.removes(index))
                .mapToObj(loaded::get);
    }

    private static void broadcast(ServerLevel level,
                                  ChunkPos pos,
                                  List<EntityLoadBatchPlanner.Removal<EntityLoadType>> removals,
                                  Map<EntityLoadType, Entity> representatives) {
        for (EntityLoadBatchPlanner.Removal<EntityLoadType> removal : removals) {
            Entity representative = representatives.get(removal.type());
            // Item entities are named by the item they hold and other entities by their entity
            // type. representatives has an entry for each removal type because both come from the
            // same target set.
            Component typeName = representative instanceof ItemEntity itemEntity
                    ? itemEntity.getItem().getItem().getDescription()
                    : representative.getType().getDescription();
            Component message = deletionMessage(level.dimension().location(), pos, typeName, removal.count());
            level.getServer().getPlayerList().broadcastSystemMessage(message, false);
        }
    }
}
