package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Stable, world-local reference to an exact loader block.
 *
 * @param dimension dimension that owns the loader block
 * @param controllerId stable controller category shared by compatible loader blocks
 * @param ownerPos exact owner position within {@code dimension}
 */
public record BlockLoaderRef(
    ResourceKey<Level> dimension,
    ResourceLocation controllerId,
    BlockPos ownerPos) {

    public BlockLoaderRef {
        dimension = Objects.requireNonNull(dimension, "dimension");
        controllerId = Objects.requireNonNull(controllerId, "controllerId");
        // immutable() turns a mutable position into a fixed one, so a caller moving its cursor
        // later cannot change this ref's equals or hash.
        ownerPos = Objects.requireNonNull(ownerPos, "ownerPos").immutable();
    }

    /**
     * The dimension is taken from the level. The constructor still null-checks controllerId and
     * ownerPos.
     */
    public static BlockLoaderRef of(ServerLevel level, ResourceLocation controllerId, BlockPos ownerPos) {
        Objects.requireNonNull(level, "level");
        return new BlockLoaderRef(level.dimension(), controllerId, ownerPos);
    }
}
