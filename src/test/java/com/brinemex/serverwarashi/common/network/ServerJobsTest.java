/*
 * Exercises the profiler's commands, its client payloads and the weak-chunk clear job end to end,
 * on a server that TestServer builds from WORLD. Each test starts the server in a fresh temp
 * directory and acts either as a player (run, send) or as the console (runOnConsole). It then
 * advances ticks and inspects what each player's connection recorded: payloads through received
 * and reports, and chat lines through messaged. Session state is read through static calls on
 * TicketPerfRuntime and PerfReportDelivery, and stop shuts the server down after every test.
 */
package com.brinemex.serverwarashi.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderStateData;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkClearJobs;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server side of the profiler on a stand-in server: commands, payloads from players' clients and server ticks.
 * Alex (op, with the mod) stands at chunk (0,0); Bob has the mod but no op; Vic is an op with a vanilla client.
 * Steve, offline, placed the loader at chunk (-20,0); FTB team "Base" force-loads chunk (20,0); a start ticket
 * holds chunk (0,-20) and a C2ME no-tick ticket chunk (3,0). Chunk (-22,0), at the edge of the loader's area, is
 * loaded but not entity-ticking and holds 400 item entities: a weak chunk.
 */
class ServerJobsTest {
    /**
     * Chunks follow floor(block/16). The loader at x=-312 lies in chunk -20, the items at x=-343.5
     * in chunk -22, and the three online players at x=8 in chunk 0. The team's owner UUID equals
     * Steve's.
     */
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2,
             "levels": {"minecraft:overworld": {
               "region_tickets": [{"type": "start", "chunk": [0, -20], "distance": 0},
                                  {"type": "c2me_notickvd", "chunk": [3, 0], "distance": 0}],
               "loaders": [{"controller": "test:loader", "block": "test:loader", "pos": [-312, 64, 8]}],
               "block_entities": [{"type": "test:machine", "pos": [8, 64, 8], "work_us": 300}],
               "items": [{"item": "minecraft:cobblestone", "pos": [-343.5, 64, 8.5], "count": 400}]}},
             "mods": ["ftbchunks", "ftbteams"],
             "ftb_teams": [{"id": "3c9e5a10-7b2d-4f6e-8a1c-5d4e3f2a1b0c", "owner": "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d",
                            "name": "Base", "force_loaded": {"minecraft:overworld": [[20, 0]]}}],
             "players": [
               {"name": "Alex", "uuid": "6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b", "op": 4, "online": true, "pos": [8, 64, 8]},
               {"name": "Bob", "uuid": "1b2c3d4e-5f6a-4b7c-8d9e-0f1a2b3c4d5e", "op": 0, "online": true, "pos": [8, 64, 8]},
               {"name": "Vic", "uuid": "2c3d4e5f-6a7b-4c8d-9e0f-1a2b3c4d5e6f", "op": 2, "online": true, "modded": false,
                "pos": [8, 64, 8]},
               {"name": "Steve", "uuid": "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "op": 0}]}
            """;

    @TempDir
    Path dir;
    private MinecraftServer server;
    /**
     * TestServer.console collects console replies here in order, and the tests read the reply to
     * their latest command with getLast.
     */
    private final List<String> console = new ArrayList<>();

    /**
     * Every test but theReportNamesEachChunksOwner starts here. That test must record the loader's
     * placer between starting the server and its first ticks, so it inlines these two steps.
     */
    private void start() throws Exception {
        server = TestServer.start(dir, WORLD);
        tick(2);
    }

    /**
     * This also runs after logoutAndServerStopLeaveNoViewerSessionOrJobBehind, which has already
     * stopped its server, so stopServer can be reached twice. server is null only when no start
     * assigned it.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.stopServer();
        }
    }

    private void tick(int ticks) {
        TestServer.tick(server, ticks);
    }

    /** Ticks until the condition holds; sampling runs on its own threads, so this may take some ticks. */
    private void tickUntil(BooleanSupplier condition, String what) {
        TestServer.tickUntil(() -> tick(1), condition, what);
    }

    private ServerPlayer player(String name) {
        return TestServer.player(server, name);
    }

    private void run(ServerPlayer player, String command) {
        // The source carries the player's op level (Alex 4, Vic 2, Bob 0), which is what the
        // permission checks under test see. performPrefixedCommand drops the leading slash the
        // tests write; console commands go without one.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    private void runOnConsole(String command) {
        TestServer.console(server, console, command);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Injects the payload as if the player's client had sent it. Control payloads take effect
        // before any further tick, as the isProfiling checks right after each TOGGLE show.
        player.connection.getConnection().sendToServer(payload);
    }

    private static List<PerfReportPayload> reports(ServerPlayer player) {
        return received(player, PerfReportPayload.class);
    }

    private static boolean messaged(ServerPlayer player, String start) {
        return player.connection.getConnection().receivedMessages().stream().anyMatch(m -> m.getString().startsWith(start));
    }

    @Test
    void analyzeStartsOneSessionAndTheReportComesBackAsText() throws Exception {
        start();
        // A duration of 0 starts no session, so the following stop has nothing to end and answers
        // with the no-session line.
        runOnConsole("warashi perf analyze start 0");
        runOnConsole("warashi perf analyze stop");
        assertFalse(TicketPerfRuntime.isProfiling(), "0 seconds is refused by the parser");
        assertEquals("No active perf analysis.", console.getLast());

        ServerPlayer vic = player("Vic");
        // Vic, an op at level 2, starts a one-second session, and a start from the console while
        // it runs is refused.
        run(vic, "/warashi perf analyze start 1");
        runOnConsole("warashi perf analyze start");
        assertEquals("Another perf analysis is already running.", console.getLast());
        // The session stops itself after its second and sends the report as text to a client without the channel.
        tickUntil(() -> messaged(vic, "Performance profile:"), "the auto-stop report in Vic's chat");
        assertFalse(TicketPerfRuntime.isProfiling());

        // A 600-second session outlasts the test, so stop ends it early and returns the text
        // report, with its Owners section, as the console reply.
        runOnConsole("warashi perf analyze start 600");
        tick(3);
        runOnConsole("warashi perf analyze stop");
        assertTrue(console.getLast().startsWith("Performance profile:"), console.getLast());
        assertTrue(console.getLast().contains("Owners:"), console.getLast());
        assertFalse(TicketPerfRuntime.isProfiling());
    }

    @Test
    void perfOpenSendsTheReportToAModdedClientAndFailsForAVanillaOne() throws Exception {
        start();
        ServerPlayer alex = player("Alex");
        run(alex, "/warashi perf open");
        // Opening the screen without a session sends exactly one OPEN payload.
        assertEquals(List.of(PerfReportPayload.Mode.OPEN), reports(alex).stream().map(PerfReportPayload::mode).toList());

        ServerPlayer vic = player("Vic");
        run(vic, "/warashi perf open");
        assertTrue(messaged(vic, "Client does not support the performance profiler window."));

        // Started by a player with the mod, the screen opens with the first sampled ticks, not with an empty report.
        run(alex, "/warashi perf analyze start 600");
        // Index 0 is the earlier perf open reply, and starting adds nothing at once. Index 1 is
        // the first live report, an OPEN with ticks, and index 2 is the first UPDATE.
        assertEquals(1, reports(alex).size());
        tickUntil(() -> reports(alex).size() > 2, "two live reports");
        assertEquals(PerfReportPayload.Mode.OPEN, reports(alex).get(1).mode());
        assertTrue(reports(alex).get(1).report().tickCount() > 0);
        assertEquals(PerfReportPayload.Mode.UPDATE, reports(alex).get(2).mode());
    }

    private static <T> List<T> received(ServerPlayer player, Class<T> type) {
        return player.connection.getConnection().receivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void mapViewersGetLiveReportsAndControlTheSession() throws Exception {
        start();
        ServerPlayer alex = player("Alex");
        ServerPlayer bob = player("Bob");
        send(alex, new PerfMapSubscriptionPayload(true));
        send(bob, new PerfMapSubscriptionPayload(true));
        // Bob, at op level 0, subscribes and toggles just as Alex will, yet even after two ticks
        // no session exists.
        send(bob, new PerfControlPayload(PerfControlPayload.Action.TOGGLE));
        tick(2);
        assertFalse(TicketPerfRuntime.isProfiling(), "a player without op may not start a session");

        send(alex, new PerfControlPayload(PerfControlPayload.Action.TOGGLE));
        assertTrue(TicketPerfRuntime.isProfiling());
        tickUntil(() -> reports(alex).stream().anyMatch(p -> p.profiling() && p.report().tickCount() > 0), "a live UPDATE");
        // Alex only subscribed to the map and never opened the screen, so every payload he got is
        // an UPDATE.
        assertTrue(reports(alex).stream().allMatch(p -> p.mode() == PerfReportPayload.Mode.UPDATE));

        send(alex, new PerfControlPayload(PerfControlPayload.Action.TOGGLE));
        assertFalse(TicketPerfRuntime.isProfiling());
        // The second toggle stops the session at once and pushes a last report, flagged as not
        // profiling, that keeps its sampled ticks.
        PerfReportPayload last = reports(alex).getLast();
        assertFalse(last.profiling());
        assertTrue(last.report().tickCount() > 0);

        send(alex, new PerfControlPayload(PerfControlPayload.Action.CLEAR));
        // CLEAR discards the kept report and pushes an empty one (tickCount 0) to the map viewer.
        assertNull(TicketPerfRuntime.currentReportOrNull());
        assertEquals(0L, reports(alex).getLast().report().tickCount());
        assertTrue(reports(bob).isEmpty(), "a player without op gets no live reports");

        // Waits for a WeakChunkPayload whose snapshot lists chunk (-22,0) with all 400 cobblestone
        // entities. Bob, without op, gets none.
        tickUntil(() -> received(alex, WeakChunkPayload.class).stream().flatMap(p -> p.snapshot().chunks().stream())
                .anyMatch(c -> c.chunkX() == -22 && c.chunkZ() == 0 && c.entityCount() == 400), "the weak chunk on Alex's map");
        assertTrue(received(bob, WeakChunkPayload.class).isEmpty());
        // Asks to clear the cobblestone item entities of that chunk. The job answers with a
        // correction for (-22,0) whose entry is empty.
        send(alex, new WeakChunkClearPayload("minecraft:overworld", -22, 0,
                new WeakEntityType(WeakEntityType.Kind.ITEM, "minecraft:cobblestone")));
        tickUntil(() -> !received(alex, WeakChunkCorrectionPayload.class).isEmpty(), "the correction after the clear");
        WeakChunkCorrectionPayload correction = received(alex, WeakChunkCorrectionPayload.class).getFirst();
        assertEquals(-22, correction.chunkX());
        assertTrue(correction.entry().isEmpty(), "the cleared chunk is no longer weak");
    }

    @Test
    void logoutAndServerStopLeaveNoViewerSessionOrJobBehind() throws Exception {
        start();
        ServerPlayer alex = player("Alex");
        send(alex, new PerfMapSubscriptionPayload(true));
        run(alex, "/warashi perf open");
        runOnConsole("warashi perf analyze start 600");
        tick(2);
        send(alex, new WeakChunkClearPayload("minecraft:overworld", -22, 0,
                new WeakEntityType(WeakEntityType.Kind.ITEM, "minecraft:cobblestone")));
        // Taking Alex off the player list ends his map subscription at once, and a direct push
        // afterwards reaches him neither as a map viewer nor as a screen viewer.
        assertTrue(PerfReportDelivery.isMapViewer(alex.getUUID()));
        server.getPlayerList().remove(alex);
        assertFalse(PerfReportDelivery.isMapViewer(alex.getUUID()));
        assertTrue(reportsAfterNextPush(alex).isEmpty(), "a player who left is no screen viewer");

        // Stopping the server must end the 600-second session and drop its report, the map viewers
        // and the clear queued for (-22,0). It must also leave no thread named
        // ServerWarashi-PerfSampler.
        server.stopServer();
        assertFalse(TicketPerfRuntime.isProfiling());
        assertNull(TicketPerfRuntime.currentReportOrNull());
        assertFalse(PerfReportDelivery.mapViewers().iterator().hasNext());
        assertTrue(WeakChunkClearJobs.tick(server).isEmpty(), "the queued clear was dropped");
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ServerWarashi-PerfSampler")));
    }

    private List<PerfReportPayload> reportsAfterNextPush(ServerPlayer player) {
        int before = reports(player).size();
        // Publishes the current report without waiting for a tick. The sublist returns only the
        // payloads this push added, counted from the size taken before it.
        PerfReportDelivery.publishNow(server, TicketPerfRuntime.currentReport(), false);
        return reports(player).subList(before, reports(player).size());
    }

    @Test
    void theReportNamesEachChunksOwner() throws Exception {
        server = TestServer.start(dir, WORLD);
        UUID steve = UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d");
        // Steve, offline, is recorded as having placed the loader at (-312,64,8), in chunk
        // (-20,0), before the first ticks, and the report below is expected to name him.
        LoaderStateData.get(server.overworld()).recordPlacedBy(ResourceLocation.parse("test:loader"), new BlockPos(-312, 64, 8), steve);
        tick(2);
        ServerPlayer alex = player("Alex");
        run(alex, "/warashi perf analyze start 600 false");
        tick(3);
        run(alex, "/warashi perf analyze stop");
        PerfReportData report = reports(alex).getLast().report();

        // Alex is credited with Self and with the c2me_notickvd ticket at (3,0), and Steve with
        // the loader. Team Base is a LOADER owner and the start ticket at (0,-20) counts as
        // SYSTEM.
        assertOwner(report, PerfReportData.AttributionKind.PLAYER, "Alex", "Self", "c2me_notickvd");
        assertOwner(report, PerfReportData.AttributionKind.PLAYER, "Steve", "test:loader");
        assertOwner(report, PerfReportData.AttributionKind.LOADER, "FTB Chunks / Base", "FTB Chunks / Base");
        assertOwner(report, PerfReportData.AttributionKind.SYSTEM, "System", "start");
    }

    private static void assertOwner(PerfReportData report, PerfReportData.AttributionKind kind, String name, String... sources) {
        // Takes the first owner with that kind and name, failing with the full owner list when
        // none matches. Every listed source must appear, and extra sources are allowed.
        PerfReportData.OwnerEntry owner = report.owners().stream()
                .filter(o -> o.kind() == kind && o.name().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(kind + " " + name + " not in " + report.owners()));
        List<String> names = owner.sources().stream().map(PerfReportData.OwnerSourceEntry::name).toList();
        for (String source : sources) {
            assertTrue(names.contains(source), name + " has source " + source + ": " + names);
        }
    }
}
