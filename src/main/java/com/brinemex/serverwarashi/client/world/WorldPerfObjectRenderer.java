/*
 * Turns the client's per-world hotspot snapshot into flame markers over block entities and
 * entities, and draws them with a custom shader. Each render first compares the report revision,
 * dimension, overlay filter and marker limit with the cached values. When any of them changed, it
 * splits the hotspots again into a block-entity (static) list and an entity (dynamic) list. The
 * static buffer is rebuilt every 20 client ticks, and the dynamic buffer whenever the game time
 * differs from its last build. A change of source forces both rebuilds. Both buffers are then
 * drawn batch by batch inside saved GL state, and close resets the cache so the next render
 * rebuilds everything.
 */
package com.brinemex.serverwarashi.client.world;

import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.client.state.ClientPerfWorldState;
import com.brinemex.serverwarashi.common.modules.performance.report.ObjectPerformanceScale;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.util.PackedPositionHash;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/// Draws flame markers for hot block entities (refreshed periodically) and entities (refreshed every tick).
final class WorldPerfObjectRenderer {
    /**
     * Static rebuild interval in client ticks: a buffer built at tick 100 is due again at tick
     * 120.
     */
    private static final long STATIC_REFRESH_TICKS = 20L;
    /**
     * Depth testing is off while drawing, so later batches paint over earlier ones. Each batch is
     * drawn for both sources before the next batch starts, which keeps labels on top of all
     * flames.
     */
    private static final WorldPerfObjectBuffers.Batch[] DRAW_ORDER = {
            WorldPerfObjectBuffers.Batch.SMOKE,
            WorldPerfObjectBuffers.Batch.NORMAL,
            WorldPerfObjectBuffers.Batch.GLOW,
            WorldPerfObjectBuffers.Batch.SPARK,
            WorldPerfObjectBuffers.Batch.LABEL
    };
    /**
     * Label height before GUI scaling; setFrameUniforms multiplies it, so a GUI scale of 2 gives
     * 24 pixels.
     */
    static final float LABEL_PIXELS = 12.0f;

    private final WorldPerfObjectBuffers buffers = new WorldPerfObjectBuffers();
    /**
     * Reused for every block-entity lookup so that resolving candidates allocates no positions.
     */
    private final BlockPos.MutableBlockPos lookupPos = new BlockPos.MutableBlockPos();
    /**
     * The static and dynamic buffers have separate origins, so each needs its own model-view
     * matrix, and both are rewritten in place every frame.
     */
    private final Matrix4f staticModelView = new Matrix4f();
    private final Matrix4f dynamicModelView = new Matrix4f();
    private List<Candidate> staticCandidates = List.of();
    private List<Candidate> dynamicCandidates = List.of();
    /**
     * Sentinel for "no report seen". Together with the null dimension, it makes the first
     * refreshCandidates call report a change.
     */
    private long reportRevision = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means never built; staticRefreshDue treats it as due at once.
     */
    private long staticRefreshTick = Long.MIN_VALUE;
    private long dynamicRefreshTick = Long.MIN_VALUE;
    private String dimension;
    private ClientConfig.WorldOverlayFilter filter;
    private int markerLimit;

    /**
     * A missing shader or a snapshot with no ticks releases all resources instead of drawing.
     * refreshCandidates must run before both refreshes so that its result can force them.
     */
    void render(RenderLevelStageEvent event, ClientLevel level, ClientPerfWorldState.Snapshot snapshot) {
        ShaderInstance shader = WorldPerfOverlayShaders.objectShader();
        if (shader == null || snapshot.tickCount() == 0L) {
            close();
            return;
        }
        String currentDimension = level.dimension().location().toString();
        // When true, both buffers are rebuilt even if their candidate lists became empty, which
        // clears markers left from the old source.
        boolean sourceChanged = refreshCandidates(snapshot, currentDimension);
        long clientTick = level.getGameTime();
        Vec3 camera = event.getCamera().getPosition();
        refreshStaticIfNeeded(level, camera, clientTick, sourceChanged);
        refreshDynamicIfNeeded(event, level, snapshot.tickCount(), camera, clientTick, sourceChanged);
        // Skips all texture and GL state changes when neither source has anything to draw.
        if (buffers.isEmpty()) return;
        draw(event, shader);
    }

