/*
 * Draws a chunk heatmap and chunk-loader icons over a map view, keeping GPU vertex buffers between
 * frames. Each render call reads the perf-report and weak-chunk snapshots and rebuilds the plan
 * and all buffers when the report revision, dimension or viewport coverage changes. If only the
 * weak-chunk revision changed, it reapplies weak chunks to the cached base plan and rebuilds just
 * the heatmap buffer. Drawing sends the heatmap buffer through the heatmap shader in glow, body
 * and optional hover passes, then the icon buffer through the icon shader. close releases every
 * buffer and resets cached state so the next render rebuilds from scratch.
 */
package com.brinemex.serverwarashi.client.heatmap;

import com.brinemex.serverwarashi.api.client.map.MapViewport;
import com.brinemex.serverwarashi.client.heatmap.ChunkHeatmapModel.HoverInfo;
import com.brinemex.serverwarashi.client.heatmap.ChunkHeatmapModel.LoaderIcon;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState.Snapshot;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot.ChunkEntry;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

public final class ChunkHeatmapRenderer implements AutoCloseable {
    /**
     * Values written to the shader's "Pass" uniform so one vertex buffer can be drawn several
     * times with different output per pass.
     */
    private static final int PASS_GLOW = 0;
    private static final int PASS_BODY = 1;
    private static final int PASS_HOVER = 2;
    private static final int HOVER_COLOR = 0xFFE8FFFF;
    /**
     * Icon vertex colors carry the loader's working state rather than a tint: opaque white when
     * working, opaque black otherwise.
     */
    private static final int ACTIVE_ICON_STATE = 0xFFFFFFFF;
    private static final int INACTIVE_ICON_STATE = 0xFF000000;
    /**
     * Icon half-size in screen pixels; iconHalfWorld converts it to blocks and caps it at
     * MAX_ICON_HALF_WORLD.
     */
    private static final float ICON_HALF_PIXELS = 7.0F;
    private static final float MAX_ICON_HALF_WORLD = 32.0F;

    /**
     * Reused for each draw; its contents are overwritten by set(...) every frame.
     */
    private final Matrix4f modelViewMatrix = new Matrix4f();
    private VertexBuffer vertexBuffer;
    private VertexBuffer hoverBuffer;
    private VertexBuffer iconBuffer;
    /**
     * Plan built from the report alone, kept so weak chunks can be reapplied without rebuilding
     * it; plan below is the version that is drawn and hit-tested.
     */
    private ChunkHeatmapModel.Plan basePlan = ChunkHeatmapModel.Plan.EMPTY;
    private ChunkHeatmapModel.Plan plan = ChunkHeatmapModel.Plan.EMPTY;
    private List<ChunkEntry> visibleWeakChunks = List.of();
    /**
     * Expanded area the current mesh was built for; panning that keeps the viewport inside it
     * avoids a rebuild.
     */
    private MapViewport coverage;
    private String dimension;
    /**
     * Long.MIN_VALUE acts as a never-seen sentinel, so the first real revision triggers a rebuild
     * or refresh.
     */
    private long reportRevision = Long.MIN_VALUE;
    private long weakRevision = Long.MIN_VALUE;
    /**
     * Packed ChunkPos of the chunk currently uploaded into hoverBuffer.
     */
    private long hoverChunk = Long.MIN_VALUE;
    private boolean meshValid;

    public HoverResult render(RenderContext context) {
        Snapshot snapshot = ClientPerfReportState.snapshot();
        ClientWeakChunkState.Snapshot weakSnapshot = ClientWeakChunkState.snapshot();
        // The weak-only refresh is an else branch because rebuild already applies the latest weak
        // snapshot.
        if (needsBaseRebuild(context, snapshot.revision())) {
            rebuild(context, snapshot, weakSnapshot);
        } else if (weakSnapshot.revision() != weakRevision) {
            refreshWeakChunks(context, weakSnapshot);
        }
        Hover hover = context.hover();
        // Hit testing runs after any rebuild, so it uses the plan that is about to be drawn,
        // including weak chunks.
        HoverInfo info = plan.hoverAt(hover.chunkX(), hover.chunkZ());
        LoaderIcon loader = hoveredLoader(hover, context.transform().mapScale());
        draw(context, info != null);
        // Returns null only when the cursor is over neither a heatmap chunk nor a loader icon;
        // otherwise either field may be null.
        return info == null && loader == null ? null : new HoverResult(info, loader);
    }

    private boolean needsBaseRebuild(RenderContext context, long revision) {
        // After close, dimension is null, so equals fails and the next frame rebuilds;
        // context.dimension() must not be null.
        return !meshValid
            || revision != reportRevision
            || !context.dimension().equals(dimension)
            || coverage == null
            || !coverage.contains(context.transform().viewport());
    }

