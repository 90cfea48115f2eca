/*
 * Builds text for report entries: a space-separated block position, and "execute in <dimension>
 * run tp @s" commands that move the command's executor to an exact block or to the middle of a
 * chunk.
 */
package com.brinemex.serverwarashi.common.report;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ReportButtons {
    private ReportButtons() {}

    public static String formatPos(BlockPos pos) {
        // A null position gives an empty string instead of throwing.
        if (pos == null) return "";
        return String.format("%d %d %d", pos.getX(), pos.getY(), pos.getZ());
    }

    public static String teleportCommand(ResourceLocation dimId, BlockPos pos) {
        return teleportCommand(dimId.toString(), pos.getX(), pos.getY(), pos.getZ());
    }

    public static String teleportCommand(String dimensionId, int x, int y, int z) {
        return String.format("execute in %s run tp @s %d %d %d", dimensionId, x, y, z);
    }

    public static String chunkTeleportCommand(String dimensionId, int chunkX, int chunkZ) {
        // Multiplying by 16 gives the chunk's lowest block coordinate, and adding 8 picks its
        // centre column. For example, chunkX -1 gives -16 + 8 = -8. The "~" keeps the executor's
        // current Y.
        int x = chunkX * 16 + 8;
        int z = chunkZ * 16 + 8;
        return String.format("execute in %s run tp @s %d ~ %d", dimensionId, x, z);
    }
}
