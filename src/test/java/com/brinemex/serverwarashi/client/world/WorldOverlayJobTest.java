/*
 * Runs a whole client session against the JSON world and checks the world overlay end to end. The
 * test first writes the client config that switches the overlay on, starts the client with its
 * singleplayer server, and starts a perf analysis through a chat command. It then waits until the
 * hotspots that reach ClientPerfWorldState name the hopper, the zombie and the items, and inspects
 * the beam and marker draws that one rendered frame records. Last, it switches the overlay off
 * mid-session and checks that no further hotspot revisions arrive and that nothing is drawn. The
 * helpers share the minecraft and server fields that the test sets.
 */
package com.brinemex.serverwarashi.client.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import com.brinemex.serverwarashi.client.state.ClientPerfMapState;
import com.brinemex.serverwarashi.client.state.ClientPerfWorldState;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ModLoader;
import standin.client.GlContext;

/**
 * The in-world overlay on the stand-in client: a hopper, a zombie and a pile of cobblestone, all busy, in chunk (0,0)
 * and (1,1) near the player at the spawn; chunk (0,0) itself also burns 3 ms a tick, enough to be dangerous.
 */
class WorldOverlayJobTest {
    /**
     * Spawn (8,64,8), the hopper (12,64,4) and the zombie (4.5,64,12.5) all lie in chunk (0,0),
     * and the cobblestone at (16.5,64,16.5) lies in chunk (1,1). The work_us values are costs in
     * microseconds a tick: 3000 is the chunk's 3 ms and 800 is the hopper's 0.8 ms.
     */
    private static final String WORLD = """
            {"view_distance": 2, "simulation_distance": 2,
             "levels": {"minecraft:overworld": {"spawn": [8, 64, 8],
               "chunks": [{"chunk": [0, 0], "work_us": 3000}],
               "block_entities": [{"type": "minecraft:hopper", "pos": [12, 64, 4], "work_us": 800}],
               "entities": [{"type": "minecraft:zombie", "pos": [4.5, 64, 12.5], "work_us": 600}],
               "items": [{"item": "minecraft:cobblestone", "pos": [16.5, 64, 16.5], "count": 20, "work_us": 60}]}}}
            """;

    /**
     * Root of the client's files; overlay writes its config under dir/world/config.
     */
    @TempDir
    Path dir;
    private Minecraft minecraft;
    private IntegratedServer server;

    @AfterEach
    void stop() {
        // Null when startClient failed, in which case there is no session to disconnect or server
        // to stop.
        if (server != null) {
            minecraft.disconnect();
            server.stopServer();
        }
    }

    private void tick(int ticks) {
        TestServer.tick(minecraft, ticks);
    }

    /**
     * Advances one client tick at a time until the condition holds; what describes the awaited
     * state.
     */
    private void tickUntil(BooleanSupplier condition, String what) {
        TestServer.tickUntil(() -> tick(1), condition, what);
    }

