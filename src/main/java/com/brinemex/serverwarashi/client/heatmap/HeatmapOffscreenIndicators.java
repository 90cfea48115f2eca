/*
 * Turns high-risk chunks that lie outside the visible map area into arrow-like quads pinned to the
 * inset edge of the map's screen area. `render` first rebuilds the list of dangerous chunks when
 * the perf report or weak-chunk snapshot revision or the dimension changes, bumping
 * `candidateRevision`. It then re-plans and re-uploads the vertex buffer only when that revision
 * or the render context differs from what was last buffered. It draws the cached buffer with the
 * heatmap shader. All state is static and unsynchronized, and `close` releases the GPU buffer and
 * resets the caches.
 */
package com.brinemex.serverwarashi.client.heatmap;

import com.brinemex.serverwarashi.api.client.map.MapRenderContext;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

/**
 * Converts high-risk chunks outside the visible map area into indicators placed at the screen edge.
 */
public final class HeatmapOffscreenIndicators {
    /**
     * Entity count at which a chunk's weak-load priority reaches `PURPLE_CONTRIBUTION`: 500
     * entities gives 500/500 × 8 = 8. It is also package-visible.
     */
    static final int DANGER_ENTITY_COUNT = 500;
    /**
     * The full circle is split into 16 sectors of 22.5°, and at most one indicator is kept per
     * sector.
     */
    private static final int DIRECTION_BUCKETS = 16;
    private static final int INDICATOR_PASS = 3;
    /**
     * Pixels kept between the indicator tip and each screen edge.
     */
    private static final int EDGE_INSET = 20;
    /**
     * Half the quad's width along the edge (34 px total) and half its depth toward the center (20
     * px total).
     */
    private static final float HALF_TANGENT = 17.0F;
    private static final float HALF_RADIAL = 10.0F;
    /**
     * Contribution that would map to indicator color level 0, the bottom of the log scale used by
     * `colorLevel`.
     */
    private static final double LOWEST_COLOR_CONTRIBUTION = 0.25;
    private static final HeatmapColorStop[] INDICATOR_COLORS = new HeatmapColorStop[] {
        new HeatmapColorStop(200, 64, 245, 255),
        HeatmapRiskScale.GREEN.withAlpha(204),
        HeatmapRiskScale.YELLOW.withAlpha(208),
        HeatmapRiskScale.ORANGE.withAlpha(212),
        HeatmapRiskScale.RED.withAlpha(216),
        new HeatmapColorStop(224, 204, 70, 255)
    };
    /**
     * Reused scratch matrix so `draw` allocates nothing per frame; this only holds while drawing
     * stays on one thread.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private static long cachedReportRevision = Long.MIN_VALUE;
    private static long cachedWeakRevision = Long.MIN_VALUE;
    /**
     * Incremented whenever the dangerous-chunk list is rebuilt; compared with `bufferedRevision`
     * to decide whether the GPU buffer is stale.
     */
    private static long candidateRevision;
    private static long bufferedRevision = Long.MIN_VALUE;
    private static String cachedDimension;
    private static List<DangerousChunk> dangerousChunks = List.of();
    private static RenderContext bufferedContext;
    private static VertexBuffer indicatorBuffer;

    private HeatmapOffscreenIndicators() {}

    /**
     * Must run on the render thread, since it may upload to and draw from a `VertexBuffer`. A
     * context compared equal by the record's `equals` reuses the uploaded quads unchanged.
     */
    public static void render(GuiGraphics graphics, RenderContext context) {
        refreshDangerousChunks(context.dimension());
        if (candidateRevision != bufferedRevision || !context.equals(bufferedContext)) {
            replaceBuffer(plan(dangerousChunks, context));
            bufferedRevision = candidateRevision;
            bufferedContext = context;
        }
        draw(graphics);
    }

    /**
     * Builds the same plan straight from the given report and weak snapshot, without reading or
     * changing the static caches. A null weak snapshot counts as having no weak chunks.
     */
    static List<Indicator> plan(
            PerfReportData report,
            WeakChunkSnapshot weakSnapshot,
            RenderContext context) {
        String weakDimension = weakSnapshot == null ? null : weakSnapshot.dimension();
        List<WeakChunkSnapshot.ChunkEntry> weakChunks = weakSnapshot == null
                ? List.of()
                : weakSnapshot.chunks();
        return plan(dangerousChunks(report, weakDimension, weakChunks, context.dimension()), context);
    }