    /**
     * Returns true and re-splits when the revision, dimension, filter or limit differs from the
     * cached value. The filter is compared by reference.
     */
    private boolean refreshCandidates(ClientPerfWorldState.Snapshot snapshot, String currentDimension) {
        ClientConfig.WorldOverlayFilter currentFilter = ClientConfig.worldOverlayFilter();
        int currentMarkerLimit = ClientConfig.worldOverlayMarkerLimit();
        if (snapshot.clientRevision() == reportRevision
                && currentDimension.equals(dimension)
                && currentFilter == filter
                && currentMarkerLimit == markerLimit) {
            return false;
        }
        reportRevision = snapshot.clientRevision();
        dimension = currentDimension;
        filter = currentFilter;
        markerLimit = currentMarkerLimit;
        splitCandidates(snapshot, currentDimension, currentFilter, currentMarkerLimit);
        return true;
    }

    /**
     * Walks the hotspots in snapshot order and keeps those whose averaged strength passes the
     * filter. ENTITY keys go to the dynamic list and all other kinds to the static list, and the
     * walk stops once the limit is reached across both lists. Example with limit 3 and hotspots A
     * entity, B filtered, C block, D entity, E block: dynamic is [A, D], static is [C], and E is
     * never reached.
     */
    private void splitCandidates(
            ClientPerfWorldState.Snapshot snapshot,
            String currentDimension,
            ClientConfig.WorldOverlayFilter currentFilter,
            int currentMarkerLimit
    ) {
        // A snapshot taken in another dimension yields no candidates, so nothing is drawn until a
        // matching report arrives.
        if (!currentDimension.equals(snapshot.dimension())) {
            staticCandidates = List.of();
            dynamicCandidates = List.of();
            return;
        }
        int initialCapacity = Math.min(snapshot.hotspots().size(), currentMarkerLimit);
        List<Candidate> nextStatic = new ArrayList<>(initialCapacity);
        List<Candidate> nextDynamic = new ArrayList<>();
        int selected = 0;
        for (ClientPerfWorldState.Hotspot hotspot : snapshot.hotspots()) {
            // The strength is computed once here and reused for filtering and for the marker
            // visual.
            double flameStrength = ObjectPerformanceScale.averageSamples(hotspot.metric(), hotspot.measurementTicks());
            if (!WorldOverlayMath.shouldRender(flameStrength, currentFilter)) continue;
            Candidate candidate = new Candidate(hotspot, hotspot.metric(), flameStrength);
            if (hotspot.key().kind() == PerfWorldHotspotIndex.Kind.ENTITY) nextDynamic.add(candidate);
            else nextStatic.add(candidate);
            selected++;
            // Only kept hotspots count. A limit of zero never equals the counter after its
            // increment, so it applies no cap.
            if (selected == currentMarkerLimit) break;
        }
        staticCandidates = nextStatic;
        dynamicCandidates = nextDynamic;
    }

    private void refreshStaticIfNeeded(ClientLevel level, Vec3 camera, long clientTick, boolean sourceChanged) {
        // Without a source change, the rebuild is skipped when there are no candidates or the
        // interval has not passed.
        if (!sourceChanged && (staticCandidates.isEmpty() || !staticRefreshDue(staticRefreshTick, clientTick))) return;
        buffers.replace(WorldPerfObjectBuffers.Source.STATIC, resolveBlockEntities(level), camera);
        staticRefreshTick = clientTick;
    }

    private void refreshDynamicIfNeeded(RenderLevelStageEvent event, ClientLevel level, long reportTickCount, Vec3 camera,
                                        long clientTick, boolean sourceChanged) {
        // Due on every new game time, so entities are re-resolved once per tick rather than once
        // per frame.
        if (!sourceChanged && (dynamicCandidates.isEmpty() || !dynamicRefreshDue(dynamicRefreshTick, clientTick))) return;
        buffers.replace(WorldPerfObjectBuffers.Source.DYNAMIC, resolveEntities(event, level, reportTickCount), camera);
        dynamicRefreshTick = clientTick;
    }

