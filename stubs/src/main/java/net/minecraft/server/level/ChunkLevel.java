// Stand-in for Minecraft's ChunkLevel: the ticket levels at which a chunk is loaded (FULL), block- and entity-ticking.
package net.minecraft.server.level;

public final class ChunkLevel {
    public static final int ENTITY_TICKING_LEVEL = 31;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int MAX_LEVEL = 44;

    private ChunkLevel() {
    }

    public static boolean isLoaded(int level) {
        return level <= FULL_CHUNK_LEVEL;
    }

    public static boolean isBlockTicking(int level) {
        return level <= BLOCK_TICKING_LEVEL;
    }

    public static boolean isEntityTicking(int level) {
        return level <= ENTITY_TICKING_LEVEL;
    }
}