    private void rebuild(RenderContext context, Snapshot snapshot, ClientWeakChunkState.Snapshot weak) {
        // The coverage is larger than the visible viewport, so small pans still satisfy
        // coverage.contains and skip the full rebuild.
        this.coverage = context.transform().viewport().expandedBySelf();
        this.dimension = context.dimension();
        this.reportRevision = snapshot.revision();
        this.basePlan = ChunkHeatmapModel.build(snapshot.report(), dimension, coverage);
        this.visibleWeakChunks = visibleWeakChunks(weak, dimension, coverage);
        this.plan = ChunkHeatmapModel.applyWeakChunks(basePlan, visibleWeakChunks, dimension, dimension);
        // Recording the weak revision here keeps the next frame from running refreshWeakChunks on
        // a snapshot that is already applied.
        this.weakRevision = weak.revision();
        replaceBuffers(plan);
        meshValid = true;
    }

    private void refreshWeakChunks(RenderContext context, ClientWeakChunkState.Snapshot weak) {
        // The revision is stored before the equality check, so an unchanged visible set is not
        // filtered again next frame.
        this.weakRevision = weak.revision();
        List<ChunkEntry> next = visibleWeakChunks(weak, context.dimension(), coverage);
        // List equality compares element by element, so changes to weak chunks outside coverage
        // leave the plan and buffer untouched.
        if (next.equals(visibleWeakChunks)) return;
        this.visibleWeakChunks = next;
        this.plan = ChunkHeatmapModel.applyWeakChunks(basePlan, visibleWeakChunks, context.dimension(), context.dimension());
        replaceHeatmapBuffer(plan);
    }

    private static List<ChunkEntry> visibleWeakChunks(ClientWeakChunkState.Snapshot snapshot, String dimension, MapViewport coverage) {
        // A weak snapshot for another dimension contributes no chunks.
        if (!dimension.equals(snapshot.dimension())) return List.of();
        return snapshot.chunks().stream().filter(chunk -> coverage.intersectsChunk(chunk.chunkX(), chunk.chunkZ())).toList();
    }

    private void replaceBuffers(ChunkHeatmapModel.Plan nextPlan) {
        // Closing first means a plan without icons leaves iconBuffer null, which makes drawIcons
        // skip.
        closeIconBuffer();
        replaceHeatmapBuffer(nextPlan);
        if (nextPlan.icons().isEmpty()) return;
        BufferBuilder builder = beginBuilder();
        nextPlan.icons().forEach(icon -> addIcon(builder, icon));
        iconBuffer = createBuffer(builder, VertexBuffer.Usage.STATIC);
    }

    private void replaceHeatmapBuffer(ChunkHeatmapModel.Plan nextPlan) {
        closeBuffer();
        // An empty plan leaves vertexBuffer null, so drawHeatmap draws nothing.
        if (nextPlan.quads().isEmpty()) return;
        BufferBuilder builder = beginBuilder();
        nextPlan.quads().forEach(quad -> addQuad(builder, quad.chunkX(), quad.chunkZ(), quad.argb(), nextPlan.weakEdgeMaskAt(quad.chunkX(), quad.chunkZ())));
        vertexBuffer = createBuffer(builder, VertexBuffer.Usage.STATIC);
    }

