/*
 * Tests weak-chunk detection and clearing on a running test server. Detection walks loaded chunks
 * with WeakChunkCollector.scan, which keeps its place in a ScanCursor. inspect checks one chunk by
 * its packed position and returns null when that chunk is not weak. Clearing is a queued job:
 * WeakChunkClearJobs.submit takes a player's request, and WeakChunkClearJobs.tick runs the queue
 * and returns the chunks it finished.
 */
package com.brinemex.serverwarashi.common.modules.weakload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two chunk loaders, at chunks (10,0) and (20,0), each with 400 cobblestone item entities and 3 zombies: at chunk
 * (12,0), the edge of the first loader's area, loaded but not entity-ticking (a weak chunk), and in the second
 * loader's own chunk, which entity-ticks.
 */
class WeakChunkTest {
    /**
     * Loaders at block x 168 and 328 sit in chunks 10 and 20. The first pile and zombies, at x
     * 200.5 and 202.5, fall in chunk 12; the second, at x 330.5 and 332.5, fall in chunk 20. With
     * view distance 2 the players at chunk 0 hold neither area. The op-2 player may clear and the
     * op-0 player may not.
     */
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2,
             "levels": {"minecraft:overworld": {
               "loaders": [{"controller": "test:loader", "block": "test:loader", "pos": [168, 64, 8]},
                           {"controller": "test:loader", "block": "test:loader", "pos": [328, 64, 8]}],
               "items": [{"item": "minecraft:cobblestone", "pos": [200.5, 64, 8.5], "count": 400},
                         {"item": "minecraft:cobblestone", "pos": [330.5, 64, 8.5], "count": 400}],
               "entities": [{"type": "minecraft:zombie", "pos": [202.5, 64, 8.5], "count": 3},
                            {"type": "minecraft:zombie", "pos": [332.5, 64, 8.5], "count": 3}]}},
             "players": [{"name": "Alex", "uuid": "6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b", "op": 2, "online": true, "pos": [8, 64, 8]},
                         {"name": "Steve", "uuid": "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "op": 0, "online": true, "pos": [8, 64, 8]}]}
            """;
    /**
     * Type keys as counted per chunk: item entities by item id, other entities by entity type id.
     */
    private static final WeakEntityType COBBLESTONE = new WeakEntityType(WeakEntityType.Kind.ITEM, "minecraft:cobblestone");
    private static final WeakEntityType ZOMBIE = new WeakEntityType(WeakEntityType.Kind.ENTITY, "minecraft:zombie");

    @TempDir
    Path dir;
    /**
     * Null until start(); stop() skips the shutdown then.
     */
    private MinecraftServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stopServer();
        }
    }

    /**
     * Three ticks let the loaders' tickets load their chunks before any scan or inspect.
     */
    private ServerLevel start() throws Exception {
        server = TestServer.start(dir, WORLD);
        TestServer.tick(server, 3);
        return server.overworld();
    }

    /**
     * Calls scan with budget 1 repeatedly on one cursor until sweepComplete, gathering each call's
     * warnings. Every call of this first sweep must report sweep id 0, and finishing it moves the
     * cursor to id 1.
     */
    private static List<WeakChunkSnapshot.ChunkEntry> fullSweep(ServerLevel level) {
        WeakChunkCollector.ScanCursor cursor = new WeakChunkCollector.ScanCursor();
        List<WeakChunkSnapshot.ChunkEntry> found = new ArrayList<>();
        WeakChunkCollector.ScanResult result;
        // do-while so the first scan runs before sweepComplete can be read.
        do {
            result = WeakChunkCollector.scan(level, cursor, 1);
            assertEquals(0, result.sweepId());
            found.addAll(result.warnings());
        } while (!result.sweepComplete());
        assertEquals(1, cursor.sweepId(), "the next sweep has the next id");
        return found;
    }

    @Test
    void aFullSweepFindsTheNonTickingPileButNotTheTickingOne() throws Exception {
        ServerLevel level = start();

        List<WeakChunkSnapshot.ChunkEntry> found = fullSweep(level);

        // Only chunk 12 is reported; chunk 20 holds the same entities but entity-ticks.
        assertEquals(1, found.size());
        WeakChunkSnapshot.ChunkEntry entry = found.getFirst();
        assertEquals(new ChunkPos(12, 0), new ChunkPos(entry.chunkX(), entry.chunkZ()));
        // 403 is the 400 cobblestone item entities plus the 3 zombies.
        assertEquals(403, entry.entityCount());
        assertEquals(Map.of(COBBLESTONE, 400, ZOMBIE, 3), entry.entityTypeCounts());
        // topTypes(1) keeps the largest count, so cobblestone's 400 outranks the zombies' 3.
        assertEquals(COBBLESTONE, entry.topTypes(1).getFirst().getKey());
        assertNull(WeakChunkCollector.inspect(level, ChunkPos.asLong(20, 0)), "an entity-ticking chunk is not weak");
    }

    @Test
    void aClearFromAPermittedPlayerRemovesExactlyTheTargetType() throws Exception {
        ServerLevel level = start();
        // Packed key for chunk (12, 0), the form inspect and forEachEntity take.
        long chunk = ChunkPos.asLong(12, 0);
        WeakChunkClearJobs.Request request = new WeakChunkClearJobs.Request("minecraft:overworld", 12, 0, COBBLESTONE);

        // The op-0 player's request is refused, so the tick finishes nothing and the chunk keeps
        // all 403 entities.
        WeakChunkClearJobs.submit(server.getPlayerList().getPlayer(UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d")), request);
        assertTrue(WeakChunkClearJobs.tick(server).isEmpty(), "a player without permission queues nothing");
        assertEquals(403, WeakChunkCollector.inspect(level, chunk).entityCount());

        // The op-2 player's identical request completes within one tick call and names the
        // overworld chunk.
        WeakChunkClearJobs.submit(server.getPlayerList().getPlayer(UUID.fromString("6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b")), request);
        assertEquals(List.of(new WeakChunkClearJobs.CompletedChunk(level.dimension(), chunk)), WeakChunkClearJobs.tick(server));
        assertNull(WeakChunkCollector.inspect(level, chunk), "3 zombies are below the weak threshold");
        // One-element array so the lambda can count; a plain local would have to be effectively
        // final.
        int[] zombies = new int[1];
        // Every entity left must be a zombie and exactly 3 must remain, so the clear removed all
        // cobblestone and nothing else.
        WeakChunkCollector.forEachEntity(level, chunk, entity -> {
            assertEquals(ZOMBIE, WeakChunkCollector.typeOf(entity));
            zombies[0]++;
        });
        assertEquals(3, zombies[0]);
    }
}
