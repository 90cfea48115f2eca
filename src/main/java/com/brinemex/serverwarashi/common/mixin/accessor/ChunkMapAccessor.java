package com.brinemex.serverwarashi.common.mixin.accessor;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ChunkMap.class, remap = false)
public interface ChunkMapAccessor {
    /**
     * Reads the view distance, in chunks, stored on the chunk map.
     */
    @Accessor("serverViewDistance")
    int getServerViewDistance();

    /**
     * The level's distance manager, which the chunk map owns and keeps protected.
     */
    @Invoker("getDistanceManager")
    DistanceManager serverWarashi$getDistanceManager();
}
