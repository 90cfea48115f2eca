/*
 * Drives manual loader freezing end to end on a running test server. A player sends a
 * LoaderFreezeActionPayload naming a profiling report id and a loader's controller and block
 * position. The server answers with LoaderControlStatePayloads, and a subscribed viewer gets SYNC
 * copies. Each test boots the world through start() and obtains a report id through report(). It
 * then checks reply statuses, which chunks stay loaded or keep ticking, persisted LoaderStateData
 * and the loader console commands. Replies are read back from the player's connection, so each
 * assertion looks at the latest state payload after a send; stop() shuts the server down after
 * each test.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.network.LoaderControlStatePayload;
import com.brinemex.serverwarashi.common.network.LoaderControlStatePayload.Status;
import com.brinemex.serverwarashi.common.network.LoaderFreezeActionPayload;
import com.brinemex.serverwarashi.common.network.PerfMapSubscriptionPayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loader freezing on a running stand-in server. Players stand at chunk (0,0) (view and simulation distance 4, so
 * their tickets hold chunks up to 6 away); loader A at chunk (6,0), placed by Alex, alone keeps chunks 7 and 8
 * loaded and makes chunk 6 tick; loader B at chunk (-13,0) holds only its own area.
 */
class LoaderFreezeTest {
    /**
     * Placer UUID of loader A, also used as that player's uuid; WORLD fills both fields from it,
     * and the frozen-list output and the retained placedBy are compared against it.
     */
    private static final String ALEX = "6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b";
    /**
     * Block x 104 lies in chunk 6 (104 >> 4) and x -200 in chunk -13, because the shift rounds
     * toward negative infinity. The mob at x 100.5 is in chunk 6 and all players at x 8 are in
     * chunk 0. The players have op levels 4, 2 and 0, and the op-0 one is the player the server
     * denies. Loader B has no placed_by.
     */
    private static final String WORLD = """
            {"view_distance": 4, "simulation_distance": 4,
             "levels": {"minecraft:overworld": {
               "loaders": [{"controller": "examplemod:chunk_loader", "block": "examplemod:chunk_loader",
                            "pos": [104, 64, 8], "placed_by": "%s"},
                           {"controller": "examplemod:chunk_loader", "block": "examplemod:chunk_loader",
                            "pos": [-200, 64, 8]}],
               "entities": [{"type": "test:mob", "pos": [100.5, 64, 8.5]}]}},
             "players": [{"name": "Alex", "uuid": "%1$s", "op": 4, "online": true, "pos": [8, 64, 8]},
                         {"name": "Bea", "uuid": "0b0b0b0b-0000-4000-8000-00000000000b", "op": 2, "online": true,
                          "pos": [8, 64, 8]},
                         {"name": "Steve", "uuid": "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "op": 0, "online": true,
                          "pos": [8, 64, 8]}]}
            """.formatted(ALEX);
    /**
     * Controller id shared by both loaders in WORLD; action payloads, BlockLoaderRef and
     * LoaderStateData lookups and the ticket releases must all use it to reach these loaders.
     */
    private static final ResourceLocation CONTROLLER = ResourceLocation.parse("examplemod:chunk_loader");
    private static final BlockPos LOADER_A = new BlockPos(104, 64, 8);
    private static final BlockPos LOADER_B = new BlockPos(-200, 64, 8);

    /**
     * JUnit gives each test a fresh directory; the restart test calls start() twice on the same
     * one, so the second server starts from the files the first left there.
     */
    @TempDir
    Path dir;
    /**
     * Null until start() runs; stop() checks it so a test that fails before booting does not throw
     * again in cleanup.
     */
    private MinecraftServer server;
    /**
     * Feedback lines of every console command, in order; report() clears it, so later assertions
     * index lines from after that clear, e.g. console.get(2) is the first line after a two-line
     * list.
     */
    private final List<String> console = new ArrayList<>();

    /**
     * Three ticks after boot let players and loaders place their tickets before any chunk is
     * checked.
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

    /** Runs a line on a console that keeps its feedback. */
    private void command(String line) {
        TestServer.console(server, console, line);
    }

    /** A profiling session started and stopped on the console, so a report with the loaders exists. */
    private long report() {
        // The session must exist before any freeze action, since each action carries the id of the
        // report it was made from; two ticks give a report that lists the loaders.
        command("warashi perf analyze start 60");
        tick(2);
        command("warashi perf analyze stop");
        // Drops the session start and stop messages so later console assertions see only the
        // loader commands' output.
        console.clear();
        return TicketPerfRuntime.currentReport().reportId();
    }