    /**
     * Skips positions in unloaded chunks. Keeps a position only if a live block entity still
     * stands there and its block id matches the hotspot, so a block that was replaced since the
     * report gets no marker.
     */
    private List<WorldEntityFlameClusters.Marker> resolveBlockEntities(ClientLevel level) {
        List<WorldEntityFlameClusters.Marker> markers = new ArrayList<>(staticCandidates.size());
        for (Candidate candidate : staticCandidates) {
            long packedPosition = candidate.hotspot().key().blockPosition();
            lookupPos.set(BlockPos.getX(packedPosition), BlockPos.getY(packedPosition), BlockPos.getZ(packedPosition));
            if (!level.hasChunkAt(lookupPos)) continue;
            BlockEntity blockEntity = level.getBlockEntity(lookupPos);
            if (blockEntity != null && !blockEntity.isRemoved() && matchesBlockEntity(candidate.hotspot(), blockEntity)) {
                markers.add(blockEntityMarker(candidate, packedPosition));
            }
        }
        return markers;
    }

    /**
     * Looks up each entity by id and builds a clustering input from its bounds and its motion
     * since the last tick. Item hotspots are gathered and merged by
     * WorldEntityFlameClusters.cluster, while every other entity gets a single marker; the cluster
     * markers are appended after the singles.
     */
    private List<WorldEntityFlameClusters.Marker> resolveEntities(
            RenderLevelStageEvent event,
            ClientLevel level,
            long tickCount
    ) {
        List<WorldEntityFlameClusters.Input> itemEntities = new ArrayList<>();
        List<WorldEntityFlameClusters.Marker> markers = new ArrayList<>(dynamicCandidates.size());
        for (Candidate candidate : dynamicCandidates) {
            Entity entity = level.getEntity(candidate.hotspot().key().entityId());
            if (!isVisibleEntity(event, candidate.hotspot(), entity)) continue;
            AABB bounds = entity.getBoundingBox();
            WorldEntityFlameClusters.Input input = new WorldEntityFlameClusters.Input(
                    bounds,
                    candidate.metric(),
                    candidate.hotspot().measurementTicks(),
                    candidate.hotspot().key().entityId(),
                    entity.xo - entity.getX(),
                    entity.yo - entity.getY(),
                    entity.zo - entity.getZ()
            );
            if (shouldClusterEntity(candidate.hotspot().detailKind())) {
                itemEntities.add(input);
            } else {
                markers.add(WorldEntityFlameClusters.single(input, tickCount));
            }
        }
        markers.addAll(WorldEntityFlameClusters.cluster(itemEntities, tickCount));
        return markers;
    }

    /**
     * Hides the camera's own entity in first person and shows it when the camera is detached.
     */
    private static boolean isVisibleEntity(RenderLevelStageEvent event, ClientPerfWorldState.Hotspot hotspot, Entity entity) {
        return entity != null
                && !entity.isRemoved()
                && matchesEntity(hotspot, entity)
                && (event.getCamera().isDetached() || entity != event.getCamera().getEntity());
    }

    /**
     * Anchors the flame at the top centre of the block: packed block (3, 64, -2) gives (3.5, 65.0,
     * -1.5). The phase is the position hash masked to 0..32767, so a block keeps the same phase
     * across rebuilds.
     */
    private static WorldEntityFlameClusters.Marker blockEntityMarker(Candidate candidate, long packedPosition) {
        int phase = PackedPositionHash.hash(packedPosition) & 0x7fff;
        WorldEntityFlameClusters.Anchor anchor = new WorldEntityFlameClusters.Anchor(
                BlockPos.getX(packedPosition) + 0.5, BlockPos.getY(packedPosition) + 1.0, BlockPos.getZ(packedPosition) + 0.5
        );
        WorldEntityFlameClusters.Visual visual = new WorldEntityFlameClusters.Visual(candidate.flameStrength(), phase, 1);
        return new WorldEntityFlameClusters.Marker(anchor, candidate.metric(), visual);
    }

