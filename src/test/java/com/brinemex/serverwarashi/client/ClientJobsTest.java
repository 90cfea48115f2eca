/*
 * Drives the client-side handling of performance reports, loader control results and weak-chunk
 * snapshots from end to end. Each test starts a fresh client with its integrated server in the
 * temp folder and sends payloads through WarashiNetwork to the one player. It then reads the
 * result from the screen, the chat, and the ClientPerfReportState and ClientWeakChunkState
 * snapshots. Commands go over the client connection and clicks through a rendered frame, so each
 * action is followed by a tick before its effect is checked. The stop method tears both down after
 * every test.
 */
package com.brinemex.serverwarashi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.client.screen.PerfReportScreen;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;
import com.brinemex.serverwarashi.common.network.LoaderControlStatePayload;
import com.brinemex.serverwarashi.common.network.PerfReportPayload.Mode;
import com.brinemex.serverwarashi.common.network.WarashiNetwork;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ModLoader;

/**
 * The client side on the stand-in client with its integrated server, both ticked on the test thread. The local
 * player "Dev" (op) joins at the overworld spawn (8, 64, 8); the nether is the second level. Screen clicks are at
 * GUI coordinates of the 640x360 window, where the profiler screen draws its controls.
 */
class ClientJobsTest {
    /**
     * Distances of 2 keep the loaded area small; the empty nether level lets a report row point
     * into a second dimension.
     */
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2,
             "levels": {"minecraft:overworld": {"spawn": [8, 64, 8]}, "minecraft:the_nether": {}}}
            """;
    /**
     * Controller id of the loader in the loader control test; the chat line checked there names
     * it.
     */
    private static final ResourceLocation LOADER = ResourceLocation.parse("examplemod:chunk_loader");

    @TempDir
    Path dir;
    private Minecraft minecraft;
    private IntegratedServer server;

    private void start() throws Exception {
        minecraft = TestServer.startClient(dir, WORLD);
        server = minecraft.getSingleplayerServer();
        tick(2);
    }

    @AfterEach
    void stop() {
        // Null when start never finished; the client disconnects before its integrated server is
        // stopped.
        if (server != null) {
            minecraft.disconnect();
            server.stopServer();
        }
    }

    private void tick(int ticks) {
        TestServer.tick(minecraft, ticks);
    }

    /** Ticks until the condition holds; sampling runs on its own threads, so this may take some ticks. */
    private void tickUntil(BooleanSupplier condition, String what) {
        TestServer.tickUntil(() -> tick(1), condition, what);
    }

    private void command(String line) {
        // The command travels over the connection; the tick after it runs the server so the
        // command has executed before the caller checks its effect.
        minecraft.getConnection().sendCommand(line);
        tick(1);
    }

    /** A left click where the mouse is, on the frame drawn there, as the player sees it. */
    private void click(int x, int y) {
        // Rendering at this mouse position lays out the screen's widgets, so the click lands on
        // what was drawn; the tick then lets anything the click sent reach the server.
        minecraft.renderFrame(x, y, 0.0F);
        minecraft.screen.mouseClicked(x, y, 0);
        tick(1);
    }

    private ServerPlayer player() {
        // The client's player is the only one on the integrated server, so index 0 is Dev.
        return server.getPlayerList().getPlayers().get(0);
    }

    private String lastChat() {
        List<Component> messages = minecraft.gui.getChat().getMessages();
        // An empty chat gives an empty string, so the startsWith checks fail instead of throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    private void clientConfig(String mode) throws Exception {
        // Writes the client config into the world's config folder and reloads it at once;
        // perf_output_mode decides what a DISPLAY report does.
        Path config = Files.createDirectories(dir.resolve("world/config"));
        Files.writeString(config.resolve("serverwarashi-client.toml"), "perf_output_mode = \"" + mode + "\"\n");
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, config);
    }

    private static PerfReportData report(long id, List<PerfReportData.TickableEntry> tickables,
                                         List<PerfReportData.LoaderSourceEntry> loaders) {
        // A report with the given id at 2.0 MSPT, empty apart from its tickables and loader
        // sources; the CHAT summary below begins with these 2.00 MSPT.
        return new PerfReportData(id, 2.0, 5_000L, System.currentTimeMillis(), 100L, 500L, 1000, 0, 0, 0, 0,
                List.of(), tickables, List.of(), loaders);
    }

    private static PerfReportData.TickableEntry hopper(String dimension, int x, double mspt, long samples) {
        // A hopper at (x, 64, 8) whose mean and max MSPT are the same value; clicking its
        // coordinate moves the player to x + 0.5, so 100 becomes 100.5.
        return new PerfReportData.TickableEntry(TickType.BLOCK_ENTITY, dimension, "HopperBlockEntity", "minecraft:hopper",
                TickDetailKind.BLOCK, 0, true, x, 64, 8, false, "", new PerfReportData.Metric(mspt, mspt, samples));
    }

    @Test
    void reportModesOpenRefreshOrDisplayAsClientSetupSays() throws Exception {
        start();
        // With no screen open, UPDATE only stores the report in the client state.
        WarashiNetwork.sendPerfReport(player(), report(1, List.of(), List.of()), Mode.UPDATE, false);
        assertNull(minecraft.screen, "UPDATE only refreshes an open screen");
        assertEquals(1, ClientPerfReportState.snapshot().report().reportId());

        command("warashi perf open");
        PerfReportScreen opened = assertInstanceOf(PerfReportScreen.class, minecraft.screen);
        // The last argument true is what the snapshot reports as profiling below.
        WarashiNetwork.sendPerfReport(player(), report(2, List.of(), List.of()), Mode.OPEN, true);
        WarashiNetwork.sendPerfReport(player(), report(3, List.of(), List.of()), Mode.UPDATE, true);
        assertSame(opened, minecraft.screen, "OPEN and UPDATE refresh the open screen in place");
        assertEquals(3, ClientPerfReportState.snapshot().report().reportId());
        assertTrue(ClientPerfReportState.snapshot().profiling());

        // DISPLAY follows perf_output_mode: SCREEN (default) opens a new screen, CHAT writes the text, BOTH does both.
        WarashiNetwork.sendPerfReport(player(), report(4, List.of(), List.of()), Mode.DISPLAY, false);
        // Under the default SCREEN mode, DISPLAY replaces the open screen with a new one and
        // writes nothing to chat.
        assertNotSame(opened, assertInstanceOf(PerfReportScreen.class, minecraft.screen));
        assertFalse(lastChat().startsWith("Performance profile"));
        // Closed so the CHAT case can show that no screen opens.
        minecraft.setScreen(null);
        clientConfig("CHAT");
        WarashiNetwork.sendPerfReport(player(), report(5, List.of(), List.of()), Mode.DISPLAY, false);
        assertNull(minecraft.screen);
        assertTrue(lastChat().startsWith("Performance profile: 2.00 MSPT"), lastChat());
        // Chat size before BOTH, so the next check proves exactly one line is added.
        int lines = minecraft.gui.getChat().getMessages().size();
        clientConfig("BOTH");
        WarashiNetwork.sendPerfReport(player(), report(6, List.of(), List.of()), Mode.DISPLAY, false);
        assertInstanceOf(PerfReportScreen.class, minecraft.screen);
        assertEquals(lines + 1, minecraft.gui.getChat().getMessages().size());
        assertTrue(lastChat().startsWith("Performance profile"), lastChat());
    }

    @Test
    void profilerScreenTabsSortingPagingCoordinatesAndSessionButton() throws Exception {
        start();
        command("warashi perf open");
        PerfReportScreen screen = assertInstanceOf(PerfReportScreen.class, minecraft.screen);
        // 31 hoppers, two pages: the hottest has the fewest samples; the one with most samples is in the nether.
        List<PerfReportData.TickableEntry> hoppers = new ArrayList<>();
        // Hopper i sits at x = 100 + 16i with 31 - i MSPT and i + 1 samples. Hopper 0 (x 100, 31
        // ms, 1 sample) is the hottest, and hopper 30 (x 580, 1 ms, 31 samples) is in the nether.
        // Sorted by samples, hopper 0 comes last and falls on the second page.
        for (int i = 0; i < 31; i++) {
            hoppers.add(hopper(i == 30 ? "minecraft:the_nether" : "minecraft:overworld", 100 + i * 16, 31 - i, i + 1));
        }
        WarashiNetwork.sendPerfReport(player(), report(7, hoppers, List.of()), Mode.UPDATE, false);

        click(139, 52); // Tickables tab
        // Sorted by MSPT, the first row is hopper 0, so its coordinate click puts the player at x
        // 100.5 in the overworld.
        click(225, 140); // first row's coordinate: the hottest hopper, by MSPT
        assertEquals(Level.OVERWORLD, player().level().dimension());
        assertEquals(100.5, player().getX());
        // After this sort the first row is hopper 30, with the most samples, at x 580 in the
        // nether.
        click(580, 124); // Samples column
        click(225, 140);
        assertEquals("minecraft:the_nether", player().level().dimension().location().toString(), "execute in the hopper's dimension");
        assertEquals(580.5, player().getX());
        assertEquals("minecraft:the_nether", minecraft.level.dimension().location().toString(), "the client follows its player");
        assertEquals(580.5, minecraft.player.getX());
        // The first row of page two is hopper 0 again, back in the overworld at 100.5.
        click(124, 90); // ">": the second page holds the hopper with the fewest samples
        click(225, 140);
        assertEquals(Level.OVERWORLD, player().level().dimension());
        assertEquals(100.5, player().getX());
        assertSame(screen, minecraft.screen);

        // The same button toggles: it starts a session, and once live reports arrive the next
        // click stops it.
        click(50, 72); // Start
        assertTrue(TicketPerfRuntime.isProfiling());
        tickUntil(() -> ClientPerfReportState.snapshot().profiling(), "a live report");
        click(50, 72); // now Stop
        assertFalse(TicketPerfRuntime.isProfiling());
    }

    @Test
    void closingTheScreenEndsTheServersLivePushes() throws Exception {
        start();
        command("warashi perf open");
        assertInstanceOf(PerfReportScreen.class, minecraft.screen);
        command("warashi perf analyze start 60 false");
        tickUntil(() -> ClientPerfReportState.snapshot().profiling(), "a live report");
        // Two pushes are awaited, so the screen is known to receive repeated live updates before
        // it closes.
        long pushed = ClientPerfReportState.snapshot().revision();
        tickUntil(() -> ClientPerfReportState.snapshot().revision() > pushed, "another live report");

        minecraft.screen.onClose();
        // Revision held at the close; any later push would raise it.
        long closedAt = ClientPerfReportState.snapshot().revision();
        long serverTicks = TicketPerfRuntime.currentReport().tickCount();
        // More than three fresh sampled ticks show the session kept running after the close, so a
        // push would have had its chance.
        tickUntil(() -> TicketPerfRuntime.currentReport().tickCount() > serverTicks + 3, "more sampled ticks");
        tick(2); // a snapshot published off the server thread goes out at the next tick
        assertEquals(closedAt, ClientPerfReportState.snapshot().revision(), "no push after the screen closed");

        // No longer a viewer, the player gets the stopped session's report as DISPLAY: a screen opens again.
        command("warashi perf analyze stop");
        assertInstanceOf(PerfReportScreen.class, minecraft.screen);
    }

    @Test
    void loaderControlResultAndWeakChunksReachTheClientState() throws Exception {
        start();
        // The state payload below names the same dimension, controller and position as this
        // report's loader.
        BlockPos pos = new BlockPos(328, 64, 40);
        PerfReportData.LoaderSourceEntry loader = new PerfReportData.LoaderSourceEntry("minecraft:overworld",
                "loader", "Chunk loader", new PerfReportData.LoaderPosition(328, 64, 40), 0, List.of(),
                new PerfReportData.LoaderControl(LOADER, pos, false, true));
        WarashiNetwork.sendPerfReport(player(), report(8, List.of(), List.of(loader)), Mode.UPDATE, false);
        // Report id 8 matches the report just sent. The flags true and false with status APPLIED
        // end up as the entry's manuallyFrozen and working, plus a chat line.
        WarashiNetwork.sendLoaderControlState(player(), new LoaderControlStatePayload(8,
                Level.OVERWORLD.location(), LOADER, pos, true, false, LoaderControlStatePayload.Status.APPLIED));
        assertEquals("Loader examplemod:chunk_loader frozen.", lastChat());
        PerfReportData.LoaderControl control = ClientPerfReportState.snapshot().report().loaderSources().get(0).control();
        assertTrue(control.manuallyFrozen());
        assertFalse(control.working());

        WeakEntityType cobble = new WeakEntityType(WeakEntityType.Kind.ITEM, "minecraft:cobblestone");
        // Both snapshots are sent, but only the overworld one is kept, because Dev stands in the
        // overworld.
        WarashiNetwork.sendWeakChunks(player(), new WeakChunkSnapshot("minecraft:overworld", 1L,
                List.of(new WeakChunkSnapshot.ChunkEntry(2, 3, 300, Map.of(cobble, 300)))), 1L, true);
        WarashiNetwork.sendWeakChunks(player(), new WeakChunkSnapshot("minecraft:the_nether", 2L, List.of()), 1L, true);
        // This tick delivers the weak-chunk packets before the state is read.
        tick(1);
        ClientWeakChunkState.Snapshot weak = ClientWeakChunkState.snapshot();
        assertEquals("minecraft:overworld", weak.dimension(), "the nether's payload is not for this player's level");
        assertEquals(300, weak.chunks().get(0).entityCount());
    }
}
