package com.brinemex.serverwarashi.api.client.map;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A chunk targeted by the map host's context menu. */
public record MapTarget(ResourceLocation dimension, int chunkX, int chunkZ) {
    public MapTarget {
        // Only the dimension is checked; chunk coordinates may be any int.
        dimension = Objects.requireNonNull(dimension, "dimension");
    }
}