    /**
     * Due when never built, when the game time went backwards, or after the interval. From 100:
     * 119 is not due, 120 is due, and 50 is due.
     */
    static boolean staticRefreshDue(long previousTick, long currentTick) {
        return previousTick == Long.MIN_VALUE || currentTick < previousTick || currentTick - previousTick >= STATIC_REFRESH_TICKS;
    }

    /**
     * Also true when time goes backwards; any differing tick counts.
     */
    static boolean dynamicRefreshDue(long previousTick, long currentTick) {
        return previousTick != currentTick;
    }

    static boolean shouldClusterEntity(TickDetailKind detailKind) {
        return detailKind == TickDetailKind.ITEM;
    }

    /**
     * An ITEM hotspot needs an ItemEntity and compares the id of the stack's item. An ENTITY
     * hotspot compares the entity type id. Any other kind, or an ITEM hotspot on a non-item
     * entity, never matches.
     */
    private static boolean matchesEntity(ClientPerfWorldState.Hotspot hotspot, Entity entity) {
        int actual;
        if (hotspot.detailKind() == TickDetailKind.ITEM && entity instanceof ItemEntity item) actual = BuiltInRegistries.ITEM.getId(item.getItem().getItem());
        else if (hotspot.detailKind() == TickDetailKind.ENTITY) actual = BuiltInRegistries.ENTITY_TYPE.getId(entity.getType());
        else return false;
        return actual == hotspot.registryId();
    }

    /**
     * Matched by the id of the block in the block entity's state, not by the block entity type.
     */
    private static boolean matchesBlockEntity(ClientPerfWorldState.Hotspot hotspot, BlockEntity blockEntity) {
        return hotspot.detailKind() == TickDetailKind.BLOCK
                && BuiltInRegistries.BLOCK.getId(blockEntity.getBlockState().getBlock()) == hotspot.registryId();
    }

    /**
     * Texture slots 0 and 1 and the cull flag are restored to their prior values. Depth test and
     * depth writes are always turned back on, and blending is always turned off, even if drawing
     * throws.
     */
    private void draw(RenderLevelStageEvent event, ShaderInstance shader) {
        Minecraft minecraft = Minecraft.getInstance();
        int previousGlyphTexture = RenderSystem.getShaderTexture(0);
        int previousNoiseTexture = RenderSystem.getShaderTexture(1);
        RenderSystem.setShaderTexture(0, WorldGlyphAtlas.textureId());
        RenderSystem.setShaderTexture(1, WorldFlameNoiseTexture.textureId());
        setFrameUniforms(event, shader, minecraft);
        RenderSystem.enableBlend();
        // With depth testing and depth writes off, markers show through terrain and do not hide
        // each other.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Read from GL before enabling, so the finally block can put culling back as it was.
        boolean cullWasEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        RenderSystem.enableCull();
        try {
            drawBuffers(event, shader);
        } finally {
            if (!cullWasEnabled) RenderSystem.disableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShaderTexture(0, previousGlyphTexture);
            RenderSystem.setShaderTexture(1, previousNoiseTexture);
        }
    }

