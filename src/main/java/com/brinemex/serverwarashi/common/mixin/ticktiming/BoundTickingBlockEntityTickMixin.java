/*
 * Brackets each bound block-entity ticker call with PerfWorkTracker enter and exit calls, using
 * the boolean from the entry method to decide whether the exit runs.
 */
package com.brinemex.serverwarashi.common.mixin.ticktiming;

import com.brinemex.serverwarashi.common.modules.performance.sampling.PerfWorkTracker;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.mixinlite.injector.MethodScope;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Times each block-entity ticker call ({@code LevelChunk$BoundTickingBlockEntity.tick}) as a work
 * unit of that block entity while profiling is active.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity", remap = false)
public abstract class BoundTickingBlockEntityTickMixin {
    @Shadow @Final private BlockEntity blockEntity;

    @MethodScope(method = "tick()V", exit = "serverWarashi$exitBlockEntityTick", remap = false)
    private boolean serverWarashi$enterBlockEntityTick() {
        // isProfiling is checked first, so enterBlockEntity is called only while profiling; its
        // result becomes the flag passed to the exit method.
        return PerfWorkTracker.isProfiling && PerfWorkTracker.enterBlockEntity(blockEntity);
    }

    private void serverWarashi$exitBlockEntityTick(boolean entered) {
        // Exit only after a successful enter, so the tracker sees exactly one exit for each enter
        // that returned true and none otherwise.
        if (entered) {
            PerfWorkTracker.exit(TickType.BLOCK_ENTITY);
        }
    }
}
