package com.brinemex.serverwarashi.common.mixin.ticktiming;

import com.brinemex.serverwarashi.common.modules.performance.sampling.PerfWorkTracker;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.mixinlite.injector.MethodScope;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Times each {@code ServerLevel.tickChunk} call as a chunk work unit while profiling is active;
 * {@code @MethodScope} pairs the enter and exit hooks around the method.
 */
@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerLevelChunkTickMixin {
    @MethodScope(method = "tickChunk(Lnet/minecraft/world/level/chunk/LevelChunk;I)V",
            exit = "serverWarashi$exitChunkTick", remap = false)
    private boolean serverWarashi$enterChunkTick(LevelChunk chunk) {
        // The short-circuit keeps enterChunk from being called while profiling is off, and the
        // returned flag makes the exit hook close only a unit that was opened.
        return PerfWorkTracker.isProfiling && PerfWorkTracker.enterChunk((ServerLevel) (Object) this, chunk);
    }

    private void serverWarashi$exitChunkTick(boolean entered) {
        if (entered) {
            PerfWorkTracker.exit(TickType.CHUNK);
        }
    }
}