    /**
     * Chunks whose chunk cell intersects the visible world area are skipped. Each remaining chunk
     * competes for its direction sector, and the strictly higher priority wins, so on a tie the
     * earlier chunk stays. `angles` holds the winner's exact angle, so the arrow points at that
     * chunk rather than at the sector center.
     */
    private static List<Indicator> plan(List<DangerousChunk> chunks, RenderContext context) {
        DangerousChunk[] selected = new DangerousChunk[DIRECTION_BUCKETS];
        double[] angles = new double[DIRECTION_BUCKETS];
        for (DangerousChunk chunk : chunks) {
            if (context.visible().world().intersectsChunk(chunk.chunkX(), chunk.chunkZ())) {
                continue;
            }
            double angle = direction(chunk, context);
            int bucket = directionBucket(angle);
            if (selected[bucket] == null || chunk.priority() > selected[bucket].priority()) {
                selected[bucket] = chunk;
                angles[bucket] = angle;
            }
        }
        return indicators(selected, angles, context);
    }

    /**
     * Resets every cache field to its starting value and bumps `candidateRevision`, so the next
     * `render` recomputes the list and re-uploads the buffer.
     */
    public static void close() {
        closeBuffer();
        cachedReportRevision = Long.MIN_VALUE;
        cachedWeakRevision = Long.MIN_VALUE;
        candidateRevision++;
        bufferedRevision = Long.MIN_VALUE;
        cachedDimension = null;
        dangerousChunks = List.of();
        bufferedContext = null;
    }

    /**
     * Cheap path: when both snapshot revisions and the dimension match the last call, the existing
     * list is kept and the buffer revision stays unchanged.
     */
    private static void refreshDangerousChunks(String dimension) {
        ClientPerfReportState.Snapshot reportSnapshot = ClientPerfReportState.snapshot();
        ClientWeakChunkState.Snapshot weakSnapshot = ClientWeakChunkState.snapshot();
        if (reportSnapshot.revision() == cachedReportRevision
                && weakSnapshot.revision() == cachedWeakRevision
                && dimension.equals(cachedDimension)) {
            return;
        }
        cachedReportRevision = reportSnapshot.revision();
        cachedWeakRevision = weakSnapshot.revision();
        cachedDimension = dimension;
        dangerousChunks = dangerousChunks(reportSnapshot.report(), weakSnapshot.dimension(), weakSnapshot.chunks(), dimension);
        candidateRevision++;
    }

