// Stand-in for Minecraft's ServerChunkCache: a level's chunk source. Its tick purges stale tickets, applies
// ticket-level changes (loading and unloading chunks) and ticks each block-ticking chunk that a player is near or
// that a forced ticket makes tick.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private static final int RANDOM_TICK_SPEED = 3;
    final ServerLevel level;
    public final ChunkMap chunkMap;
    final DistanceManager distanceManager;

    ServerChunkCache(ServerLevel level, int viewDistance, int simulationDistance) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, viewDistance, simulationDistance);
        this.distanceManager = chunkMap.getDistanceManager();
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        addRegionTicket(type, pos, distance, value, false);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        distanceManager.addRegionTicket(type, pos, distance, value, forceTicks);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        removeRegionTicket(type, pos, distance, value, false);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        distanceManager.removeRegionTicket(type, pos, distance, value, forceTicks);
    }

    public void updateChunkForced(ChunkPos pos, boolean add) {
        distanceManager.updateChunkForced(pos, add);
    }

    public boolean runDistanceManagerUpdates() {
        return distanceManager.runAllUpdates();
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        distanceManager.purgeStaleTickets();
        runDistanceManagerUpdates();
        if (tickChunks) {
            tickChunks();
        }
    }

    private void tickChunks() {
        for (ChunkHolder holder : chunkMap.getChunks()) {
            LevelChunk chunk = holder.getTickingChunk();
            long pos = holder.getPos().toLong();
            if (chunk != null && level.shouldTickBlocksAt(pos)
                    && (chunkMap.anyPlayerCloseEnoughForSpawning(holder.getPos()) || distanceManager.shouldForceTicks(pos))) {
                level.tickChunk(chunk, RANDOM_TICK_SPEED);
            }
        }
    }

    /**
     * The chunk if it is loaded; with {@code load}, an unloaded chunk is loaded for a moment by an UNKNOWN
     * ticket (on the server thread: other threads wait for it there). Unlike vanilla, another thread waits only
     * for such a load, so a watchdog's reads of loaded chunks on a hung server return.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null && load && !level.getServer().isSameThread()) {
            return CompletableFuture.supplyAsync(() -> getChunk(x, z, status, load), level.getServer()).join();
        }
        if (chunk == null && load) {
            ChunkPos pos = new ChunkPos(x, z);
            distanceManager.addTicket(TicketType.UNKNOWN, pos, ChunkLevel.FULL_CHUNK_LEVEL, pos);
            runDistanceManagerUpdates();
            chunk = getChunkNow(x, z);
        }
        return chunk;
    }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getFullChunk();
    }

    public void removeTicketsOnClosing() {
        distanceManager.removeTicketsOnClosing();
    }

    void addPlayer(ServerPlayer player) {
        distanceManager.addPlayer(player.chunkPosition(), player);
    }

    void removePlayer(ServerPlayer player) {
        distanceManager.removePlayer(player.chunkPosition(), player);
    }

    boolean isEntityTicking(long pos) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(pos);
        return holder != null && ChunkLevel.isEntityTicking(holder.getTicketLevel()) && distanceManager.inEntityTickingRange(pos);
    }

    boolean isBlockTicking(long pos) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(pos);
        return holder != null && ChunkLevel.isBlockTicking(holder.getTicketLevel()) && distanceManager.inBlockTickingRange(pos);
    }
}