    private ServerPlayer player(String name) {
        return TestServer.player(server, name);
    }

    /** What the player's client would send: the payload goes through its codec to the server's handler. */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.getConnection().sendToServer(payload);
    }

    /**
     * Always targets the overworld; frozen true asks for a freeze, false for a release.
     */
    private static LoaderFreezeActionPayload action(long reportId, BlockPos loader, boolean frozen) {
        return new LoaderFreezeActionPayload(reportId, Level.OVERWORLD.location(), CONTROLLER, loader, frozen);
    }

    /**
     * Every LoaderControlStatePayload the player has received so far, oldest first; other payload
     * types on the same connection are skipped.
     */
    private static List<LoaderControlStatePayload> states(ServerPlayer player) {
        return player.connection.getConnection().receivedPayloads().stream()
                .filter(LoaderControlStatePayload.class::isInstance).map(LoaderControlStatePayload.class::cast).toList();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has arrived, since get(-1) is out of range.
     */
    private static LoaderControlStatePayload lastState(ServerPlayer player) {
        List<LoaderControlStatePayload> states = states(player);
        return states.get(states.size() - 1);
    }

    /**
     * A chunk counts as loaded only while the chunk map's visible map holds an entry for its
     * packed position; a missing entry means unloaded.
     */
    private static boolean loaded(ServerLevel level, int x, int z) {
        return level.getChunkSource().chunkMap.visibleChunkMap.get(ChunkPos.asLong(x, z)) != null;
    }

    /**
     * Matching on chunk x 6 is enough because WORLD puts only the mob there, while the players
     * stand in chunk 0.
     */
    private static Entity loaderMob(ServerLevel level) {
        for (Entity entity : level.getAllEntities()) {
            if (entity.chunkPosition().x == 6) {
                return entity;
            }
        }
        throw new AssertionError("no mob in the loader's chunk");
    }

    @Test
    void aViewersFreezeActionPausesTheLoaderAndAnswersEachCase() throws Exception {
        ServerLevel level = start();
        ServerPlayer alex = player("Alex");
        ServerPlayer bea = player("Bea");
        long reportId = report();
        // The op-2 viewer subscribes to the perf map and from then on is expected to get SYNC
        // copies of the placer's changes.
        send(bea, new PerfMapSubscriptionPayload(true));

        send(alex, action(reportId, LOADER_A, true));
        LoaderControlStatePayload applied = lastState(alex);
        assertEquals(Status.APPLIED, applied.status());
        assertTrue(applied.manuallyFrozen());
        assertFalse(applied.working());
        assertEquals(Status.SYNC, lastState(bea).status());
        assertTrue(lastState(bea).manuallyFrozen());
        tick(2);
        // Chunks 7 and 8 lie beyond the players' reach, so once the frozen loader's ticket is
        // paused, two ticks later nothing keeps them.
        assertFalse(loaded(level, 7, 0) || loaded(level, 8, 0), "chunks only the loader held unload");
        assertTrue(loaded(level, 6, 0), "the players' tickets still hold chunk 6");
        Entity mob = loaderMob(level);
        // An unchanged tickCount over two ticks shows the mob's chunk stopped entity-ticking even
        // though it stays loaded.
        int ticked = mob.tickCount;
        tick(2);
        assertEquals(ticked, mob.tickCount, "chunk 6 no longer ticks");

        // Freezing an already frozen loader is answered UNCHANGED rather than APPLIED.
        send(alex, action(reportId, LOADER_A, true));
        assertEquals(Status.UNCHANGED, lastState(alex).status());
        // No loader stands at (1, 2, 3), so the server answers MISSING.
        send(alex, action(reportId, new BlockPos(1, 2, 3), true));
        assertEquals(Status.MISSING, lastState(alex).status());
        // The op-0 player's unfreeze is refused with DENIED, and the stored frozen flag stays set.
        send(player("Steve"), action(reportId, LOADER_A, false));
        assertEquals(Status.DENIED, lastState(player("Steve")).status());
        assertTrue(LoaderStateData.get(level).isManuallyFrozen(CONTROLLER, LOADER_A), "the denied action changed nothing");

        // Unfreezing by the placer answers APPLIED with working true; after two ticks chunks 7 and
        // 8 reload and the mob gains exactly one tickCount per server tick.
        send(alex, action(reportId, LOADER_A, false));
        assertEquals(Status.APPLIED, lastState(alex).status());
        assertTrue(lastState(alex).working());
        tick(2);
        assertTrue(loaded(level, 7, 0) && loaded(level, 8, 0));
        ticked = mob.tickCount;
        tick(1);
        assertEquals(ticked + 1, mob.tickCount, "chunk 6 ticks again");
    }

    @Test
    void aFrozenLoaderStaysFrozenAcrossARestartAndClearBringsItBack() throws Exception {
        start();
        // The freeze must be APPLIED before the first server stops, so the saved state holds it.
        send(player("Alex"), action(report(), LOADER_A, true));
        assertEquals(Status.APPLIED, lastState(player("Alex")).status());
        // start() then replaces server with a new instance; the cleanup stop() shuts down only
        // that second one.
        server.stopServer();

        ServerLevel level = start();
        assertFalse(loaded(level, 7, 0) || loaded(level, 8, 0), "the re-added ticket was paused as it went in");
        // Of the tickets on chunk 6, those BlockLoaderTicketResolver resolves to a block loader
        // must all report paused; tickets that resolve to no loader are left out of the check.
        assertTrue(TicketUtils.getDistanceManager(level).getTickets().get(ChunkPos.asLong(6, 0)).stream()
                .filter(ticket -> BlockLoaderTicketResolver.resolve(level, ticket).isPresent())
                .allMatch(ticket -> TicketUtils.asPauseable(ticket).serverWarashi$isPaused()));
        // No report() ran since the first one cleared the console, so the list's two lines are the
        // whole console: one line per frozen policy with its placer, then the count.
        command("warashi loader frozen list");
        assertEquals(List.of("minecraft:overworld examplemod:chunk_loader 104 64 8 placedBy=" + ALEX,
                "Frozen loader policies: 1"), console);

        // Its reply is the third console line and reports one ticket updated, the loader's
        // re-added one.
        command("warashi loader frozen clear minecraft:overworld examplemod:chunk_loader 104 64 8");
        assertEquals("Cleared loader policy for minecraft:overworld examplemod:chunk_loader 104 64 8; updated 1 ticket(s).",
                console.get(2));
        tick(2);
        assertTrue(loaded(level, 7, 0) && loaded(level, 8, 0));
        // A second clear of the same loader finds no frozen policy and says so as the fourth line.
        command("warashi loader frozen clear minecraft:overworld examplemod:chunk_loader 104 64 8");
        assertEquals("Loader policy was not frozen.", console.get(3));
    }

    @Test
    void removedLoaderTicketsStopTheLoaderAndClearOrphansDropsTheirPolicy() throws Exception {
        ServerLevel level = start();
        ServerPlayer bea = player("Bea");
        long reportId = report();
        send(bea, new PerfMapSubscriptionPayload(true));
        send(player("Alex"), action(reportId, LOADER_A, true));
        // Before the release, loader B is not frozen and the report lists it as working.
        assertTrue(TicketPerfRuntime.findLoaderTarget(reportId, BlockLoaderRef.of(level, CONTROLLER, LOADER_B)).control().working());

        // The loader mod releases its chunks, as when its blocks are broken.
        ForcedChunkManager.forceChunk(level, CONTROLLER, LOADER_A, 6, 0, false, true);
        // Passing false releases each loader's forced ticking chunk through the platform's
        // forced-chunk manager, leaving both loaders without their tickets.
        ForcedChunkManager.forceChunk(level, CONTROLLER, LOADER_B, -13, 0, false, true);
        // One tick is enough for the server to notice the release and sync it.
        tick(1);
        // Loader B was released last, so the viewer's latest SYNC payload concerns B and shows it
        // not working.
        LoaderControlStatePayload synced = lastState(bea);
        assertEquals(List.of(Status.SYNC, LOADER_B, false), List.of(synced.status(), synced.ownerPos(), synced.working()));
        assertTrue(TicketPerfRuntime.currentReport().loaderSources().stream()
                .filter(source -> LOADER_B.equals(source.control().ownerPos()))
                .noneMatch(source -> source.control().working()), "the report shows loader B no longer working");

        // Loader A's frozen policy now belongs to a loader with no ticket, which makes it the one
        // orphan cleared; list then reports zero policies.
        command("warashi loader frozen clear-orphans");
        command("warashi loader frozen list");
        assertEquals(List.of("Cleared 1 orphaned frozen loader policy(s); placer attribution was retained.",
                "Frozen loader policies: 0"), console);
        // Clearing the orphan removed only the freeze: the stored entry for loader A still names
        // its placer's UUID.
        assertEquals(UUID.fromString(ALEX), LoaderStateData.get(level).find(CONTROLLER, LOADER_A).orElseThrow().placedBy().orElseThrow());
    }
}