    private static void setFrameUniforms(RenderLevelStageEvent event, ShaderInstance shader, Minecraft minecraft) {
        shader.safeGetUniform("ScreenSize").set(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        shader.safeGetUniform("LabelPixels").set(LABEL_PIXELS * (float) minecraft.getWindow().getGuiScale());
        shader.safeGetUniform("FadeDistances").set(80.0f, 96.0f);
        shader.safeGetUniform("LabelDistances").set(8.0f, 12.0f);
        shader.safeGetUniform("LabelFadeDistances").set(20.0f, 40.0f);
        shader.safeGetUniform("PartialTick").set(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        setPackedDataUniforms(shader);
        setAnimationUniforms(event, shader, minecraft);
    }

    private static void setPackedDataUniforms(ShaderInstance shader) {
        // The shader receives this constant as an int, so it must fit in 32 bits.
        shader.safeGetUniform("OverflowValue").set((int) WorldOverlayMath.OVERFLOW_MICROS);
        shader.safeGetUniform("LabelWordBase").set(WorldOverlayMath.LABEL_WORD_BASE);
        shader.safeGetUniform("GlyphCount").set((float) WorldGlyphAtlas.GLYPH_COUNT);
        shader.safeGetUniform("StrengthWordScale").set((float) WorldOverlayMath.STRENGTH_WORD_SCALE);
        shader.safeGetUniform("ParticlePhaseBase").set(WorldFlameParticleLayout.PHASE_BASE);
        // Built from the same WorldOverlayMath constants used to pack the vertex data, so the
        // shader and the packing agree.
        shader.safeGetUniform("MaxFlameStrength").set(WorldOverlayMath.MAX_STRENGTH_WORD / (float) WorldOverlayMath.STRENGTH_WORD_SCALE);
        shader.safeGetUniform("MaxFlameViewportFraction").set(0.18f);
    }

    private static void setAnimationUniforms(RenderLevelStageEvent event, ShaderInstance shader, Minecraft minecraft) {
        // Without a level, the animation clock starts from game time 0.
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        WorldFlameAnimationClock.Snapshot clock = WorldFlameAnimationClock.sample(
                gameTime,
                event.getPartialTick().getGameTimeDeltaPartialTick(false)
        );
        shader.safeGetUniform("AnimationTime").set(clock.noiseSeconds());
        shader.safeGetUniform("ParticleTime").set(clock.particleSeconds());
        shader.safeGetUniform("ParticleEpoch").set(clock.particleEpoch());
    }

    private void drawBuffers(RenderLevelStageEvent event, ShaderInstance shader) {
        // A null context marks an empty source, which is skipped for every batch.
        WorldPerfObjectBuffers.DrawContext staticContext = drawContext(event, shader, WorldPerfObjectBuffers.Source.STATIC);
        WorldPerfObjectBuffers.DrawContext dynamicContext = drawContext(event, shader, WorldPerfObjectBuffers.Source.DYNAMIC);
        for (WorldPerfObjectBuffers.Batch batch : DRAW_ORDER) {
            if (staticContext != null) buffers.draw(WorldPerfObjectBuffers.Source.STATIC, batch, staticContext);
            if (dynamicContext != null) buffers.draw(WorldPerfObjectBuffers.Source.DYNAMIC, batch, dynamicContext);
        }
    }

    private WorldPerfObjectBuffers.DrawContext drawContext(
            RenderLevelStageEvent event,
            ShaderInstance shader,
            WorldPerfObjectBuffers.Source source
    ) {
        if (buffers.isEmpty(source)) return null;
        return new WorldPerfObjectBuffers.DrawContext(shader, sourceModelView(event, source), event.getProjectionMatrix());
    }

    /**
     * Copies the event's model-view into the reused matrix and translates by buffer origin minus
     * camera. The subtraction is done in double before the cast to float, so offsets stay precise
     * far from the world origin: origin x 1000 with camera x 1010.5 gives -10.5. Y is translated
     * by -camera.y alone, so buffer Y values are absolute.
     */
    private Matrix4f sourceModelView(RenderLevelStageEvent event, WorldPerfObjectBuffers.Source source) {
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f target = source == WorldPerfObjectBuffers.Source.STATIC ? staticModelView : dynamicModelView;
        return target.set(event.getModelViewMatrix()).translate((float) (buffers.originX(source) - camera.x),
            (float) -camera.y, (float) (buffers.originZ(source) - camera.z));
    }

    /**
     * Frees the buffers and textures and restores the sentinels, so the next render treats the source as
     * changed and rebuilds both sources.
     */
    void close() {
        buffers.close();
        WorldGlyphAtlas.close();
        WorldFlameNoiseTexture.close();
        staticCandidates = List.of();
        dynamicCandidates = List.of();
        reportRevision = Long.MIN_VALUE;
        staticRefreshTick = Long.MIN_VALUE;
        dynamicRefreshTick = Long.MIN_VALUE;
        dimension = null;
        filter = null;
        markerLimit = 0;
    }

    /**
     * The metric is taken from the hotspot when the candidate is created, and flameStrength caches
     * the value that splitCandidates filtered on.
     */
    private record Candidate(ClientPerfWorldState.Hotspot hotspot, PerfReportData.Metric metric, double flameStrength) {
    }
}
