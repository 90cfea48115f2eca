// Stand-in for Minecraft's ClientLevel: the client's view of a dimension. A real client mirrors chunks and
// entities from packets; here the integrated server shares the process, so the view reads the server's level of
// the same dimension on the server thread (its game time and loaded chunks are taken each client tick).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final IntegratedServer server;
    private LongSet loadedChunks = new LongOpenHashSet();

    public ClientLevel(IntegratedServer server, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.server = server;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return loadedChunks.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return hasChunkAt(pos) ? read(() -> source().getBlockState(pos)) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return read(() -> source().getBlockEntity(pos));
    }

    /** The server's entity of that id, except that the local player stands for its own player, as on a real client. */
    @Override
    public Entity getEntity(int id) {
        Entity entity = read(() -> source().getEntity(id));
        Minecraft minecraft = Minecraft.getInstance();
        return entity != null && minecraft != null && minecraft.player != null
                && entity.getUUID().equals(minecraft.player.getUUID()) ? minecraft.player : entity;
    }

    /** The client's tick of the level: takes the game time the server has reached and its loaded chunks. */
    public void tick() {
        gameTime = read(() -> source().getGameTime());
        loadedChunks = read(() -> new LongOpenHashSet(source().getChunkSource().chunkMap.visibleChunkMap.keySet()));
    }

    private ServerLevel source() {
        return server.getLevel(dimension());
    }

    /** Runs the read on the server thread while it runs, as the server owns this state. */
    <T> T read(Supplier<T> read) {
        if (!server.isRunning() || server.isSameThread()) {
            return read.get();
        }
        try {
            return CompletableFuture.supplyAsync(read, server).get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return read.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        }
    }
}
