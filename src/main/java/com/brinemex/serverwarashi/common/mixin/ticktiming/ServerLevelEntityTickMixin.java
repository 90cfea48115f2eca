package com.brinemex.serverwarashi.common.mixin.ticktiming;

import com.brinemex.serverwarashi.common.modules.performance.sampling.PerfWorkTracker;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.mixinlite.injector.MethodScope;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Times each {@code ServerLevel.tickNonPassenger} call as a work unit of that entity while profiling
 * is active; its passengers tick inside it and count towards it.
 */
@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerLevelEntityTickMixin {
    @MethodScope(method = "tickNonPassenger(Lnet/minecraft/world/entity/Entity;)V",
            exit = "serverWarashi$exitEntityTick", remap = false)
    private boolean serverWarashi$enterEntityTick(Entity entity) {
        return PerfWorkTracker.isProfiling && PerfWorkTracker.enterEntity(entity);
    }

    private void serverWarashi$exitEntityTick(boolean entered) {
        if (entered) {
            PerfWorkTracker.exit(TickType.ENTITY);
        }
    }
}
