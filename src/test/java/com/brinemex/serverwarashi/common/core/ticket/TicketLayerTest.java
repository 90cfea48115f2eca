/*
 * Exercises the mod's ticket layer on a running server. TicketScanService walks each ticketed
 * chunk, and BlockLoaderTicketResolver picks out the tickets belonging to one loader.
 * LoaderFreezeService freezes and resumes those tickets, and TicketPauseBatch pauses tickets chunk
 * by chunk. Each test starts its own server through start, which stores it in the field that stop
 * shuts down after the test. Chunk state is read straight from the chunk map's visible holders and
 * from entity tick counters.
 */
package com.brinemex.serverwarashi.common.core.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderTicketResolver;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderFreezeService;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderStateData;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketTarget;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's ticket layer on a running stand-in server: a player at chunk (0,0) (view and simulation distance 4)
 * and a chunk loader at chunk (6,0) whose forced ticket alone keeps chunks 7 and 8 loaded and makes chunk 6 tick;
 * chunk 6 is also at the edge of the player's loaded area. A start ticket sits at chunk (-6,0).
 */
class TicketLayerTest {
    /**
     * The loader at block (104,64,8) lies in chunk 6, the machine at x 120 in chunk 7, and the two
     * mobs in chunks 6 and 2. The player at (8,64,8) is in chunk 0.
     */
    private static final String WORLD = """
            {"view_distance": 4, "simulation_distance": 4,
             "levels": {"minecraft:overworld": {
               "region_tickets": [{"type": "start", "chunk": [-6, 0], "distance": 2}],
               "loaders": [{"controller": "test:loader", "block": "test:loader", "pos": [104, 64, 8]}],
               "block_entities": [{"type": "test:machine", "pos": [120, 64, 8]}],
               "entities": [{"type": "test:mob", "pos": [100.5, 64, 8.5]}, {"type": "test:mob", "pos": [40.5, 64, 8.5]}]}},
             "players": [{"name": "Alex", "uuid": "6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b", "op": 4, "online": true,
                          "pos": [8, 64, 8]}]}
            """;
    private static final ResourceLocation CONTROLLER = ResourceLocation.fromNamespaceAndPath("test", "loader");
    private static final BlockPos LOADER = new BlockPos(104, 64, 8);

    @TempDir
    Path dir;
    private MinecraftServer server;

