// Stand-in for Minecraft's ChunkTracker: chunk levels that spread from source levels, one more per chunk of
// chessboard distance; a level at or past the tracker's limit means "none". Updates are applied in runUpdates.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkTracker {
    private final int levelCount;
    private final Long2IntOpenHashMap sources = new Long2IntOpenHashMap();
    private Long2IntOpenHashMap computed = new Long2IntOpenHashMap();
    private boolean dirty;

    protected ChunkTracker(int levelCount) {
        this.levelCount = levelCount;
    }

    /** The level a chunk gets from its own tickets; levelCount - 1 or more when it has none. */
    protected abstract int getLevelFromSource(long pos);

    protected abstract int getLevel(long pos);

    protected abstract void setLevel(long pos, int level);

    /** A chunk's own level changed: lower it to {@code level}, or re-read it from the chunk's source. */
    public void update(long pos, int level, boolean isDecreasing) {
        int source = isDecreasing ? Math.min(level, sources.getOrDefault(pos, levelCount - 1)) : getLevelFromSource(pos);
        if (source >= levelCount - 1) {
            sources.remove(pos);
        } else {
            sources.put(pos, source);
        }
        dirty = true;
    }

    public boolean hasPendingUpdates() {
        return dirty;
    }

    /** Recomputes every chunk's level from the sources and reports each change through setLevel. */
    protected void runUpdates() {
        if (!dirty) {
            return;
        }
        dirty = false;
        int none = levelCount - 1;
        Long2IntOpenHashMap next = new Long2IntOpenHashMap();
        next.defaultReturnValue(none);
        for (Long2IntMap.Entry source : sources.long2IntEntrySet()) {
            int x = ChunkPos.getX(source.getLongKey());
            int z = ChunkPos.getZ(source.getLongKey());
            int radius = none - 1 - source.getIntValue();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    long pos = ChunkPos.asLong(x + dx, z + dz);
                    int level = source.getIntValue() + Math.max(Math.abs(dx), Math.abs(dz));
                    if (level < next.get(pos)) {
                        next.put(pos, level);
                    }
                }
            }
        }
        Long2IntOpenHashMap previous = computed;
        computed = next;
        for (Long2IntMap.Entry old : previous.long2IntEntrySet()) {
            if (!next.containsKey(old.getLongKey())) {
                setLevel(old.getLongKey(), none);
            }
        }
        for (Long2IntMap.Entry entry : next.long2IntEntrySet()) {
            if (previous.getOrDefault(entry.getLongKey(), none) != entry.getIntValue()) {
                setLevel(entry.getLongKey(), entry.getIntValue());
            }
        }
    }
}
