/*
 * Keeps one GPU marker store per Source, and both stores share a native staging buffer and one
 * quad vertex array. replace buckets the markers, encodes each one as 16 floats relative to the
 * camera's X and Z, and uploads them to that store's array buffer, which a buffer texture reads as
 * RGBA32F texels. draw picks the first marker slot for the Batch, sets uniforms and blending, and
 * issues an instanced triangle strip. The GL bindings it changes are restored afterwards. All GL
 * work must run on the render thread, and close frees every object.
 */
package com.brinemex.serverwarashi.client.world;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * GPU buffers for flame markers. Each marker is encoded as four RGBA32F texels in a texture buffer
 * and drawn as instanced quads.
 */
final class WorldPerfObjectBuffers implements AutoCloseable {
    /**
     * replace rejects larger lists, which keeps staging at most 65,536 texels and instance counts
     * below int overflow.
     */
    static final int MAX_MARKER_COUNT = 16_384;

    static final int TEXELS_PER_MARKER = 4;

    /**
     * Four RGBA texels of four floats each, 64 bytes per marker.
     */
    static final int FLOATS_PER_MARKER = TEXELS_PER_MARKER * 4;

    private static final int QUAD_VERTEX_COUNT = 4;

    private static final int FLOAT_BYTES = Float.BYTES;

    /**
     * Texture unit where the marker buffer texture is bound while drawing. Its index is also
     * written into the MarkerData sampler uniform.
     */
    private static final int MARKER_TEXTURE_UNIT = 2;

    private static final String MARKER_SAMPLER = "MarkerData";

    /**
     * Each Source has its own buffer, texture, counts and origin, so replacing one never changes
     * what the other draws.
     */
    private final MarkerBuffer staticMarkers = new MarkerBuffer();

    private final MarkerBuffer dynamicMarkers = new MarkerBuffer();

    /**
     * -1 means not yet created. ensureGpuObjects creates it on first upload, and close resets it
     * to -1.
     */
    private int quadVao = -1;

    private int quadVertexBuffer = -1;

    /**
     * Native memory shared by both sources. This is safe because glBufferData copies it before
     * replace returns. It is freed when grown and in close.
     */
    private FloatBuffer markerStaging;

    /**
     * Measured in markers, not floats.
     */
    private int stagingCapacity;

    // The sampler location is cached for the last shader instance it was looked up on.
    private ShaderInstance samplerShader;

    private int markerSamplerLocation = -1;

    /**
     * Rebuilds one source's markers. An empty or out-of-range result only zeroes the counts,
     * keeping the GL objects for the next upload.
     */
    void replace(Source source, List<WorldEntityFlameClusters.Marker> markers, Vec3 camera) {
        RenderSystem.assertOnRenderThread();
        if (markers.size() > MAX_MARKER_COUNT)
            throw new IllegalArgumentException("Too many world overlay markers: " + markers.size());
        WorldPerfMarkerBuckets.Batch ordered = WorldPerfMarkerBuckets.order(markers, camera);
        MarkerBuffer target = buffer(source);
        if (ordered.size() == 0) {
            target.clear();
            return;
        }

        ensureStagingCapacity(ordered.size());
        ensureGpuObjects(target);

        // Storing X and Z relative to the camera keeps float precision far from the world origin.
        // Y stays absolute.
        UploadOrigin origin = new UploadOrigin(camera.x, camera.z);

        markerStaging.clear();
        for (WorldEntityFlameClusters.Marker marker : ordered.markers())
            encodeMarker(marker, origin, markerStaging);
        // After flip the limit is 16 floats per ordered marker, which sets the size glBufferData
        // uploads.
        markerStaging.flip();
        upload(target);

        // The origin and counts change only after a successful upload, so a failure leaves the
        // previous markers drawn where they were.
        target.originX = origin.x();
        target.originZ = origin.z();
        target.markerCount = ordered.size();
        target.sparkMarkerBase = ordered.sparkBase();
        target.labelMarkerBase = ordered.labelBase();
    }

