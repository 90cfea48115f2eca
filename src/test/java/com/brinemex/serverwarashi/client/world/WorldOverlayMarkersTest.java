/*
 * Tests the two halves of the object markers. The first test feeds item inputs to
 * WorldEntityFlameClusters.cluster and checks the float layout that
 * WorldPerfObjectBuffers.encodeMarker writes for a marker, including how the label's microseconds
 * split into two words and where large values are capped. The second test loads a client config
 * that limits the markers to 2, applies a five-entry hotspot payload to ClientPerfWorldState, and
 * renders once against a level that records its block-entity lookups. This shows that only the two
 * hottest entries are looked up, hottest first.
 */
package com.brinemex.serverwarashi.client.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinemex.serverwarashi.client.state.ClientPerfWorldState;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData.Metric;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex.Key;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.network.PerfWorldHotspotPayload;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ModLoader;

class WorldOverlayMarkersTest {
    /**
     * Builds a box 0.25 wide and 0.25 tall whose base is centred on (x, 64, z).
     */
    private static WorldEntityFlameClusters.Input item(double x, double z, int id) {
        // Half a millisecond a tick over 100 ticks; the item moved 0.1 east since the last tick.
        return new WorldEntityFlameClusters.Input(new AABB(x - 0.125, 64, z - 0.125, x + 0.125, 64.25, z + 0.125),
                new Metric(0.5, 1.0, 50), 100, id, -0.1, 0.0, 0.0);
    }

    /**
     * Allocates room for exactly one marker. The upload origin (-0.5, 0.5) is subtracted from x
     * and z, so a centre at x 1.0, z 1.0 encodes as 1.5 and 0.5.
     */
    private static float[] encode(WorldEntityFlameClusters.Marker marker) {
        FloatBuffer buffer = FloatBuffer.allocate(WorldPerfObjectBuffers.FLOATS_PER_MARKER);
        WorldPerfObjectBuffers.encodeMarker(marker, new WorldPerfObjectBuffers.UploadOrigin(-0.5, 0.5), buffer);
        return buffer.array();
    }

    /** The label value as the shader decodes it from the two words. */
    private static long labelMicros(float[] texels) {
        // Texel 8 is the low word and texel 9 is the high word offset by 32,768. For 40,000,000
        // the high word is 32,768 + 1,220 and the low word is 23,040, giving 1,220 × 32,768 +
        // 23,040.
        return ((long) texels[9] - 32_768L) * 32_768L + (long) texels[8];
    }

    @Test
    void anItemPileBecomesOneMarkerWhoseTexelsCarryItsSummedCost() {
        var markers = WorldEntityFlameClusters.cluster(
                List.of(item(0.5, 0.5, 1), item(1.5, 0.5, 2), item(40.5, 0.5, 3), item(0.5, 1.5, 4)), 100);
        // The three items within a block of each other form one pile, and the item at x 40.5 stays
        // alone.
        assertEquals(2, markers.size());
        var pile = markers.stream().filter(m -> m.x() < 10).findFirst().orElseThrow();
        assertEquals(3, pile.visual().count());
        // Each of the pile's three inputs adds (0.5, 1.0, 50), giving (1.5, 3.0, 150).
        assertEquals(new Metric(1.5, 3.0, 150), pile.metric());

        float[] texels = encode(pile);
        // Texels 4 to 6 hold this colour's red, green and blue bytes scaled to 0–1.
        int rgb = WorldOverlayMath.colorRgb(1.5);
        // The pile's box spans x and z from 0.375 to 1.625, so its centre is (1.0, 1.0). Texels 12
        // to 14 hold that point 0.1 further west, from each input's -0.1.
        assertArrayEquals(new float[] {
                // Top centre of the pile's box, x and z from the upload origin, y lifted; strength 1.5 * 1024.
                1.5f, 64.29f, 0.5f, 1536,
                (rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f, pile.phase(),
                // 1500 us; a full label from one sample a tick.
                1500, 32_768, 1.0f, 0,
                1.4f, 64.29f, 0.5f, 0}, texels, 1e-5f);
        assertEquals(1500, labelMicros(texels));

        // 40 s a tick needs the high word; past the cap the label stops at the overflow value and the strength
        // word at its 15 bits.
        var slow = new WorldEntityFlameClusters.Marker(new WorldEntityFlameClusters.Anchor(0, 64, 0),
                new Metric(40_000.0004, 40_000.0004, 4000), new WorldEntityFlameClusters.Visual(40.0, 9, 1));
        // 40,000.0004 ms is 40,000,000.4 µs, which truncates to 40,000,000 in the label; the
        // strength word stops at 32,767, the largest 15-bit value.
        assertEquals(40_000_000, labelMicros(encode(slow)));
        assertEquals(32_767, encode(slow)[3]);
        var stuck = new WorldEntityFlameClusters.Marker(new WorldEntityFlameClusters.Anchor(0, 64, 0),
                new Metric(2.0e6, 2.0e6, 1), new WorldEntityFlameClusters.Visual(0.01, 9, 1));
        // 2.0e6 ms is 2e9 µs, past the cap, so the label reads 1,000,000,000.
        assertEquals(1_000_000_000L, labelMicros(encode(stuck)));
    }

    @Test
    void theMarkerLimitKeepsOnlyTheHottestHotspotsForUpload(@TempDir Path dir) throws Exception {
        // The mod has to be loaded for the client side before its config and shaders are
        // registered.
        ModLoader.load(Dist.CLIENT);
        Files.writeString(dir.resolve("serverwarashi-client.toml"), """
                world_overlay_enabled = true
                world_overlay_marker_limit = 2
                """);
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, dir);
        WorldPerfOverlayShaders.register(new RegisterShadersEvent(ResourceProvider.fromClassLoader(getClass().getClassLoader())));
        var entries = new ArrayList<PerfWorldHotspotPayload.Entry>();
        // The last two numbers grow with i, so the entry at x 5 ranks hottest, x 4 next, and so on
        // down to x 1.
        for (int i = 1; i <= 5; i++) {
            entries.add(new PerfWorldHotspotPayload.Entry(Key.blockEntity(i, 64, 0), TickDetailKind.BLOCK, 1, 1, 100L * i, 256 * i));
        }
        ClientPerfWorldState.apply(new PerfWorldHotspotPayload(1, 0, 0, 100, 1_000_000L,
                ResourceLocation.parse("minecraft:overworld"), true, entries, List.of()));

        List<BlockPos> lookedUp = new ArrayList<>();
        // Every chunk reports as present, so no entry is skipped for an unloaded chunk. Each
        // block-entity lookup is recorded, and the null it returns means no block entity is found.
        ClientLevel level = new ClientLevel(null, Level.OVERWORLD) {
            @Override
            public boolean hasChunkAt(BlockPos pos) {
                return true;
            }

            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                lookedUp.add(pos.immutable());
                return null;
            }
        };
        var event = new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, new Camera(null, new Vec3(0, 65, 0), false),
                partial -> 0.0f, new Matrix4f(), new Matrix4f());
        new WorldPerfObjectRenderer().render(event, level, ClientPerfWorldState.snapshot());
        // With a marker limit of 2, only the two hottest positions are looked up, hottest first.
        assertEquals(List.of(new BlockPos(5, 64, 0), new BlockPos(4, 64, 0)), lookedUp);
    }
}
