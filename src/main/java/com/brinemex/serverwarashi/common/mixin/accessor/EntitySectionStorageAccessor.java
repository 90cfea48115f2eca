/*
 * Exposes the sorted set of packed section ids kept by an EntitySectionStorage, so callers can
 * enumerate the sections it tracks.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.world.level.entity.EntitySectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = EntitySectionStorage.class, remap = false)
public interface EntitySectionStorageAccessor {
    @Accessor("sectionIds")
    LongSortedSet serverwarashi$getSectionIds();
}
