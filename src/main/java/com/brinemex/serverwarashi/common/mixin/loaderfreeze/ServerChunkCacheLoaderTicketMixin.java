/*
 * Wraps both addRegionTicket overloads of ServerChunkCache so that each original call runs inside
 * LoaderTicketContext.run for the level this cache belongs to, with its arguments passed through
 * unchanged.
 */
package com.brinemex.serverwarashi.common.mixin.loaderfreeze;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketContext;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Region tickets, among them NeoForge's forced loader tickets, enter the distance manager inside
 * their level's loader context, so DistanceManagerTicketInsertionMixin can apply loader policy.
 */
@Mixin(value = ServerChunkCache.class, remap = false)
public abstract class ServerChunkCacheLoaderTicketMixin {
    /**
     * The level this cache serves, shadowed so that each wrapped call can open the context for the
     * right level.
     */
    @Shadow @Final ServerLevel level;

    /**
     * The four-argument overload; the original is called exactly once, inside the context, with
     * the same type, position, distance and value.
     */
    @WrapMethod(method = "addRegionTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;)V")
    private <T> void serverWarashi$addInLevel(TicketType<T> type, ChunkPos pos, int distance, T value,
                                              Operation<Void> original) {
        LoaderTicketContext.run(level, () -> original.call(type, pos, distance, value));
    }

    /**
     * The overload with forceTicks needs its own wrapper; without it, tickets added through this
     * path would enter the distance manager outside the context.
     */
    @WrapMethod(method = "addRegionTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;Z)V")
    private <T> void serverWarashi$addForceTicksInLevel(TicketType<T> type, ChunkPos pos, int distance, T value,
                                                        boolean forceTicks, Operation<Void> original) {
        LoaderTicketContext.run(level, () -> original.call(type, pos, distance, value, forceTicks));
    }
}
