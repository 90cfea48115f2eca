/*
 * Identifies what an entity counts as when a load batch is grouped. Item entities are keyed by the
 * registry id of the item they hold, and other entities by their entity type id. The record
 * compares by kind and then by id, which gives the planner a total order for ties. Resolver builds
 * instances and caches the registry lookups.
 */
package com.brinemex.serverwarashi.common.modules.entityload;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;

record EntityLoadType(EntityLoadType.Kind kind, ResourceLocation id) implements Comparable<EntityLoadType> {
    EntityLoadType {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
    }

    static EntityLoadType item(ResourceLocation id) {
        return new EntityLoadType(Kind.ITEM, id);
    }

    static EntityLoadType entity(ResourceLocation id) {
        return new EntityLoadType(Kind.ENTITY, id);
    }

    @Override
    public int compareTo(EntityLoadType other) {
        int kindComparison = kind.compareTo(other.kind);
        // Enum compareTo follows declaration order, so every ENTITY type sorts before every ITEM
        // type; ids are then compared as ResourceLocation values.
        return kindComparison != 0 ? kindComparison : id.compareTo(other.id);
    }

    enum Kind {
        ENTITY,
        ITEM
    }

    // Caches load types per entity type and per item so each registry lookup happens once.
    static final class Resolver {
        /**
         * Identity maps work here because entity types and items are registered singleton
         * instances, compared by reference.
         */
        private final Map<EntityType<?>, EntityLoadType> entityTypes =
                new IdentityHashMap<>();
        private final Map<Item, EntityLoadType> itemTypes =
                new IdentityHashMap<>();

        EntityLoadType typeOf(Entity entity) {
            if (entity instanceof ItemEntity itemEntity) {
                Item item = itemEntity.getItem().getItem();
                // A new Resolver is created for each filter call, so these caches cover a single
                // batch.
                return itemTypes.computeIfAbsent(item, key -> EntityLoadType.item(
                        BuiltInRegistries.ITEM.getKey(key)));
            }

            EntityType<?> type = entity.getType();
            return entityTypes.computeIfAbsent(type, key -> EntityLoadType.entity(
                    BuiltInRegistries.ENTITY_TYPE.getKey(key)));
        }
    }
}
