// Stand-in for Minecraft's ChunkMap: a level's loaded chunks (visibleChunkMap, public as NeoForge's access
// transformer makes it) and the stand-in's chunk storage that stands for the region files: a chunk leaves the map
// when its ticket level rises past FULL and comes back from storage, blocks, block entities and entities intact.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private static final double SPAWNING_RANGE_SQR = 128.0 * 128.0;
    final ServerLevel level;
    private final DistanceManager distanceManager;
    public volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> storage = new Long2ObjectOpenHashMap<>();
    private int serverViewDistance;

    ChunkMap(ServerLevel level, int viewDistance, int simulationDistance) {
        this.level = level;
        this.serverViewDistance = viewDistance;
        this.distanceManager = new DistanceManager(this, viewDistance, simulationDistance);
    }

    int serverViewDistance() {
        return serverViewDistance;
    }

    protected DistanceManager getDistanceManager() {
        return distanceManager;
    }

    /** Stand-in: the stored chunk (loaded or not), as the region file would hold it; made empty when new. */
    public LevelChunk storedChunk(ChunkPos pos) {
        return storage.computeIfAbsent(pos.toLong(), p -> new LevelChunk(level, pos));
    }

    public ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    Iterable<ChunkHolder> getChunks() {
        return List.copyOf(visibleChunkMap.values());
    }

    /** A chunk's ticket level changed: it loads on reaching FULL and unloads on leaving it. */
    void updateChunkScheduling(long pos, int newLevel, int oldLevel) {
        ChunkHolder holder = visibleChunkMap.get(pos);
        boolean loaded = ChunkLevel.isLoaded(newLevel);
        if (holder == null && loaded) {
            ChunkPos chunkPos = new ChunkPos(pos);
            holder = new ChunkHolder(chunkPos, newLevel, storedChunk(chunkPos));
            visibleChunkMap.put(pos, holder);
            holder.getFullChunk().registerAllBlockEntitiesAfterLevelLoad();
            level.entityManager.updateChunkStatus(chunkPos, true);
        } else if (holder != null && !loaded) {
            visibleChunkMap.remove(pos);
            holder.getFullChunk().clearAllBlockEntities();
            level.entityManager.updateChunkStatus(holder.getPos(), false);
        } else if (holder != null) {
            holder.setTicketLevel(newLevel);
        }
    }

    boolean anyPlayerCloseEnoughForSpawning(ChunkPos pos) {
        double x = pos.getMiddleBlockX();
        double z = pos.getMiddleBlockZ();
        return level.players().stream().anyMatch(p -> {
            double dx = p.getX() - x;
            double dz = p.getZ() - z;
            return dx * dx + dz * dz < SPAWNING_RANGE_SQR;
        });
    }
}
