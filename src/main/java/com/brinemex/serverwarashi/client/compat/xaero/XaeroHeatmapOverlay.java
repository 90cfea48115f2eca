/*
 * Draws the shared heatmap overlay on Xaero's full-screen map. render reads the camera and
 * dimension through XaeroMapAccess and converts Xaero's map scale into a per-GUI-pixel scale. It
 * builds a MapRenderContext centred on the camera, lets MapOverlayApi draw and return tooltip
 * lines, and then shows those lines unless the pointer is over the overlay controls.
 */
package com.brinemex.serverwarashi.client.compat.xaero;

import com.brinemex.serverwarashi.api.client.map.MapOverlayApi;
import com.brinemex.serverwarashi.api.client.map.MapOverlayControls;
import com.brinemex.serverwarashi.api.client.map.MapRenderContext;
import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import xaero.map.gui.GuiMap;

public final class XaeroHeatmapOverlay {
    private XaeroHeatmapOverlay() {}

    public static void render(GuiGraphics graphics, GuiMap screen, RenderInput input) {
        final XaeroMapAccess.View map = XaeroMapAccess.view(screen);
        // Later steps depend on this scale: a zero, negative or NaN result stops rendering before
        // anything is drawn.
        final float scale = (float) guiScale(map.camera().scale());
        // The negated comparison also rejects NaN, which a plain scale <= 0 test would let
        // through.
        if (!(scale > 0F)) return;
        if (map.dimension() == null) return;

        final var center =
                new MapRenderContext.WorldPoint(map.camera().x(), map.camera().z());
        final var centered =
                new MapRenderContext.CenteredView(center, scale, input.pointer());
        final MapRenderContext context = context(graphics, screen, new ContextInput(
                map.dimension(),
                centered
        ));
        final List<Component> lines = MapOverlayApi.render(XaeroMapIntegration.ID, graphics, context);
        // The tooltip is drawn when there are no controls, or when the controls exist and the
        // pointer is outside them, so it never covers them.
        if (input.controls() == null || !input.controls().isMouseOver(
                input.pointer().x(), input.pointer().y())) {
            MapOverlayApi.renderTooltip(graphics, lines, context.view().pointer().screen());
        }
    }

    private static MapRenderContext context(
            GuiGraphics graphics, GuiMap screen, ContextInput input) {
        final var screenSize = new MapRenderContext.ScreenSize(screen.width, screen.height);
        // Uses the current pose matrix, so any transform already on the pose stack also applies to
        // the overlay.
        final var view = MapRenderContext.centered(
                screenSize, graphics.pose().last().pose(), input.centered());
        return new MapRenderContext(input.dimension(), view);
    }

    /**
     * Divides out both the GUI scale and the framebuffer-to-window ratio. For example, mapScale 4
     * in a 1920-wide window with 960 GUI-scaled width gives guiScale 2; a 3840-wide framebuffer
     * gives interfaceScale 2, so the result is 4 / 2 / 2 = 1.
     */
    private static double guiScale(double mapScale) {
        final Window window = Minecraft.getInstance().getWindow();
        final double guiScale =
                (double) window.getScreenWidth() / window.getGuiScaledWidth();
        final double interfaceScale =
                (double) window.getWidth() / window.getScreenWidth();
        return mapScale / guiScale / interfaceScale;
    }

    public record RenderInput(
            MapRenderContext.ScreenPoint pointer,
            MapOverlayControls controls
    ) {
        /**
         * Only the pointer is required; controls may be null, and render then treats the pointer
         * as never over them.
         */
        public RenderInput {
            Objects.requireNonNull(pointer, "pointer");
        }
    }

    private record ContextInput(
            ResourceLocation dimension,
            MapRenderContext.CenteredView centered
    ) {}
}
