/*
 * Checks the ticket-owner section the mod adds to watchdog crash reports. hangAndReadReport writes
 * the mod's config and starts the server, then queues a task that blocks on a latch and runs the
 * server loop on its own thread. The blocked task holds the tick past the 500 ms max tick time, so
 * the watchdog saves a crash report and stops the server, and the test reads that report. The
 * third test skips the hang: it pauses the loader's chunk and calls the appender directly on a
 * hand-made CrashReport.
 */
package com.brinemex.serverwarashi.common.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.common.core.ticket.PauseableTicket;
import com.brinemex.serverwarashi.common.core.ticket.TicketPauseBatch;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import net.minecraft.CrashReport;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stand-in dedicated server with a 500 ms max tick time runs on its own thread until a queued task hangs it; its
 * watchdog then saves a crash report and stops the run. A chunk loader keeps chunk (10,0) loaded and a player
 * stands at chunk (0,0); the nether has no tickets.
 */
class WatchdogTicketReportTest {
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2, "max_tick_time": 500,
             "levels": {"minecraft:overworld": {
               "loaders": [{"controller": "test:loader", "block": "test:loader", "pos": [168, 64, 8]}],
               "block_entities": [{"type": "test:machine", "pos": [170, 64, 10]}]},
               "minecraft:the_nether": {}},
             "players": [{"name": "Alex", "uuid": "6f1c2b4e-3a5d-4e7f-9a0b-1c2d3e4f5a6b", "online": true, "pos": [8, 64, 8]}]}
            """;

    @TempDir
    Path dir;

    /** Runs the server until its watchdog stops it after a hang, then reads the one crash report it saved. */
    private String hangAndReadReport(String config) throws Exception {
        // The config is written before start so the server reads it. The first test passes an
        // empty config and still expects the section; the second turns it off with one key.
        Path configDir = Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.writeString(configDir.resolve("serverwarashi-server.toml"), config);
        MinecraftServer server = TestServer.start(dir, WORLD);
        CountDownLatch release = new CountDownLatch(1);
        // This queued task blocks the server's tick until release is counted down, and it keeps
        // the thread's interrupt flag if interrupted.
        server.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // runServer blocks until the server stops, so it runs on its own thread while this one
        // polls.
        Thread serverThread = new Thread(server::runServer, "Server thread");
        serverThread.start();
        // 10_000_000_000 ns is 10 s; polling every 20 ms gives about 500 checks at most.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (server.isRunning() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        // The release comes only after the loop, so the blocked task ends and runServer can
        // return. join then waits up to 10 s.
        release.countDown();
        serverThread.join(10_000);
        assertFalse(server.isRunning(), "the watchdog stops the hung server");
        try (Stream<Path> reports = Files.list(dir.resolve("world/crash-reports"))) {
            List<Path> files = reports.toList();
            assertEquals(1, files.size());
            return Files.readString(files.getFirst());
        }
    }

    @Test
    void theWatchdogReportNamesTheTicketOwnersOfEachDimension() throws Exception {
        String report = hangAndReadReport("");

        assertTrue(report.contains("Description: Watching Server"), report);
        // The loader at x=168 and the machine at x=170 both lie in chunk (10,0): 1 chunk, 1 block
        // entity, 0 entities. Alex is listed after it, with his counts left unchecked.
        assertTrue(report.contains("""
                -- ServerWarashi Ticket Info --
                Details:
                \tActive ticket owners: Dimension: minecraft:overworld
                Running ticket owners:
                - Block{test:loader}@(168, 64, 8) (chunks=1, BE=1, E=0)
                """), report);
        assertTrue(report.contains("\n- Alex@(8, 64, 8) (chunks="), report);
    }

    @Test
    void withTheSwitchOffTheReportHasNoTicketInfo() throws Exception {
        String report = hangAndReadReport("watchdog_ticket_report_enabled = false\n");

        assertTrue(report.contains("Description: Watching Server"), report);
        assertFalse(report.contains("ServerWarashi Ticket Info"), report);
    }

    @Test
    void aPausedLoaderIsNoRunningOwnerAndADimensionWithoutOwnersSaysSo() throws Exception {
        MinecraftServer server = TestServer.start(dir, WORLD);
        try {
            server.tickServer(() -> true);
            TicketPauseBatch pause = new TicketPauseBatch(server.overworld());
            // Pausing chunk (10,0) with the auto reason is expected to give a flush result of 1,
            // so only Alex remains a running owner.
            pause.applyChunks(List.of(ChunkPos.asLong(10, 0)), true, PauseableTicket.PAUSE_REASON_AUTO);
            assertEquals(1, pause.flush());
            CrashReport report = new CrashReport("Watching Server", new Error("Watchdog"));

            ServerWatchdogTicketAppender.appendTicketInfoToReport(report, server.getAllLevels());

            // chunks=25 is Alex's 5×5 area for view distance 2, that is (2·2+1)². The nether, with
            // no tickets, gets the no-owners line.
            assertTrue(report.getFriendlyReport().contains("""
                    \tActive ticket owners: Dimension: minecraft:overworld
                    Running ticket owners:
                    - Alex@(8, 64, 8) (chunks=25, BE=0, E=1)
                    Dimension: minecraft:the_nether
                    Running ticket owners:
                    No active ticket owners.
                    """), report.getFriendlyReport());
        } finally {
            server.stopServer();
        }
    }
}