    /**
     * Starts the server and runs three ticks before the test reads any chunk or ticket state.
     */
    private ServerLevel start() throws Exception {
        server = TestServer.start(dir, WORLD);
        tick(3);
        return server.overworld();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stopServer();
        }
    }

    private void tick(int ticks) {
        TestServer.tick(server, ticks);
    }

    /**
     * A chunk counts as loaded when the chunk map has a visible holder for its packed position.
     */
    private static boolean loaded(ServerLevel level, int x, int z) {
        return level.getChunkSource().chunkMap.visibleChunkMap.get(ChunkPos.asLong(x, z)) != null;
    }

    /**
     * Matches on chunk x only, since both mobs sit at z 8.5 in chunk row 0. The type's toString is
     * compared with the translation-style id entity.test.mob.
     */
    private static Entity mobIn(ServerLevel level, int chunkX) {
        for (Entity entity : level.getAllEntities()) {
            if (entity.chunkPosition().x == chunkX && entity.getType().toString().equals("entity.test.mob")) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Visits every ticketed chunk and keeps each ticket that resolves to the given loader, paired
     * with its chunk.
     */
    private static List<LoaderTicketTarget> loaderTargets(ServerLevel level, BlockLoaderRef ref) {
        List<LoaderTicketTarget> targets = new ArrayList<>();
        TicketScanService.visitTicketChunks(level, (chunkPos, tickets) -> tickets.forEach(ticket -> {
            if (BlockLoaderTicketResolver.resolve(level, ticket).filter(ref::equals).isPresent()) {
                targets.add(new LoaderTicketTarget(chunkPos, ticket));
            }
        }));
        return targets;
    }

    @Test
    void freezingALoaderUnloadsWhatOnlyItHeldAndUnfreezingBringsItBack() throws Exception {
        ServerLevel level = start();
        BlockLoaderRef ref = BlockLoaderRef.of(level, CONTROLLER, LOADER);
        Entity loaderMob = mobIn(level, 6);
        Entity playerMob = mobIn(level, 2);
        assertNotNull(loaderMob, "the loader keeps its chunk's mob in the level");
        assertTrue(loaded(level, 7, 0) && loaded(level, 8, 0) && level.getBlockEntity(new BlockPos(120, 64, 8)) != null);
        int ticked = loaderMob.tickCount;
        tick(2);
        // A tick count that rises by exactly 2 over two ticks shows that the entity ticks in chunk
        // 6.
        assertEquals(ticked + 2, loaderMob.tickCount, "chunk 6 entity-ticks through the loader");

        List<LoaderTicketTarget> targets = loaderTargets(level, ref);
        // Only the loader's forced ticket, at chunk 6, resolves to this loader.
        assertEquals(1, targets.size());
        LoaderFreezeService.ApplyResult frozen = LoaderFreezeService.apply(level, new LoaderFreezeService.ApplyRequest(ref, targets, true));
        assertEquals(LoaderFreezeService.ApplyStatus.APPLIED, frozen.status());
        assertFalse(frozen.working());
        tick(2);
        // Chunks 7 and 8 were held only by the loader, so they unload and take the machine at x
        // 120 with them.
        assertFalse(loaded(level, 7, 0) || loaded(level, 8, 0), "chunks only the loader held unload");
        assertNull(level.getBlockEntity(new BlockPos(120, 64, 8)));
        assertTrue(loaded(level, 6, 0) && loaded(level, 2, 0), "chunks the player's ticket holds stay loaded");
        ticked = loaderMob.tickCount;
        int playerTicked = playerMob.tickCount;
        tick(2);
        // Chunk 6 stays loaded through the player's ticket but no longer ticks, so the mob's count
        // stays the same while the mob in chunk 2 keeps counting.
        assertEquals(ticked, loaderMob.tickCount, "chunk 6 no longer ticks");
        assertEquals(playerTicked + 2, playerMob.tickCount);
        // The freeze is also recorded in the level's saved loader state as a manual freeze.
        assertTrue(LoaderStateData.get(level).isManuallyFrozen(CONTROLLER, LOADER));

        // Resuming reuses the same target list that was collected before the freeze.
        LoaderFreezeService.ApplyResult resumed = LoaderFreezeService.apply(level, new LoaderFreezeService.ApplyRequest(ref, targets, false));
        assertTrue(resumed.working());
        tick(2);
        assertTrue(loaded(level, 7, 0) && loaded(level, 8, 0) && level.getBlockEntity(new BlockPos(120, 64, 8)) != null);
        ticked = loaderMob.tickCount;
        tick(1);
        assertEquals(ticked + 1, loaderMob.tickCount, "chunk 6 ticks again");
    }

    @Test
    void aBatchOverChunksNeverPausesSystemTickets() throws Exception {
        ServerLevel level = start();
        long startChunk = ChunkPos.asLong(-6, 0);
        // Chunk -7 lies beyond the player's view distance of 4, so only the start ticket's
        // distance 2 keeps it loaded.
        assertTrue(loaded(level, -7, 0));

        TicketPauseBatch batch = new TicketPauseBatch(level);
        batch.applyChunks(List.of(startChunk, ChunkPos.asLong(6, 0)), true, PauseableTicket.PAUSE_REASON_AUTO);
        // The start ticket is skipped, so flush reports 1: the loader ticket at chunk 6.
        assertEquals(1, batch.flush(), "only the loader's chunk had a ticket to pause");
        tick(2);

        // The start chunk holds one ticket, and its type must still be START.
        Ticket<?> start = TicketUtils.getDistanceManager(level).getTickets().get(startChunk).iterator().next();
        assertEquals(TicketType.START, start.getType());
        assertFalse(TicketUtils.asPauseable(start).serverWarashi$isPaused());
        assertTrue(loaded(level, -7, 0), "the start ticket still loads its area");
        // Chunk 7 was held only by the loader ticket, which is now paused.
        assertFalse(loaded(level, 7, 0), "the paused loader ticket does not");
    }

    @Test
    void scanVisitsExactlyTheTicketedChunks() throws Exception {
        ServerLevel level = start();
        Set<Long> visited = new HashSet<>();
        // Each chunk is handed to the visitor with a non-empty ticket set; a false from add would
        // mean the same chunk was visited twice.
        TicketScanService.visitTicketChunks(level, (chunkPos, tickets) -> {
            assertFalse(tickets.isEmpty());
            assertTrue(visited.add(chunkPos));
        });
        // The player's PLAYER tickets on every chunk in its view distance (4), the loader's and the start ticket.
        Set<Long> ticketed = new HashSet<>(Set.of(ChunkPos.asLong(6, 0), ChunkPos.asLong(-6, 0)));
        // The player's 9 × 9 square from -4 to 4 gives 81 chunks. Chunks (6,0) and (-6,0) lie
        // outside it, for 83 in all.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                ticketed.add(ChunkPos.asLong(x, z));
            }
        }
        assertEquals(ticketed, visited);
    }
}
