package com.brinemex.serverwarashi.common.mixin.accessor;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ChunkMap.class, remap = false)
public interface ChunkMapAccessor {
    /**
     * Reads the view distance, in chunks, stored on the chunk map.
     */
    @Accessor("serverViewDistance")
    int getServerViewDistance();
}
