/*
 * Exposes the distance manager's chunk ticket tracker level lookup, called by its unremapped name
 * with a long chunk position.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.level.DistanceManager$ChunkTicketTracker", remap = false)
public interface ChunkTicketTrackerAccessor {
    @Invoker("getLevel")
    int serverWarashi$invokeGetLevel(long chunkPos);
}
