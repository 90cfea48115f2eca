package com.brinemex.serverwarashi.common.modules.weakload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Clears one entity type from one chunk on a map viewer's request, whether or not the chunk is
 * ticking. Requests are queued by the packet handler and run on the next server tick, at most
 * {@link #REMOVALS_PER_TICK} entities a tick, so a huge pile is cleared over several ticks.
 */
public final class WeakChunkClearJobs {
    static final int REMOVALS_PER_TICK = 2_048;
    /**
     * Keyed by request, so a repeated request for a pending clear is one job. Insertion order is
     * the order jobs run in.
     */
    private static final Map<Request, ResourceKey<Level>> PENDING = new LinkedHashMap<>();

    private WeakChunkClearJobs() {
    }

    /**
     * The packet handler checks no permission, so it is checked here: only level 2 may clear.
     * Requests for a dimension the server does not have are dropped.
     */
    public static synchronized void submit(ServerPlayer player, Request request) {
        if (!player.hasPermissions(2)) {
            return;
        }
        ResourceLocation location = ResourceLocation.tryParse(request.dimension());
        if (location == null) {
            return;
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, location);
        if (player.getServer() == null || player.getServer().getLevel(dimension) == null) {
            return;
        }
        PENDING.putIfAbsent(request, dimension);
    }

    /**
     * Runs pending clears within this tick's budget and returns the chunks finished this tick.
     */
    public static synchronized List<CompletedChunk> tick(MinecraftServer server) {
        List<CompletedChunk> completed = new ArrayList<>();
        int budget = REMOVALS_PER_TICK;
        var iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext() && budget > 0) {
            var job = iterator.next();
            Request request = job.getKey();
            ServerLevel level = server.getLevel(job.getValue());
            long chunkPos = ChunkPos.asLong(request.chunkX(), request.chunkZ());
            int removed = level == null ? 0 : removeTargets(level, chunkPos, request.target(), budget);
            budget -= removed;
            if (budget > 0 || level == null) {
                // Everything left of the target type fit in the budget, so this chunk is done.
                iterator.remove();
                if (level != null) {
                    completed.add(new CompletedChunk(job.getValue(), chunkPos));
                }
            }
        }
        return completed;
    }

    public static synchronized void clear() {
        PENDING.clear();
    }

    private static int removeTargets(ServerLevel level, long chunkPos, WeakEntityType target, int limit) {
        List<Entity> targets = new ArrayList<>();
        WeakChunkCollector.forEachEntity(level, chunkPos, entity -> {
            if (targets.size() < limit && WeakChunkCollector.typeOf(entity).equals(target)) {
                targets.add(entity);
            }
        });
        targets.forEach(Entity::discard);
        return targets.size();
    }

    public record Request(String dimension, int chunkX, int chunkZ, WeakEntityType target) {
    }

    public record CompletedChunk(ResourceKey<Level> dimension, long chunkPos) {
    }
}
