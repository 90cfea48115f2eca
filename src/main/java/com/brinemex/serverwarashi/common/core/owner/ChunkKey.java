/*
 * Identifies a chunk by dimension name and packed position, hashing both parts together.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.util.PackedPositionHash;

record ChunkKey(String dimension, long chunkPos) {
    @Override
    public int hashCode() {
        return 31 * dimension.hashCode() + PackedPositionHash.hash(chunkPos);
    }
}
