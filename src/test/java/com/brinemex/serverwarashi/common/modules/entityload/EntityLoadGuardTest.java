/*
 * Starts a server whose config sets the entity-load guard's limits, lets the two forced chunks
 * load their saved entities, and counts what loaded per chunk by type. With the guard on, the
 * oversized batch in chunk (5,5) loses part of its two most common types, and the op player
 * receives one chat message for each trimmed type. With the guard off, every entity loads and no
 * message arrives. Each test writes its server config before the server starts, and stop shuts the
 * server down afterwards.
 */
package com.brinemex.serverwarashi.common.modules.entityload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinemex.serverwarashi.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two forced chunks load their saved entities on a stand-in server whose guard trims batches over 50 entities,
 * keeping 10 of each of the 2 most frequent types: chunk (5,5) holds 95 entities (cobblestone and dirt items count
 * as two types), chunk (-5,-5) 40 zombies. An op player stands far from both.
 */
class EntityLoadGuardTest {
    /**
     * Chunk (5,5) covers blocks 80 to 95 and receives 60 zombies, 5 pigs, 30 cobblestone items and
     * 25 dirt items. Chunk (-5,-5) receives the 40 zombies at -72.5. The player stands in chunk
     * (0,0).
     */
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2,
             "levels": {"minecraft:overworld": {
               "forced": [[5, 5], [-5, -5]],
               "entities": [{"type": "minecraft:zombie", "pos": [88.5, 64, 88.5], "count": 35},
                            {"type": "minecraft:zombie", "pos": [82.5, 64, 90.5], "count": 25},
                            {"type": "minecraft:pig", "pos": [88.5, 64, 88.5], "count": 5},
                            {"type": "minecraft:zombie", "pos": [-72.5, 64, -72.5], "count": 40}],
               "items": [{"item": "minecraft:cobblestone", "pos": [84.5, 64, 84.5], "count": 30},
                         {"item": "minecraft:dirt", "pos": [84.5, 64, 84.5], "count": 25}]}},
             "players": [{"name": "Alex", "uuid": "6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b", "op": 2, "online": true,
                          "pos": [8, 64, 8]}]}
            """;
    /**
     * The threshold is 50, the top-type limit 2 and 10 kept per type. The second test appends a
     * line that disables the guard.
     */
    private static final String LIMITS = """
            entity_load_guard_batch_threshold = 50
            entity_load_guard_top_type_limit = 2
            entity_load_guard_retain_per_type = 10
            """;

    @TempDir
    Path dir;
    private MinecraftServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stopServer();
        }
    }

    /**
     * The server config goes under world/serverconfig before startup, then three ticks let the
     * forced chunks load their entities.
     */
    private void start(String config) throws Exception {
        Path configDir = Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.writeString(configDir.resolve("serverwarashi-server.toml"), config);
        server = TestServer.start(dir, WORLD);
        TestServer.tick(server, 3);
    }

    /** Loaded entities of the chunk by type id (items by item id). */
    private Map<String, Integer> loaded(int chunkX, int chunkZ) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Entity entity : server.overworld().getAllEntities()) {
            if (new ChunkPos(entity.blockPosition()).equals(new ChunkPos(chunkX, chunkZ))) {
                String type = entity instanceof ItemEntity item
                        ? BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString()
                        : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
                counts.merge(type, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Plain-text messages received by the op player's connection, in arrival order.
     */
    private List<String> opMessages() {
        return server.getPlayerList().getPlayer(UUID.fromString("6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b"))
                .connection.getConnection().receivedMessages().stream().map(Component::getString).toList();
    }

    @Test
    void anOversizedBatchKeepsTheRetainedShareOfItsTopTypesAndTellsOps() throws Exception {
        start(LIMITS);

        // Zombies (60) and cobblestone (30) are the two most common types, so each keeps 10. Dirt
        // (25) and pigs (5) load whole.
        assertEquals(Map.of("minecraft:zombie", 10, "minecraft:cobblestone", 10, "minecraft:dirt", 25, "minecraft:pig", 5),
                loaded(5, 5));
        assertEquals(Map.of("minecraft:zombie", 40), loaded(-5, -5), "a batch under the threshold is untouched");
        // 60 − 10 = 50 zombies and 30 − 10 = 20 cobblestone are deleted. Both messages give (88,
        // 88), which is 5 × 16 + 8 on each axis.
        assertEquals(List.of("Warashi deleted 50 entity.minecraft.zombie at minecraft:overworld (88, 88)",
                        "Warashi deleted 20 item.minecraft.cobblestone at minecraft:overworld (88, 88)"),
                opMessages());
    }

    @Test
    void withTheGuardDisabledTheSameChunkLoadsWhole() throws Exception {
        // The appended line turns the guard off while the same limits stay set.
        start(LIMITS + "entity_load_guard_enabled = false\n");

        assertEquals(Map.of("minecraft:zombie", 60, "minecraft:cobblestone", 30, "minecraft:dirt", 25, "minecraft:pig", 5),
                loaded(5, 5));
        assertEquals(List.of(), opMessages());
    }
}
