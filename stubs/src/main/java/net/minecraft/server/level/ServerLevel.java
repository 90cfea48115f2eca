// Stand-in for Minecraft's ServerLevel: a server dimension whose tick runs its chunk source (tickets, loading,
// chunk ticks through tickChunk), its entities in entity-ticking chunks (tickNonPassenger, with NeoForge's entity
// tick events) and its block entities (tickBlockEntities), then adds the entities of newly loaded chunks.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.event.EventHooks;
import standin.server.Work;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>(Entity.class);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder, int viewDistance,
                       int simulationDistance) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, viewDistance, simulationDistance);
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        chunkSource.tick(hasTimeLeft, true);
        for (Entity entity : entityManager.getAll()) {
            if (!entity.isRemoved() && isPositionEntityTicking(entity.blockPosition())) {
                guardEntityTick(this::tickNonPassenger, entity);
            }
        }
        tickBlockEntities();
        entityManager.tick();
    }

    public <T extends Entity> void guardEntityTick(Consumer<T> action, T entity) {
        // Wraps only RuntimeExceptions, in an IllegalStateException; vanilla catches any Throwable
        // and throws a ReportedException carrying a crash report.
        try {
            action.accept(entity);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Ticking entity " + entity.getType() + " #" + entity.getId(), e);
        }
    }

    public void tickNonPassenger(Entity entity) {
        // Passengers are not ticked here; vanilla goes on to call tickPassenger for each of the
        // entity's passengers.
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (!EventHooks.fireEntityTickPre(entity).isCanceled()) {
            entity.tick();
            EventHooks.fireEntityTickPost(entity);
        }
    }

    /** A block-ticking chunk's own tick (random ticks in vanilla): counts the chunk's inhabited time, spends its cost. */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        chunk.incrementInhabitedTime(1);
        Work.burn(chunk.tickCostMicros);
    }

    @Override
    public boolean shouldTickBlocksAt(long chunkPos) {
        return chunkSource.isBlockTicking(chunkPos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.isEntityTicking(ChunkPos.asLong(pos));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
    }

    @Override
    public Entity getEntity(int id) {
        return entityManager.get(id);
    }

    public Entity getEntity(UUID id) {
        return entityManager.get(id);
    }

    public Iterable<Entity> getAllEntities() {
        return entityManager.getAll();
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
    }

    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Gives null for a chunk that isn't loaded, where vanilla loads it through getChunkAt; it
        // also lacks vanilla's null result off the server thread or outside the build height.
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public boolean addFreshEntity(Entity entity) {
        return entityManager.addNewEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        entityManager.addNewEntity(player);
        player.setChunkTrackingView(ChunkTrackingView.of(player.chunkPosition(), chunkSource.chunkMap.serverViewDistance()));
        chunkSource.addPlayer(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        chunkSource.removePlayer(player);
        player.setChunkTrackingView(ChunkTrackingView.EMPTY);
    }

    /** Vanilla's /forceload: keeps the chunk loaded and ticking with a FORCED ticket. */
    public boolean setChunkForced(int x, int z, boolean add) {
        // Always updates the ticket and returns true; vanilla keeps forced chunks in saved data
        // and returns false, leaving the ticket alone, when the chunk's forced state did not
        // change.
        chunkSource.updateChunkForced(new ChunkPos(x, z), add);
        return true;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
