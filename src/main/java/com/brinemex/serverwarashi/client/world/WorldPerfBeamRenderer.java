package com.brinemex.serverwarashi.client.world;

import com.brinemex.serverwarashi.client.heatmap.DangerousChunkModel;
import com.brinemex.serverwarashi.client.state.ClientPerfMapState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws a vertical beam over each dangerous chunk of the current dimension (the map report's hot
 * chunks and the weak chunks, as the map's off-screen danger markers rank them), so they can be
 * found from afar.
 */
final class WorldPerfBeamRenderer {
    static final int MAX_BEAMS = 64;
    /**
     * Beams are built for chunks within this many blocks of the camera; the mesh is rebuilt when
     * the camera has moved half that far from where it was built.
     */
    static final double BEAM_RANGE = 256.0;
    private static final double REBUILD_DISTANCE_SQUARED = (BEAM_RANGE / 2) * (BEAM_RANGE / 2);
    /**
     * The overworld's build height, which covers the other vanilla dimensions too.
     */
    private static final float BOTTOM_Y = -64.0f;
    private static final float TOP_Y = 320.0f;
    private static final float HALF_WIDTH = 0.5f;

    private final Matrix4f modelView = new Matrix4f();
    private VertexBuffer buffer;
    private long mapRevision = Long.MIN_VALUE;
    private long weakRevision = Long.MIN_VALUE;
    private String dimension;
    private Vec3 origin;

    void render(RenderLevelStageEvent event, ClientLevel level, ClientPerfMapState.Snapshot map,
                ClientWeakChunkState.Snapshot weak) {
        ShaderInstance shader = WorldPerfOverlayShaders.beamShader();
        if (shader == null) {
            close();
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        String currentDimension = level.dimension().location().toString();
        if (map.revision() != mapRevision || weak.revision() != weakRevision || !currentDimension.equals(dimension)
                || origin == null || horizontalDistanceSquared(camera, origin.x, origin.z) > REBUILD_DISTANCE_SQUARED) {
            rebuild(map, weak, currentDimension, camera);
        }
        if (buffer == null) return;
        draw(event, shader, camera);
    }

    private void rebuild(ClientPerfMapState.Snapshot map, ClientWeakChunkState.Snapshot weak, String currentDimension,
                         Vec3 camera) {
        closeBuffer();
        mapRevision = map.revision();
        weakRevision = weak.revision();
        dimension = currentDimension;
        origin = camera;
        List<DangerousChunkModel.Chunk> beams = DangerousChunkModel.build(map.report(),
                        new DangerousChunkModel.WeakChunks(weak.dimension(), weak.chunks()), currentDimension).stream()
                .filter(chunk -> inRange(chunk, camera))
                .sorted(Comparator.comparingDouble(DangerousChunkModel.Chunk::priority).reversed())
                .limit(MAX_BEAMS)
                .toList();
        if (beams.isEmpty()) return;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (DangerousChunkModel.Chunk chunk : beams) {
            addBeam(builder, (float) (chunk.chunkX() * 16 + 8 - camera.x), (float) (chunk.chunkZ() * 16 + 8 - camera.z),
                    DangerousChunkModel.argb(chunk.color()));
        }
        VertexBuffer next = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            next.bind();
            next.upload(builder.buildOrThrow());
            buffer = next;
        } catch (RuntimeException | Error failure) {
            next.close();
            throw failure;
        } finally {
            VertexBuffer.unbind();
        }
    }

    private static boolean inRange(DangerousChunkModel.Chunk chunk, Vec3 camera) {
        return horizontalDistanceSquared(camera, chunk.chunkX() * 16 + 8, chunk.chunkZ() * 16 + 8) <= BEAM_RANGE * BEAM_RANGE;
    }

    private static double horizontalDistanceSquared(Vec3 camera, double x, double z) {
        double dx = x - camera.x;
        double dz = z - camera.z;
        return dx * dx + dz * dz;
    }

    /**
     * Two crossed planes through the chunk centre, each in both windings so culling hides neither
     * side. The beam fades out towards the top.
     */
    private static void addBeam(BufferBuilder builder, float x, float z, int argb) {
        int top = argb & 0x00FFFFFF;
        addPlane(builder, x - HALF_WIDTH, z, x + HALF_WIDTH, z, argb, top);
        addPlane(builder, x, z - HALF_WIDTH, x, z + HALF_WIDTH, argb, top);
    }

    private static void addPlane(BufferBuilder builder, float x1, float z1, float x2, float z2, int bottom, int top) {
        builder.addVertex(x1, BOTTOM_Y, z1).setColor(bottom);
        builder.addVertex(x2, BOTTOM_Y, z2).setColor(bottom);
        builder.addVertex(x2, TOP_Y, z2).setColor(top);
        builder.addVertex(x1, TOP_Y, z1).setColor(top);
        builder.addVertex(x1, TOP_Y, z1).setColor(top);
        builder.addVertex(x2, TOP_Y, z2).setColor(top);
        builder.addVertex(x2, BOTTOM_Y, z2).setColor(bottom);
        builder.addVertex(x1, BOTTOM_Y, z1).setColor(bottom);
    }

    /**
     * Vertices hold x and z relative to the build origin and y as a world height, so the view moves
     * by origin minus camera across and by the camera's height up. Beams
     * are hidden by terrain but write no depth.
     */
    private void draw(RenderLevelStageEvent event, ShaderInstance shader, Vec3 camera) {
        modelView.set(event.getModelViewMatrix()).translate((float) (origin.x - camera.x), (float) -camera.y,
                (float) (origin.z - camera.z));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        try {
            buffer.bind();
            buffer.drawWithShader(modelView, event.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.unbind();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Idempotent; the next render rebuilds.
     */
    void close() {
        closeBuffer();
        mapRevision = Long.MIN_VALUE;
        weakRevision = Long.MIN_VALUE;
        dimension = null;
        origin = null;
    }

    private void closeBuffer() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
