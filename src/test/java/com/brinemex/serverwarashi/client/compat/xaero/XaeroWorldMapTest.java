/*
 * Runs the client with Xaero's world map as the non-op Steve and checks the two ways the mod
 * appears on that map. Controls created through MapOverlayApi show only while the player's op
 * level gives the warashi command. A GuiMap rendered over a report in ClientPerfReportState draws
 * a heatmap quad per sampled or loader chunk, shows a tooltip for the hovered chunk and offers a
 * loader freeze in its right-click menu. Both tests share one client, started once for the class.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.api.client.map.MapOverlayApi;
import com.brinemex.serverwarashi.api.client.map.MapOverlayControls;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.client.ClientMain;
import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * The stand-in client with Xaero's map, as Steve (not an op), at block 8, 8; the map's GUI scale makes 2 blocks a
 * GUI pixel around the centre (320, 180), so chunk (2, 2) lies at (336, 196) and the loader's chunk (10, 0) at
 * (400, 180).
 */
class XaeroWorldMapTest {
    /**
     * Distance 4 brings the loader at (168, 64, 8), in chunk (10, 0), within range; Steve starts
     * at op level 0.
     */
    private static final String WORLD = """
            {"view_distance": 4, "simulation_distance": 4,
             "levels": {"minecraft:overworld": {"spawn": [8, 64, 8],
               "loaders": [{"controller": "examplemod:chunk_loader", "block": "examplemod:chunk_loader", "pos": [168, 64, 8]}]}},
             "players": [{"name": "Steve", "uuid": "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "op": 0, "online": true,
                          "modded": true, "dimension": "minecraft:overworld", "pos": [8, 64, 8]}]}
            """;
    /**
     * Static because the folder and the client are shared by both tests.
     */
    @TempDir
    static Path dir;
    private static Minecraft minecraft;

    @BeforeAll
    static void startClient() throws Exception {
        ClientMain.start(TestServer.worldFile(dir, WORLD), dir.resolve("world"), "Steve", true, true);
        minecraft = Minecraft.getInstance();
    }

    @AfterAll
    static void stopClient() {
        minecraft.disconnect();
    }

    private static void setOpLevel(int level) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        // The op change runs as a task on the server and is joined, so it is complete before the
        // client connection's handleCommands call.
        CompletableFuture.runAsync(() -> server.getPlayerList().op(minecraft.player.getGameProfile(), level), server)
                .join();
        minecraft.getConnection().handleCommands();
    }

    @Test
    void mapControlsShowOnlyWhileTheClientHasTheWarashiCommand() {
        List<Button> buttons = new ArrayList<>();
        MapOverlayControls controls = MapOverlayApi.createControls(XaeroMapIntegration.ID, buttons::add).orElseThrow();

        setOpLevel(0);
        controls.update();
        // Level 0 hides both buttons, and while they are hidden, the point (40, 10) no longer
        // counts as over the controls.
        assertEquals(List.of(false, false), buttons.stream().map(button -> button.visible).toList());
        assertFalse(controls.isMouseOver(40, 10));

        setOpLevel(2);
        controls.update();
        // At level 2 both buttons show, and (40, 10) falls on them.
        assertEquals(List.of(true, true), buttons.stream().map(button -> button.visible).toList());
        assertTrue(controls.isMouseOver(40, 10));
    }

    @Test
    void theWorldMapDrawsTheHeatmapWithItsTooltipAndOffersTheLoaderFreeze() {
        PerfReportData.ObjectCount hopper = new PerfReportData.ObjectCount(
                "HopperBlockEntity", "minecraft:hopper", TickDetailKind.BLOCK, 1, 40, 64, 40);
        PerfReportData.LoaderSourceEntry loader = new PerfReportData.LoaderSourceEntry("minecraft:overworld",
                "loader:1", "examplemod:chunk_loader", new PerfReportData.LoaderPosition(168, 64, 8), 0,
                List.of(new PerfReportData.LoaderRegion(9, -1, 3, 3)),
                new PerfReportData.LoaderControl(ResourceLocation.parse("examplemod:chunk_loader"),
                        new BlockPos(168, 64, 8), false, true));
        // Chunk (2, 2) holds 3.0 ms with one hopper and chunk (0, 0) holds 0.6 ms. The loader's
        // region starts at chunk (9, -1) and spans 3 by 3, chunks 9 to 11 by -1 to 1, centred on
        // its own chunk (10, 0).
        ClientPerfReportState.update(new PerfReportData(5L, 4.0, 5_000L, 0L, 100L, 5_000L, 1000,
                PerfReportData.SamplingMetadata.NONE, 0, 0, 0, 0, List.of(
                        new PerfReportData.ChunkEntry("minecraft:overworld", 2, 2, 0, 1, List.of(), List.of(hopper),
                                new PerfReportData.Metric(3.0, 4.0, 300L)),
                        new PerfReportData.ChunkEntry("minecraft:overworld", 0, 0, 0, 1, List.of(), List.of(),
                                new PerfReportData.Metric(0.6, 0.8, 60L))),
                List.of(), List.of(), List.of(loader)), false);
        GuiMap map = new GuiMap(null, new MapProcessor(), minecraft.player);
        minecraft.setScreen(map);
        // Clears earlier recorded draws, so only this frame's draws are counted below.
        VertexBuffer.clearRecentDraws();

        // By the class's scale, mouse (336, 196) is over chunk (2, 2), so the tooltip is that
        // chunk's.
        GuiGraphics frame = minecraft.renderFrame(336, 196, 0.0F);

        Map<String, Integer> body = new HashMap<>();
        // Keeps pass-1 heatmap draws; each four vertices form one quad, keyed by its first vertex,
        // which here sits at the chunk's centre block, such as 40, 40 for chunk (2, 2) and 168, 8
        // for chunk (10, 0).
        VertexBuffer.recentDraws().stream()
                .filter(draw -> draw.shader().equals("serverwarashi:chunk_heatmap")
                        && draw.uniforms().get("Pass").equals(List.of(1)))
                .forEach(draw -> {
                    List<MeshData.Vertex> vertices = draw.mesh().vertices();
                    for (int i = 0; i < vertices.size(); i += 4) {
                        body.put(vertices.get(i).x() + "," + vertices.get(i).y(), vertices.get(i).color());
                    }
                });
        // Two sampled chunks plus nine loader chunks make 11.
        assertEquals(11, body.size(), "the two sampled chunks and the loader's 3x3 chunks");
        // Compares alpha, the top byte of the ARGB colour: 3.0 ms must be more opaque than 0.6 ms.
        assertTrue(body.get("40.0,40.0") >>> 24 > body.get("8.0,8.0") >>> 24, "the hot chunk is drawn hotter");
        // The lowest colour bit flags an open edge: 0 for the centre chunk (10, 0), 1 for chunk
        // (9, 0) on the area's border.
        assertEquals(0, body.get("168.0,8.0") & 1, "the loader's own chunk has no open edge");
        assertEquals(1, body.get("152.0,8.0") & 1, "the loader area's border chunks are weak-edged");
        assertEquals(List.of("MSPT: 3.000", "Max: 4.000 ms", "Top block entities:", "minecraft:hopper x1"),
                frame.lastTooltip());

        // Right button at (400, 180), which is over the loader's chunk (10, 0).
        map.mouseClicked(400, 180, 1);
        assertEquals(List.of("X: 168, Z: 8", "Freeze examplemod:chunk_loader"),
                map.openMenu().stream().map(RightClickOption::getDisplayName).toList());
    }
}