    /**
     * glBufferData reallocates the store to exactly the staged size. The previous array-buffer
     * binding is put back even if the call throws.
     */
    private void upload(MarkerBuffer target) {
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, target.markerBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, markerStaging, GL15.GL_STREAM_DRAW);
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        }
    }

    boolean isEmpty() {
        return staticMarkers.markerCount == 0 && dynamicMarkers.markerCount == 0;
    }

    boolean isEmpty(Source source) {
        return buffer(source).markerCount == 0;
    }

    double originX(Source source) {
        return buffer(source).originX;
    }

    double originZ(Source source) {
        return buffer(source).originZ;
    }

    /**
     * Draws the markers from the batch's base to the end of the store. For example, with 100
     * markers and a spark base of 70, the SPARK batch draws 30 markers times 64 slots, which is
     * 1,920 instances.
     */
    void draw(Source source, Batch batch, DrawContext context) {
        MarkerBuffer target = buffer(source);
        int markerBase = markerBase(target, batch);
        int drawMarkerCount = target.markerCount - markerBase;
        if (drawMarkerCount == 0)
            return;
        ShaderInstance shader = context.shader();

        setDrawUniforms(batch, context, markerBase);
        // Samplers are assigned before apply so that apply binds them.
        shader.setSampler("Sampler0", RenderSystem.getShaderTexture(0));
        shader.setSampler("Sampler1", RenderSystem.getShaderTexture(1));
        shader.apply();
        batch.applyBlend();

        drawInstances(target, shader, batch.instancesFor(drawMarkerCount));
    }

    private void drawInstances(MarkerBuffer target, ShaderInstance shader, int instanceCount) {
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousActiveTexture = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + MARKER_TEXTURE_UNIT);
        // Queried after switching to unit 2 because texture bindings are per unit. The later
        // restore therefore hits the same unit.
        int previousMarkerTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        try {
            bindMarkerData(target, shader);
            GL30.glBindVertexArray(quadVao);
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP, 0, QUAD_VERTEX_COUNT, instanceCount);
        } finally {
            GL30.glBindVertexArray(previousVao);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousMarkerTexture);
            GlStateManager._activeTexture(previousActiveTexture);
            // The program and vertex-array state were changed outside the game's trackers, so the
            // shader is cleared and the uploader's cached state is dropped.
            shader.clear();
            BufferUploader.invalidate();
        }
    }

    /**
     * Because markers are stored farthest first, a base skips the far ones. labelMarkerBase is
     * never above sparkMarkerBase, so labels cover the nearest five bands and sparks the nearest
     * three.
     */
    private static int markerBase(MarkerBuffer target, Batch batch) {
        return switch (batch) {
            case SPARK -> target.sparkMarkerBase;
            case LABEL -> target.labelMarkerBase;
            case NORMAL, GLOW, SMOKE -> 0;
        };
    }

    private static void setDrawUniforms(Batch batch, DrawContext context, int markerBase) {
        ShaderInstance shader = context.shader();
        shader.safeGetUniform("RenderPass").set(batch.renderPass());
        shader.safeGetUniform("ParticleStart").set(batch.particleStart());
        shader.safeGetUniform("SlotsPerMarker").set(batch.slotsPerMarker());
        shader.safeGetUniform("MarkerBase").set(markerBase);
        if (shader.MODEL_VIEW_MATRIX != null)
            shader.MODEL_VIEW_MATRIX.set(context.modelView());
        if (shader.PROJECTION_MATRIX != null)
            shader.PROJECTION_MATRIX.set(context.projection());
    }

    /**
     * Looks up the location on the program made current by shader.apply. It looks again only when
     * a different ShaderInstance arrives, and throws if the program has no MarkerData.
     */
    private void bindMarkerData(MarkerBuffer target, ShaderInstance shader) {
        if (samplerShader != shader) {
            int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            markerSamplerLocation = GL20.glGetUniformLocation(program, MARKER_SAMPLER);
            if (markerSamplerLocation < 0)
                throw new IllegalStateException("Missing shader sampler " + MARKER_SAMPLER);
            samplerShader = shader;
        }
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, target.markerTexture);
        GL20.glUniform1i(markerSamplerLocation, MARKER_TEXTURE_UNIT);
    }

    private void ensureStagingCapacity(int required) {
        if (required <= stagingCapacity)
            return;
        // Rounds up to a power of two, with a minimum of 16. For 100 markers, highestOneBit(99) is
        // 64, which shifts to 128, or 512 texels. For 1 marker, highestOneBit(0) is 0, so 16 is
        // used.
        int nextCapacity = Math.max(16, Integer.highestOneBit(required - 1) << 1);

        int maximumTexels = GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE);
        // The long multiply avoids int overflow before comparing with the driver's texel limit.
        if ((long) nextCapacity * TEXELS_PER_MARKER > maximumTexels)
            throw new IllegalStateException("Marker TBO requires " + ((long) nextCapacity * TEXELS_PER_MARKER)
                    + " texels, GL limit is " + maximumTexels);

        // The new buffer is allocated before the old one is freed, so a failed allocation leaves
        // the current staging intact.
        FloatBuffer nextStaging = MemoryUtil.memAllocFloat(nextCapacity * FLOATS_PER_MARKER);
        MemoryUtil.memFree(markerStaging);
        markerStaging = nextStaging;
        stagingCapacity = nextCapacity;
    }

    /**
     * Creates the shared quad and this source's buffer if either is missing, then restores the
     * bindings these steps overwrite.
     */
    private void ensureGpuObjects(MarkerBuffer target) {
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousMarkerTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        try {
            if (quadVao < 0)
                createQuad();
            if (target.markerBuffer < 0)
                createMarkerBuffer(target);
        } finally {
            GL30.glBindVertexArray(previousVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousMarkerTexture);
            BufferUploader.invalidate();
        }
    }

    private void createMarkerBuffer(MarkerBuffer target) {
        target.markerBuffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, target.markerBuffer);
        // A 64-byte store, one marker's worth, gives the texture a buffer with storage to attach
        // to. It is replaced on the first upload.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, 64L, GL15.GL_STREAM_DRAW);

        target.markerTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, target.markerTexture);
        // RGBA32F makes each texel four floats, matching the groups of four that encodeMarker
        // writes.
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, target.markerBuffer);
    }

    private void createQuad() {
        quadVao = GL30.glGenVertexArrays();
        quadVertexBuffer = GL15.glGenBuffers();
        // The attribute setup below is recorded in quadVao because it is bound first.
        GL30.glBindVertexArray(quadVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVertexBuffer);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Corners (0,0), (1,0), (0,1), (1,1) in strip order make two triangles covering the
            // unit square. z is always 0.
            FloatBuffer vertices = stack.floats(0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        }
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0L);
    }

    /**
     * Writes exactly 16 floats: position with strength, colour with phase word, the two label
     * words with label strength, and the previous position. Both positions use the same origin
     * offset and the same 0.04 lift on Y. For example, colour 0xFF8000 becomes 1.0, 128/255 (about
     * 0.502) and 0.0.
     */
    static void encodeMarker(WorldEntityFlameClusters.Marker marker, UploadOrigin origin, FloatBuffer target) {
        int rgb = WorldOverlayMath.colorRgb(marker.flameStrength());
        int strength = WorldOverlayMath.packFlameStrength(marker.flameStrength());
        WorldOverlayMath.PackedLabel label = WorldOverlayMath.packLabel(
                WorldOverlayMath.roundedMicros(marker.metric()));
        target
                .put((float) (marker.x() - origin.x()))
                .put((float) (marker.y() + 0.04))
                .put((float) (marker.z() - origin.z()))
                .put(strength);
        target
                .put(((rgb >> 16) & 0xff) / 255.0F)
                .put(((rgb >> 8) & 0xff) / 255.0F)
                .put((rgb & 0xff) / 255.0F)
                .put(WorldFlameParticleLayout.phaseWord(marker.phase()));
        target
                .put(label.lowWord())
                .put(label.markedHighWord())
                .put(WorldOverlayMath.packLabelStrength(marker.flameStrength()) / 255.0F)
                .put(0.0F);
        target
                .put((float) (marker.previousX() - origin.x()))
                .put((float) (marker.previousY() + 0.04))
                .put((float) (marker.previousZ() - origin.z()))
                .put(0.0F);
    }

    private MarkerBuffer buffer(Source source) {
        // Any value other than STATIC selects the dynamic store.
        return source == Source.STATIC ? staticMarkers : dynamicMarkers;
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        deleteMarkerBuffer(staticMarkers);
        deleteMarkerBuffer(dynamicMarkers);
        if (quadVertexBuffer >= 0)
            GL15.glDeleteBuffers(quadVertexBuffer);
        if (quadVao >= 0)
            GL30.glDeleteVertexArrays(quadVao);
        if (markerStaging != null)
            MemoryUtil.memFree(markerStaging);
        // Handles return to -1 and staging to null, so a later replace creates everything again
        // and a second close does nothing further.
        reset();
    }

    private static void deleteMarkerBuffer(MarkerBuffer target) {
        if (target.markerTexture >= 0)
            GL11.glDeleteTextures(target.markerTexture);
        if (target.markerBuffer >= 0)
            GL15.glDeleteBuffers(target.markerBuffer);
        target.reset();
    }

    private void reset() {
        quadVao = -1;
        quadVertexBuffer = -1;
        markerStaging = null;
        stagingCapacity = 0;
        samplerShader = null;
        markerSamplerLocation = -1;
    }

    enum Source {
        STATIC,
        DYNAMIC
    }

    /**
     * Each constant holds a shader pass id, a starting particle slot, the instances drawn per
     * marker and a blend mode.
     */
    enum Batch {
        SMOKE(2, 24, 20, BlendMode.PREMULTIPLIED),
        NORMAL(0, 0, 64, BlendMode.PREMULTIPLIED),
        GLOW(1, 64, 16, BlendMode.ADDITIVE),
        SPARK(4, 80, 64, BlendMode.ADDITIVE),
        LABEL(3, 0, 1, BlendMode.PREMULTIPLIED);

        private final int renderPass;

        private final int particleStart;

        private final int slotsPerMarker;

        private final BlendMode blendMode;

        Batch(int renderPass, int particleStart, int slotsPerMarker, BlendMode blendMode) {
            this.renderPass = renderPass;
            this.particleStart = particleStart;
            this.slotsPerMarker = slotsPerMarker;
            this.blendMode = blendMode;
        }

        int instancesFor(int markers) {
            // Throws on int overflow rather than wrapping.
            return Math.multiplyExact(markers, slotsPerMarker);
        }

        int renderPass() {
            return renderPass;
        }

        int particleStart() {
            return particleStart;
        }

        int slotsPerMarker() {
            return slotsPerMarker;
        }

        BlendMode blendMode() {
            return blendMode;
        }

        private void applyBlend() {
            blendMode.apply();
        }
    }

    /**
     * Colour and alpha both take the source at factor ONE. PREMULTIPLIED scales the destination
     * colour by one minus source alpha, and ADDITIVE keeps it whole. Alpha always blends as one
     * minus source alpha.
     */
    enum BlendMode {
        PREMULTIPLIED(GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA),
        ADDITIVE(GlStateManager.DestFactor.ONE);

        private final GlStateManager.DestFactor colorDestination;

        BlendMode(GlStateManager.DestFactor colorDestination) {
            this.colorDestination = colorDestination;
        }

        private void apply() {
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    colorDestination,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
        }
    }

    /**
     * The camera X and Z at upload time. Callers read them back through originX and originZ to
     * place the stored positions.
     */
    record UploadOrigin(double x, double z) {
    }

    record DrawContext(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
    }

    /**
     * clear zeroes only the counts and bases, keeping the GL handles and origin. reset also
     * forgets handles that have already been deleted.
     */
    private static final class MarkerBuffer {
        private int markerBuffer = -1;

        private int markerTexture = -1;

        /**
         * Holds markers with a band after the last successful upload; upload failures leave it
         * unchanged.
         */
        private int markerCount;

        private int sparkMarkerBase;

        private int labelMarkerBase;

        private double originX;

        private double originZ;

        private void clear() {
            markerCount = 0;
            sparkMarkerBase = 0;
            labelMarkerBase = 0;
        }

        private void reset() {
            markerBuffer = -1;
            markerTexture = -1;
            clear();
            originX = 0.0;
            originZ = 0.0;
        }
    }
}
