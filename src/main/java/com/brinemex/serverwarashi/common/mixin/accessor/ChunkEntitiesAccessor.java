/*
 * Exposes the entity list stored inside a ChunkEntities object, so code outside that class can
 * read it.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import java.util.List;

import net.minecraft.world.level.entity.ChunkEntities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ChunkEntities.class, remap = false)
public interface ChunkEntitiesAccessor<T> {
    @Accessor("entities")
    List<T> serverwarashi$getEntities();
}
