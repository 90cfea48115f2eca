/*
 * Client entry point for map mods. An integration registers itself, then its map screen passes its
 * id to get controls, overlay tooltip lines and context-menu items. Each call checks the registry
 * first and returns an empty result for a disabled id. A Throwable thrown while rendering disables
 * the integration through disable. The shared renderer is closed only when that call is the one
 * that switches the integration off, and later frames for that id draw nothing.
 */
package com.brinemex.serverwarashi.api.client.map;

import com.brinemex.serverwarashi.client.map.MapContextMenuService;
import com.brinemex.serverwarashi.client.map.MapOverlayRegistry;
import com.brinemex.serverwarashi.client.map.MapOverlayRenderer;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MapOverlayApi {
    private MapOverlayApi() {}

    public static void register(MapOverlayIntegration integration) {
        MapOverlayRegistry.register(integration);
    }

    public static boolean isAnyMapOpen(Screen screen) {
        return MapOverlayRegistry.isAnyMapOpen(screen);
    }

    public static boolean isEnabled(ResourceLocation integrationId) {
        return MapOverlayRegistry.isEnabled(integrationId);
    }

    public static Optional<MapOverlayControls> createControls(
            ResourceLocation integrationId, Consumer<Button> buttonSink) {
        Objects.requireNonNull(integrationId, "integrationId");
        Objects.requireNonNull(buttonSink, "buttonSink");
        // Controls are built only while the id is enabled, and an empty Optional tells the map to
        // add no buttons.
        return isEnabled(integrationId)
                ? Optional.of(MapOverlayControls.create(buttonSink))
                : Optional.empty();
    }

    public static List<Component> render(
            ResourceLocation integrationId, GuiGraphics graphics, MapRenderContext context) {
        Objects.requireNonNull(integrationId, "integrationId");
        Objects.requireNonNull(graphics, "graphics");
        Objects.requireNonNull(context, "context");
        if (!MapOverlayRegistry.isEnabled(integrationId)) return List.of();
        try {
            // Flushing first draws whatever the map has batched so far, so the overlay's drawing
            // starts after it and stays separate.
            graphics.flush();
            return MapOverlayRenderer.render(graphics, context);
        } catch (Throwable throwable) {
            disable(integrationId, "render", throwable);
            return List.of();
        }
    }

    public static void renderTooltip(
            GuiGraphics graphics, List<Component> lines, MapRenderContext.ScreenPoint mouse) {
        // The copy keeps the tooltip unaffected by later changes to the caller's list, and
        // List.copyOf throws on null lines.
        MapOverlayRenderer.renderTooltip(graphics, List.copyOf(lines), mouse);
    }

    public static List<MapMenuItem> contextMenu(ResourceLocation integrationId, MapTarget target) {
        Objects.requireNonNull(integrationId, "integrationId");
        Objects.requireNonNull(target, "target");
        return isEnabled(integrationId)
                ? MapContextMenuService.items(target)
                : List.of();
    }

    public static void disable(ResourceLocation integrationId, String phase, Throwable throwable) {
        // The state is read before disabling, so a repeated failure for an already disabled id
        // does not close the renderer a second time.
        boolean wasEnabled = MapOverlayRegistry.isEnabled(integrationId);
        MapOverlayRegistry.disable(integrationId, phase, throwable);
        if (wasEnabled) MapOverlayRenderer.close();
    }
}
