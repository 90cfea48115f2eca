/*
 * Draws the chunk heatmap and off-screen indicators inside a map screen's area and builds tooltip
 * lines for whatever is under the pointer. render clips drawing to the screen area, passes the
 * view transform and the pointer's world position to one shared ChunkHeatmapRenderer, then draws
 * the indicators, and returns tooltip lines only when the pointer is inside the area.
 * renderTooltip draws those lines as a separate step. A hovered loader icon takes priority over
 * chunk data for the tooltip, and close releases both the renderer and the indicators.
 */
package com.brinemex.serverwarashi.client.map;

import com.brinemex.serverwarashi.api.client.map.MapRenderContext;
import com.brinemex.serverwarashi.client.heatmap.ChunkHeatmapModel;
import com.brinemex.serverwarashi.client.heatmap.ChunkHeatmapRenderer;
import com.brinemex.serverwarashi.client.heatmap.HeatmapOffscreenIndicators;
import com.brinemex.serverwarashi.client.screen.PerfDisplayText;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MapOverlayRenderer {
    /**
     * Caps each list of weak types, top entities and top block entities in the chunk tooltip.
     */
    private static final int MAX_TOOLTIP_OBJECTS = 3;
    /**
     * One renderer is reused by every render call until close() releases it.
     */
    private static final ChunkHeatmapRenderer RENDERER = new ChunkHeatmapRenderer();

    private MapOverlayRenderer() {
    }

    public static List<Component> render(GuiGraphics graphics, MapRenderContext context) {
        MapRenderContext.View view = context.view();
        float scale = view.transform().scale();
        // Zero, negative, NaN or infinite scale draws nothing, does not touch the scissor and
        // yields no tooltip.
        if (scale <= 0.0F || !Float.isFinite(scale)) {
            return List.of();
        }
        MapRenderContext.ScreenArea area = view.screenArea();
        // Scissor bounds are the area's origin and origin plus size, so drawing outside the map
        // area is clipped.
        graphics.enableScissor(
                area.origin().x(),
                area.origin().y(),
                area.origin().x() + area.size().width(),
                area.origin().y() + area.size().height()
        );
        try {
            return renderClipped(graphics, context);
        } finally {
            graphics.disableScissor();
        }
    }

    private static List<Component> renderClipped(GuiGraphics graphics, MapRenderContext context) {
        MapRenderContext.View view = context.view();
        float scale = view.transform().scale();
        MapRenderContext.WorldPoint mouse = view.pointer().world();
        ChunkHeatmapRenderer.HoverResult hover = RENDERER.render(new ChunkHeatmapRenderer.RenderContext(
                context.dimension().toString(),
                new ChunkHeatmapRenderer.ViewTransform(
                        view.viewport(),
                        view.transform().pose(),
                        scale
                ),
                new ChunkHeatmapRenderer.Hover(
                        mouse.x(),
                        mouse.z(),
                        Mth.floor(mouse.x()) >> 4,
                        Mth.floor(mouse.z()) >> 4
                )
        ));
        MapRenderContext.WorldPoint center = view.transform().center();
        HeatmapOffscreenIndicators.render(graphics, new HeatmapOffscreenIndicators.RenderContext(
                context.dimension().toString(),
                view.visible(),
                center
        ));
        // Hover is always computed, but tooltip lines are returned only while the pointer's screen
        // position is inside the map area.
        return view.screenArea().contains(view.pointer().screen()) ? tooltip(hover) : List.of();
    }

    public static void renderTooltip(GuiGraphics graphics, List<Component> lines, MapRenderContext.ScreenPoint mouse) {
        if (!lines.isEmpty()) {
            graphics.renderTooltip(Minecraft.getInstance().font, lines, Optional.empty(), mouse.x(), mouse.y());
        }
    }

    public static void close() {
        RENDERER.close();
        HeatmapOffscreenIndicators.close();
    }

    private static List<Component> tooltip(ChunkHeatmapRenderer.HoverResult hover) {
        if (hover == null) {
            return List.of();
        }
        // A hovered loader icon wins; otherwise the chunk hover info, possibly null, is used.
        return hover.loader() != null ? loaderTooltip(hover.loader()) : chunkTooltip(hover.chunk());
    }

    private static List<Component> chunkTooltip(ChunkHeatmapModel.HoverInfo hover) {
        if (hover == null) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        // Chunks with no metric, such as those added only from weak data, show no timing lines.
        if (hover.metric() != null) {
            lines.add(Component.translatable("screen.serverwarashi.heatmap.mspt", format(hover.metric().mspt())));
            lines.add(Component.translatable("screen.serverwarashi.heatmap.max", format(hover.metric().max())));
        }
        if (hover.possibleWeak()) {
            lines.add(Component.translatable("screen.serverwarashi.heatmap.possible_weak"));
        }
        appendWeakEntities(lines, hover);
        appendTopObjects(lines, hover.topEntities(), TickType.ENTITY);
        appendTopObjects(lines, hover.topBlockEntities(), TickType.BLOCK_ENTITY);
        appendLoaderSources(lines, hover);
        return List.copyOf(lines);
    }

    private static void appendWeakEntities(List<Component> lines, ChunkHeatmapModel.HoverInfo hover) {
        // A zero weak count skips the whole weak section, headings included.
        if (hover.weakEntityCount() == 0) {
            return;
        }
        lines.add(Component.translatable("screen.serverwarashi.heatmap.weak_entities", hover.weakEntityCount()));
        lines.add(Component.translatable("screen.serverwarashi.heatmap.estimated_entity_types"));
        // Types are sorted by count descending, ties by key order, and only the first three shown:
        // counts B 9, A 5, C 5, D 1 list B, then A and C in key order.
        hover.entityTypeCounts().entrySet().stream()
                .sorted(Map.Entry.<WeakEntityType, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(MAX_TOOLTIP_OBJECTS)
                .forEach(entry -> lines.add(Component.translatable("screen.serverwarashi.heatmap.object_count",
                        PerfDisplayText.sampledEntityName(entry.getKey()),
                        entry.getValue())));
    }

    private static void appendTopObjects(List<Component> lines, List<PerfReportData.ObjectCount> objects, TickType type) {
        if (objects.isEmpty()) {
            return;
        }
        // Any type other than ENTITY gets the block-entity heading.
        String heading = type == TickType.ENTITY
                ? "screen.serverwarashi.heatmap.top_entities"
                : "screen.serverwarashi.heatmap.top_block_entities";
        lines.add(Component.translatable(heading));
        // Objects are shown in the order given, with no re-sorting here, up to the cap.
        objects.stream().limit(MAX_TOOLTIP_OBJECTS).forEach(object -> lines.add(Component.translatable(
                "screen.serverwarashi.heatmap.object_count",
                PerfDisplayText.objectName(object.detailKind(), object.className(), object.detailId()),
                object.count()
        )));
    }

    private static void appendLoaderSources(List<Component> lines, ChunkHeatmapModel.HoverInfo hover) {
        for (ChunkHeatmapModel.LoaderSource source : hover.loaderSources()) {
            lines.add(Component.translatable("screen.serverwarashi.heatmap.loaded_by",
                    PerfDisplayText.resource(source.name())));
            // A status line follows only controllable sources.
            if (source.controllable()) {
                lines.add(loaderStatus(source.working()));
            }
        }
        // Reports how many loader sources the hover info left out of its list.
        if (hover.omittedLoaderSources() > 0) {
            lines.add(Component.translatable("screen.serverwarashi.heatmap.loaded_by_more",
                    hover.omittedLoaderSources()));
        }
        if (hover.incomplete()) {
            lines.add(Component.translatable("screen.serverwarashi.heatmap.loader_data_incomplete"));
        }
    }

    private static List<Component> loaderTooltip(ChunkHeatmapModel.LoaderIcon loader) {
        // Region-derived icons show chunk coordinates via floorDiv by 16 (block x -1 is chunk -1,
        // x 32 is chunk 2); others show the exact block position.
        Component location = loader.derivedFromRegion()
                ? Component.translatable("screen.serverwarashi.heatmap.loader_chunk", Math.floorDiv(loader.x(), 16),
                Math.floorDiv(loader.z(), 16))
                : Component.translatable("screen.serverwarashi.heatmap.loader_position", loader.x(), loader.y(),
                loader.z());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.serverwarashi.heatmap.loader_name",
                PerfDisplayText.resource(loader.name())));
        lines.add(location);
        if (loader.controllable()) {
            lines.add(loaderStatus(loader.working()));
        }
        return List.copyOf(lines);
    }

    private static Component loaderStatus(boolean working) {
        return Component.translatable(working
                ? "screen.serverwarashi.heatmap.loader_working"
                : "screen.serverwarashi.heatmap.loader_inactive");
    }

    private static String format(double value) {
        // Three decimals with Locale.ROOT, so the decimal mark is a dot in every locale: 0.12345
        // becomes 0.123.
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
