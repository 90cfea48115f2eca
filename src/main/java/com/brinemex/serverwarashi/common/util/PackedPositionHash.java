package com.brinemex.serverwarashi.common.util;

/**
 * A deterministic, well-mixed 32-bit hash of a packed BlockPos or ChunkPos long.
 */
public final class PackedPositionHash {
    private PackedPositionHash() {
    }

    public static int hash(long packedPosition) {
        long h = packedPosition * 0x9E3779B97F4A7C15L;
        h ^= h >>> 32;
        h ^= h >>> 16;
        return (int) (h ^ h >>> 32);
    }
}
