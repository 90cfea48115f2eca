// Stand-in for Minecraft's ChunkTrackingView: the chunks a player's client is sent (view distance around it).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z) -> false;

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return (x, z) -> Math.max(Math.abs(x - center.x), Math.abs(z - center.z)) <= viewDistance;
    }

    boolean contains(int x, int z);
}
