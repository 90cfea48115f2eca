package com.brinemex.serverwarashi.common.mixin.accessor;

import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Mixin supplies the body, which calls getLevel on the tracker. The string must match the target
 * method's name.
 */
@Mixin(DistanceManager.ChunkTicketTracker.class)
public interface ChunkTicketTrackerAccessor {
    @Invoker("getLevel")
    int serverWarashi$invokeGetLevel(long chunkPos);
}
