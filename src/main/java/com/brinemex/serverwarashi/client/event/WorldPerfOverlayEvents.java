/*
 * Client-side hook on level rendering: during each frame's AFTER_LEVEL stage it hands the render
 * event to WorldPerfOverlayRenderer.
 */
package com.brinemex.serverwarashi.client.event;

import com.brinemex.serverwarashi.client.world.WorldPerfOverlayRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "serverwarashi", value = Dist.CLIENT)
public final class WorldPerfOverlayEvents {
    private WorldPerfOverlayEvents() {}

    @SubscribeEvent
    public static void renderWorldOverlay(RenderLevelStageEvent event) {
        // The event fires once per stage, so this check limits the overlay to one render per
        // frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            WorldPerfOverlayRenderer.render(event);
        }
    }
}
