/*
 * Replaces the entity stream that processPendingLoads takes from each finished chunk batch with
 * the stream EntityLoadGuard.filter builds from that batch, so the guard decides which entities
 * the section manager goes on to add.
 */
package com.brinemex.serverwarashi.common.mixin.entityload;

import com.brinemex.serverwarashi.common.modules.entityload.EntityLoadGuard;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.stream.Stream;

import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = PersistentEntitySectionManager.class, remap = false)
public abstract class PersistentEntitySectionManagerLoadMixin<T extends EntityAccess> {
    /**
     * Each chunk batch that finishes loading is added from the guard's stream instead of the
     * batch's own, so an oversized batch arrives already trimmed.
     */
    @WrapOperation(
            method = "processPendingLoads()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/entity/ChunkEntities;getEntities()Ljava/util/stream/Stream;"
            )
    )
    private Stream<T> serverWarashi$guardLoadedBatch(ChunkEntities<T> batch, Operation<Stream<T>> original) {
        // The original getEntities is not called; the guard receives the whole batch, and whatever
        // its stream leaves out is never added by processPendingLoads.
        return EntityLoadGuard.filter(batch);
    }
}