    private static BufferBuilder beginBuilder() {
        // QUADS with POSITION_TEX_COLOR matches the vertex format both shaders are registered
        // with.
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static VertexBuffer createBuffer(BufferBuilder builder, VertexBuffer.Usage usage) {
        VertexBuffer buffer = new VertexBuffer(usage);
        // The new buffer is closed if upload fails so no GPU buffer is leaked, and the failure is
        // rethrown.
        try { upload(buffer, builder); return buffer; } catch (RuntimeException | Error ex) { buffer.close(); throw ex; }
    }

    private static void upload(VertexBuffer buffer, BufferBuilder builder) {
        try {
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
        } finally {
            // Unbinding in finally leaves no vertex buffer bound even when building or uploading
            // throws.
            VertexBuffer.unbind();
        }
    }

    /**
     * Used for the hover quad; mask 0 also clears the weak flag bit in its color.
     */
    private static void addQuad(BufferBuilder builder, int chunkX, int chunkZ, int argb) {
        addQuad(builder, chunkX, chunkZ, argb, 0);
    }

    private static void addQuad(BufferBuilder builder, int chunkX, int chunkZ, int argb, int weakEdgeMask) {
        // All four vertices share the chunk's center in block coordinates (chunkX -2 gives -32 + 8
        // = -24); the UV of ±1 marks each corner, so the quad's extent comes from the shader.
        float cx = (chunkX << 4) + 8.0F;
        float cz = (chunkZ << 4) + 8.0F;
        int encoded = encodeWeakPattern(argb, weakEdgeMask);
        addVertex(builder, cx, cz, -1.0F, 1.0F, encoded);
        addVertex(builder, cx, cz, 1.0F, 1.0F, encoded);
        addVertex(builder, cx, cz, 1.0F, -1.0F, encoded);
        addVertex(builder, cx, cz, -1.0F, -1.0F, encoded);
    }

    // Stores the weak edge mask in the low bits of red and green; the lowest blue bit flags a weak chunk.
    private static int encodeWeakPattern(int argb, int weakEdgeMask) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Only the four low mask bits survive: mask 0b1011 puts 11 in red's low bits and 10 in
        // green's, and sets blue's low bit; alpha is kept unchanged.
        if (weakEdgeMask != 0) {
            r = (r & ~0x03) | (weakEdgeMask & 0x03);
            g = (g & ~0x03) | ((weakEdgeMask >> 2) & 0x03);
            b |= 0x01;
        } else {
            // Clearing the bit keeps a color with an odd blue value from being read as weak.
            b &= ~0x01;
        }
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static void addIcon(BufferBuilder builder, LoaderIcon icon) {
        // Icons sit on the block's center, matching the +0.5 offset that hoveredLoader measures
        // from.
        float cx = icon.x() + 0.5F;
        float cz = icon.z() + 0.5F;
        int encoded = icon.working() ? ACTIVE_ICON_STATE : INACTIVE_ICON_STATE;
        addVertex(builder, cx, cz, -1.0F, 1.0F, encoded);
        addVertex(builder, cx, cz, 1.0F, 1.0F, encoded);
        addVertex(builder, cx, cz, 1.0F, -1.0F, encoded);
        addVertex(builder, cx, cz, -1.0F, -1.0F, encoded);
    }

    private static void addVertex(BufferBuilder builder, float x, float z, float u, float v, int color) {
        // The map's X/Z plane is written into vertex X/Y with zero depth.
        builder.addVertex(x, z, 0.0F).setUv(u, v).setColor(color);
    }

    private void draw(RenderContext context, boolean hasHover) {
        // Skips render-state setup when there is nothing to draw.
        if (vertexBuffer == null && iconBuffer == null) return;
        ViewTransform transform = context.transform();
        // Combines the global model-view matrix with the map pose, written into the reused matrix.
        Matrix4f modelView = modelViewMatrix.set(RenderSystem.getModelViewMatrix()).mul(transform.pose());
        RenderType renderType = RenderType.guiOverlay();
        renderType.setupRenderState();
        try {
            drawHeatmap(modelView, context, hasHover);
            drawIcons(modelView, transform.mapScale());
        } finally {
            // Runs even if a draw throws, restoring blend state, unbinding and clearing the
            // overlay render state.
            resetBlendState();
            VertexBuffer.unbind();
            renderType.clearRenderState();
        }
    }

    private void drawHeatmap(Matrix4f modelView, RenderContext context, boolean hasHover) {
        ShaderInstance shader = ChunkHeatmapShaders.shader();
        if (vertexBuffer == null || shader == null) return;
        float mapScale = context.transform().mapScale();
        shader.safeGetUniform("WeakPattern").set(1);
        // Bound once for both the glow and body passes; the hover pass binds its own buffer.
        vertexBuffer.bind();
        // Glow is drawn first, the body over it, and the hover outline last so it lies on top.
        drawGlow(shader, modelView, mapScale);
        drawBody(shader, modelView, mapScale);
        if (hasHover) drawHover(shader, modelView, context.hover(), mapScale);
    }

    private void drawIcons(Matrix4f modelView, float mapScale) {
        ShaderInstance shader = ChunkHeatmapShaders.iconShader();
        // The shader is null until ChunkHeatmapShaders has received it, and then icons are
        // skipped.
        if (iconBuffer == null || shader == null) return;
        setPremultipliedBlend();
        iconBuffer.bind();
        shader.safeGetUniform("MapScale").set(mapScale);
        iconBuffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
    }

    private void drawGlow(ShaderInstance shader, Matrix4f modelView, float mapScale) {
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        // Color uses ONE / ONE_MINUS_SRC_COLOR, a screen-style blend (src + dst * (1 - src)) that
        // brightens what lies below; alpha keeps the premultiplied rule.
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        setPass(shader, mapScale, PASS_GLOW);
        drawBuffer(vertexBuffer, shader, modelView);
    }

    private void drawBody(ShaderInstance shader, Matrix4f modelView, float mapScale) {
        setPremultipliedBlend();
        setPass(shader, mapScale, PASS_BODY);
        drawBuffer(vertexBuffer, shader, modelView);
    }

    private void drawHover(ShaderInstance shader, Matrix4f modelView, Hover hover, float mapScale) {
        updateHoverBuffer(hover);
        setPremultipliedBlend();
        hoverBuffer.bind();
        setPass(shader, mapScale, PASS_HOVER);
        drawBuffer(hoverBuffer, shader, modelView);
    }

    /**
     * Assumes shader output colors are already multiplied by their alpha.
     */
    private static void setPremultipliedBlend() {
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
    }

    private static void resetBlendState() {
        // Restores the additive equation and default blend function for whatever draws after the
        // map.
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        RenderSystem.defaultBlendFunc();
    }

    private static void setPass(ShaderInstance shader, float mapScale, int pass) {
        shader.safeGetUniform("MapScale").set(mapScale);
        shader.safeGetUniform("Pass").set(pass);
    }

    private static void drawBuffer(VertexBuffer buffer, ShaderInstance shader, Matrix4f modelView) {
        buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
    }

    private void updateHoverBuffer(Hover hover) {
        // The quad is rebuilt only when the hovered chunk changes; the same chunk reuses the
        // uploaded buffer.
        long next = ChunkPos.asLong(hover.chunkX(), hover.chunkZ());
        if (hoverBuffer != null && next == hoverChunk) return;
        BufferBuilder builder = beginBuilder();
        addQuad(builder, hover.chunkX(), hover.chunkZ(), HOVER_COLOR);
        // The first hover allocates a DYNAMIC buffer; later chunk changes upload into that same
        // buffer.
        if (hoverBuffer == null) {
            hoverBuffer = createBuffer(builder, VertexBuffer.Usage.DYNAMIC);
        } else {
            upload(hoverBuffer, builder);
        }
        // Updated only after a successful upload, so a failed one is retried next frame.
        hoverChunk = next;
    }

    private LoaderIcon hoveredLoader(Hover hover, float mapScale) {
        return hoveredLoader(plan.icons(), hover, mapScale);
    }

    static LoaderIcon hoveredLoader(List<LoaderIcon> icons, Hover hover, float mapScale) {
        // The hit area is a square: Chebyshev distance from the cursor to the icon center must be
        // within the half-size, and the <= comparison gives ties to the later icon in the list.
        double maxDistance = iconHalfWorld(mapScale);
        LoaderIcon best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (LoaderIcon icon : icons) {
            double dx = Math.abs(hover.worldX() - icon.x() - 0.5);
            double dz = Math.abs(hover.worldZ() - icon.z() - 0.5);
            double distance = Math.max(dx, dz);
            if (distance <= maxDistance && distance <= bestDistance) {
                best = icon;
                bestDistance = distance;
            }
        }
        return best;
    }

    static float iconHalfWorld(float mapScale) {
        // Converts pixels to blocks: mapScale 2 gives 3.5 blocks, mapScale 0.1 gives 70 capped to
        // 32; the 0.0001 floor keeps zero or negative scales from dividing by zero.
        return Math.min(ICON_HALF_PIXELS / Math.max(mapScale, 0.0001F), MAX_ICON_HALF_WORLD);
    }

    @Override
    public void close() {
        // After close, the renderer can still be used: the next render rebuilds, and the hover
        // buffer is recreated when needed.
        closeBuffer();
        closeHoverBuffer();
        closeIconBuffer();
        basePlan = ChunkHeatmapModel.Plan.EMPTY;
        plan = ChunkHeatmapModel.Plan.EMPTY;
        visibleWeakChunks = List.of();
        coverage = null;
        dimension = null;
        reportRevision = Long.MIN_VALUE;
        weakRevision = Long.MIN_VALUE;
        hoverChunk = Long.MIN_VALUE;
        meshValid = false;
    }

    private void closeBuffer() {
        if (vertexBuffer != null) { vertexBuffer.close(); vertexBuffer = null; }
    }

    private void closeHoverBuffer() {
        if (hoverBuffer != null) { hoverBuffer.close(); hoverBuffer = null; }
    }

    private void closeIconBuffer() {
        if (iconBuffer != null) { iconBuffer.close(); iconBuffer = null; }
    }

    /**
     * Inputs for one frame; dimension is compared against the cached dimension and the weak
     * snapshot's.
     */
    public record RenderContext(String dimension, ViewTransform transform, Hover hover) {}
    /**
     * mapScale is screen pixels per block, as iconHalfWorld's pixel-to-block division shows; pose
     * is multiplied into the model-view matrix.
     */
    public record ViewTransform(MapViewport viewport, Matrix4f pose, float mapScale) {}
    /**
     * Cursor position in blocks, plus the chunk it falls in, used for heatmap lookup and the hover
     * quad.
     */
    public record Hover(double worldX, double worldZ, int chunkX, int chunkZ) {}
    public record HoverResult(HoverInfo chunk, LoaderIcon loader) {}
}