    /**
     * Writes a one-key client TOML and reloads the CLIENT configs from it. It is used once before
     * startup and again mid-session to switch the overlay off.
     */
    private void overlay(boolean enabled) throws Exception {
        Path config = Files.createDirectories(dir.resolve("world/config"));
        Files.writeString(config.resolve("serverwarashi-client.toml"), "world_overlay_enabled = " + enabled + "\n");
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, config);
    }

    private static long hotspots(TickDetailKind kind) {
        return ClientPerfWorldState.snapshot().hotspots().stream().filter(h -> h.detailKind() == kind).count();
    }

    /**
     * Both draw recorders are cleared before rendering, so the returned list and
     * GlContext.recentInstancedDraws hold only this frame's draws. Instanced draws are not in the
     * returned list and are read from GlContext.
     */
    private List<VertexBuffer.Draw> frame() {
        VertexBuffer.clearRecentDraws();
        GlContext.clearRecentInstancedDraws();
        minecraft.renderFrame(0, 0, 0.0F);
        return VertexBuffer.recentDraws();
    }

    @Test
    void theOverlayFollowsALiveSessionWithMarkersAndBeamsAndLetsGoWhenDisabled() throws Exception {
        overlay(true);
        minecraft = TestServer.startClient(dir, WORLD);
        server = minecraft.getSingleplayerServer();
        tick(2);

        // The session's screen shows it live; closed, the overlay alone keeps asking for the world's hot objects.
        minecraft.getConnection().sendCommand("warashi perf analyze start 600");
        // The analysis command opens a screen; the test waits until the map state reports
        // profiling before closing it.
        tickUntil(() -> ClientPerfMapState.snapshot().profiling(), "a live report");
        minecraft.screen.onClose();
        // Requiring a revision above closedAt + 1 means at least two hotspot updates arrived after
        // the screen closed.
        long closedAt = ClientPerfWorldState.snapshot().clientRevision();
        // The zombie's numeric registry id, compared below with each hotspot's registryId.
        int zombie = BuiltInRegistries.ENTITY_TYPE.getId(
                BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse("minecraft:zombie")).orElseThrow());
        // Exactly one BLOCK hotspot (the hopper), at least 10 ITEM hotspots out of the 20
        // cobblestone items, and an ENTITY hotspot carrying the zombie's id.
        tickUntil(() -> ClientPerfWorldState.snapshot().clientRevision() > closedAt + 1
                && hotspots(TickDetailKind.BLOCK) == 1 && hotspots(TickDetailKind.ITEM) >= 10
                && ClientPerfWorldState.snapshot().hotspots().stream().anyMatch(h -> h.registryId() == zombie
                        && h.detailKind() == TickDetailKind.ENTITY), "the hopper, the zombie and the items as world hotspots");
        var hopper = ClientPerfWorldState.snapshot().hotspots().stream()
                .filter(h -> h.detailKind() == TickDetailKind.BLOCK).findFirst().orElseThrow();
        // The hotspot key packs the hopper's block position into a long, the same way
        // BlockPos.asLong does.
        assertEquals(BlockPos.asLong(12, 64, 4), hopper.key().blockPosition());
        assertTrue(hopper.metric().mspt() > 0.3, "the hopper's 0.8 ms a tick: " + hopper.metric());
        var map = ClientPerfMapState.snapshot().report();
        // With the screen closed, the report carries only chunks, with no tickables or owners, and
        // it still includes chunk (0,0).
        assertTrue(map.tickables().isEmpty() && map.owners().isEmpty(), "the world projection of the live report");
        assertTrue(map.chunks().stream().anyMatch(c -> c.chunkX() == 0 && c.chunkZ() == 0));

        // All beams arrive in a single draw with the beam shader.
        List<VertexBuffer.Draw> beams = frame().stream().filter(d -> d.shader().equals("serverwarashi:world_perf_beam")).toList();
        assertEquals(1, beams.size());
        int vertices = beams.getFirst().vertexCount();
        // At 16 vertices per beam (two planes, each drawn on both sides), n beams give 16n
        // vertices.
        assertTrue(vertices >= 16 && vertices % 16 == 0, "a beam over chunk (0,0) at least: two crossed planes, both sides");
        // The markers: the hopper's buffer and the zombie's and pile's, each drawn in five passes; the label pass
        // draws one instance a marker. The hopper's top centre is read back relative to the camera's x and z.
        List<GlContext.InstancedDraw> labels = GlContext.recentInstancedDraws().stream()
                .filter(d -> d.shader().equals("serverwarashi:world_perf_object")
                        && d.uniforms().get("RenderPass").equals(List.of(3))).toList();
        // The label pass is the one whose RenderPass uniform is 3. Its first draw holds 1 instance
        // (the hopper) and its second holds 2 (the zombie and the pile).
        assertEquals(List.of(1, 2), labels.stream().map(GlContext.InstancedDraw::instances).toList());
        float[] hopperTexels = labels.getFirst().bufferTextures().get("MarkerData");
        assertEquals(16, hopperTexels.length);
        // The camera sits at x 8.5, z 8.5, so the hopper's top centre (12.5, 65, 4.5) reads back
        // as (4, 65.04, -4), with y lifted by 0.04.
        assertArrayEquals(new float[] {12.5f - 8.5f, 65.04f, 4.5f - 8.5f}, Arrays.copyOf(hopperTexels, 3), 1e-4f);
        // Two marker buffers times five passes gives 10 instanced draws.
        assertEquals(10, GlContext.recentInstancedDraws().size());

        // Disabled, with the map closed: no more hotspots are asked for, and the overlay draws nothing.
        overlay(false);
        // Two ticks pass before the revision is recorded, so disabledAt is read only after the
        // config change.
        tick(2);
        long disabledAt = ClientPerfWorldState.snapshot().clientRevision();
        long serverTicks = TicketPerfRuntime.currentReport().tickCount();
        // More than 40 further sampled server ticks give the client time in which it could have
        // asked for hotspots; the revision must still equal disabledAt.
        tickUntil(() -> TicketPerfRuntime.currentReport().tickCount() > serverTicks + 40, "more sampled ticks");
        tick(2);
        assertEquals(disabledAt, ClientPerfWorldState.snapshot().clientRevision());
        assertTrue(frame().isEmpty());
        assertTrue(GlContext.recentInstancedDraws().isEmpty());
        // An empty set shows the overlay holds no GL objects once disabled.
        assertEquals(Set.of(), GlContext.objectNames());
    }
}