    /**
     * Merges both sources into one `ChunkRisk` per packed chunk position, so a chunk in both the
     * report and the weak list is scored on metric and entity count together. A later report entry
     * for the same chunk overwrites the metric. Weak entries are used only when the weak
     * snapshot's dimension equals the current one. The insertion order, report chunks first, is
     * kept in the result.
     */
    private static List<DangerousChunk> dangerousChunks(
            PerfReportData report,
            String weakDimension,
            List<WeakChunkSnapshot.ChunkEntry> weakChunks,
            String dimension) {
        Map<Long, ChunkRisk> risks = new LinkedHashMap<>();
        if (report != null) {
            for (PerfReportData.ChunkEntry chunk : report.chunks()) {
                if (dimension.equals(chunk.dimension())) {
                    risks.computeIfAbsent(
                            ChunkPos.asLong(chunk.chunkX(), chunk.chunkZ()),
                            ignored -> new ChunkRisk(chunk.chunkX(), chunk.chunkZ()))
                            .metric = chunk.metric();
                }
            }
        }
        if (dimension.equals(weakDimension)) {
            for (WeakChunkSnapshot.ChunkEntry chunk : weakChunks) {
                risks.computeIfAbsent(
                        ChunkPos.asLong(chunk.chunkX(), chunk.chunkZ()),
                        ignored -> new ChunkRisk(chunk.chunkX(), chunk.chunkZ()))
                        .entityCount = chunk.entityCount();
            }
        }
        return risks.values().stream()
                .map(ChunkRisk::dangerousChunk)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Emits indicators in sector order, from bucket 0 upward, skipping empty sectors, and returns
     * an unmodifiable list.
     */
    private static List<Indicator> indicators(
            DangerousChunk[] selected,
            double[] angles,
            RenderContext context) {
        List<Indicator> result = new ArrayList<>(DIRECTION_BUCKETS);
        for (int bucket = 0; bucket < selected.length; bucket++) {
            if (selected[bucket] != null) {
                result.add(indicator(selected[bucket], angles[bucket], context));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Scales the unit direction until it first hits the inset rectangle. Example: for a 400×300
     * area, limits are 180 and 130, and at angle 0 (dx=1, dy=0) `edgeScale` = min(180, 130/1e-9) =
     * 180, giving x = centerX+180. The 1e-9 floor stops division by zero on axis-aligned angles.
     * The `Math.max` with 1.0 keeps limits positive on tiny screens.
     */
    private static Indicator indicator(
            DangerousChunk chunk,
            double angle,
            RenderContext context) {
        MapRenderContext.ScreenArea screen = context.visible().screen();
        double limitX = Math.max(1.0, screen.size().width() * 0.5 - EDGE_INSET);
        double limitY = Math.max(1.0, screen.size().height() * 0.5 - EDGE_INSET);
        double dx = Math.cos(angle);
        double dy = Math.sin(angle);
        double edgeScale = Math.min(
                limitX / Math.max(Math.abs(dx), 1.0e-9),
                limitY / Math.max(Math.abs(dy), 1.0e-9));
        int x = (int) Math.round(screen.centerX() + dx * edgeScale);
        int y = (int) Math.round(screen.centerY() + dy * edgeScale);
        return new Indicator(x, y, (float) angle, chunk.color(), chunk.entityCount());
    }

    /**
     * Aims at the chunk's middle block, e.g. chunkX -1 gives -16+8 = -8. The atan2 of (Z, X) is
     * later used directly as a screen angle, so world Z runs along screen Y.
     */
    private static double direction(DangerousChunk chunk, RenderContext context) {
        double worldX = (chunk.chunkX() << 4) + 8.0;
        double worldZ = (chunk.chunkZ() << 4) + 8.0;
        return Math.atan2(
                worldZ - context.camera().z(),
                worldX - context.camera().x());
    }

    /**
     * Maps [-π, π] onto [0, 16] and rounds to the nearest sector, so sector centers fall on
     * multiples of 22.5°. Angle 0 gives 8.5, floored to 8. Both π and -π land in bucket 0: 16.5
     * floors to 16, and `floorMod` wraps that to 0.
     */
    private static int directionBucket(double angle) {
        double normalized = (angle + Math.PI) / (Math.PI * 2.0);
        int bucket = (int) Math.floor(normalized * DIRECTION_BUCKETS + 0.5);
        return Math.floorMod(bucket, DIRECTION_BUCKETS);
    }

    /**
     * Spreads the clamped level across the six color stops, so position = level × 5.
     */
    static int indicatorArgb(float color) {
        double position = Math.clamp(color, 0.0F, 1.0F) * (INDICATOR_COLORS.length - 1);
        return HeatmapColorStop.interpolate(INDICATOR_COLORS, position);
    }

    /**
     * Log scale between 0.25 and `PURPLE_CONTRIBUTION` (8): level = ln(c/0.25)/ln(32). The minimum
     * dangerous contribution, `RED_CONTRIBUTION` 4, gives ln 16/ln 32 = 0.8. That becomes position
     * 4.0 in `indicatorArgb`, the RED stop, and c = 8 reaches 1.0, the last stop.
     */
    private static float colorLevel(double contribution) {
        double level = Math.log(contribution / LOWEST_COLOR_CONTRIBUTION)
                / Math.log(HeatmapRiskScale.PURPLE_CONTRIBUTION / LOWEST_COLOR_CONTRIBUTION);
        return (float) Math.clamp(level, 0.0, 1.0);
    }

    /**
     * An empty plan frees the buffer, so `draw` returns early instead of drawing stale quads, and
     * `buildOrThrow` is only reached with at least one quad. The buffer is created lazily and
     * re-uploaded in place afterwards. The `finally` unbinds even if the upload throws.
     */
    private static void replaceBuffer(List<Indicator> indicators) {
        if (indicators.isEmpty()) {
            closeBuffer();
            return;
        }
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        indicators.forEach(indicator -> addQuad(builder, indicator));
        if (indicatorBuffer == null) {
            indicatorBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        try {
            indicatorBuffer.bind();
            indicatorBuffer.upload(builder.buildOrThrow());
        } finally {
            VertexBuffer.unbind();
        }
    }

    /**
     * Corners are given in the quad's local frame (tangent, outward) in an order that traces the
     * quad's outline, as QUADS mode needs.
     */
    private static void addQuad(BufferBuilder builder, Indicator indicator) {
        IndicatorQuad quad = new IndicatorQuad(builder, indicator);
        quad.add(-1.0F, 1.0F);
        quad.add(1.0F, 1.0F);
        quad.add(1.0F, -1.0F);
        quad.add(-1.0F, -1.0F);
    }

    /**
     * Does nothing until both a buffer and the heatmap shader exist. Blending uses ONE /
     * ONE_MINUS_SRC_ALPHA for color and alpha, which is premultiplied-alpha blending. The
     * `finally` restores the default blend function, unbinds the buffer and clears the render
     * type, even if drawing throws.
     */
    private static void draw(GuiGraphics graphics) {
        ShaderInstance shader = ChunkHeatmapShaders.shader();
        if (indicatorBuffer == null || shader == null) {
            return;
        }

        RenderType renderType = RenderType.guiOverlay();
        renderType.setupRenderState();
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        try {
            indicatorBuffer.bind();
            shader.safeGetUniform("MapScale").set(1.0F);
            shader.safeGetUniform("Pass").set(INDICATOR_PASS);
            shader.safeGetUniform("WeakPattern").set(0);
            // Vertices are in GUI pixels, so the current pose stack matrix is applied on top of
            // the global model-view matrix.
            Matrix4f modelView = MODEL_VIEW
                    .set(RenderSystem.getModelViewMatrix())
                    .mul(graphics.pose().last().pose());
            indicatorBuffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
        } finally {
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.defaultBlendFunc();
            VertexBuffer.unbind();
            renderType.clearRenderState();
        }
    }

    private static void closeBuffer() {
        if (indicatorBuffer != null) {
            indicatorBuffer.close();
            indicatorBuffer = null;
        }
    }

    /**
     * Everything that, together with the chunk list, determines indicator positions. Record
     * equality on these fields decides whether the buffer must be rebuilt.
     */
    public record RenderContext(
            String dimension,
            MapRenderContext.VisibleArea visible,
            MapRenderContext.WorldPoint camera) {}

    record Indicator(int x, int y, float angle, float color, int entityCount) {}

    /**
     * `color` is the 0–1 level from `colorLevel`, and `priority` ranks chunks within a direction
     * sector.
     */
    private record DangerousChunk(
            int chunkX,
            int chunkZ,
            int entityCount,
            float color,
            double priority) {}

    /**
     * Mutable accumulator filled from both data sources before scoring, so `metric` may stay unset
     * for weak-only chunks and `entityCount` may stay 0 for report-only ones.
     */
    private static final class ChunkRisk {
        private final int chunkX;
        private final int chunkZ;
        private PerfReportData.Metric metric;
        private int entityCount;

        private ChunkRisk(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        /**
         * Chunks below `RED_CONTRIBUTION` get no indicator. Priority is the larger of the combined
         * contribution and an entity-only scale, so a crowded chunk ranks high even when its
         * combined score is moderate. Example: 250 entities gives 250/500 × 8 = 4.
         */
        private DangerousChunk dangerousChunk() {
            double combined = ChunkHeatmapModel.combinedContribution(metric, entityCount);
            if (combined < HeatmapRiskScale.RED_CONTRIBUTION) {
                return null;
            }
            double weakScale = entityCount / (double) DANGER_ENTITY_COUNT
                    * HeatmapRiskScale.PURPLE_CONTRIBUTION;
            return new DangerousChunk(
                    chunkX,
                    chunkZ,
                    entityCount,
                    colorLevel(combined),
                    Math.max(combined, weakScale));
        }
    }

    /**
     * Holds a unit outward vector and its perpendicular tangent (outward rotated by a quarter
     * turn). The center is pulled inward by `HALF_RADIAL`, so the quad's outer edge lies exactly
     * on the indicator point.
     */
    private static final class IndicatorQuad {
        private final BufferBuilder builder;
        private final Indicator indicator;
        private final float centerX;
        private final float centerY;
        private final float tangentX;
        private final float tangentY;
        private final float outwardX;
        private final float outwardY;

        private IndicatorQuad(BufferBuilder builder, Indicator indicator) {
            this.builder = builder;
            this.indicator = indicator;
            outwardX = (float) Math.cos(indicator.angle());
            outwardY = (float) Math.sin(indicator.angle());
            tangentX = outwardY;
            tangentY = -outwardX;
            centerX = indicator.x() - outwardX * HALF_RADIAL;
            centerY = indicator.y() - outwardY * HALF_RADIAL;
        }

        /**
         * Local coordinates from -1 to 1 are scaled to 17 px along the tangent and 10 px along the
         * outward axis. They map to UVs in 0–1, so localY = 1 gives V = 1 on the outer edge.
         */
        private void add(float localX, float localY) {
            float x = centerX
                    + tangentX * localX * HALF_TANGENT
                    + outwardX * localY * HALF_RADIAL;
            float y = centerY
                    + tangentY * localX * HALF_TANGENT
                    + outwardY * localY * HALF_RADIAL;
            builder.addVertex(x, y, 0.0F)
                    .setUv((localX + 1.0F) * 0.5F, (localY + 1.0F) * 0.5F)
                    .setColor(indicatorArgb(indicator.color()));
        }
    }
}
