/*
 * Exposes the server level's entity manager, typed for entities; the bare accessor takes its field
 * name from the getter name.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ServerLevel.class, remap = false)
public interface ServerLevelAccessor {
    @Accessor
    PersistentEntitySectionManager<Entity> getEntityManager();
}
