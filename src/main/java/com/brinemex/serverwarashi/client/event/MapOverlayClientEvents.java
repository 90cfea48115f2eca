/*
 * Drives the client map-overlay session from ticks and logout. Every tick it advances weak-chunk
 * state, clears that state when its dimension no longer matches the level, and pushes the
 * overlay-enabled and map-open flags into `PerfMapSubscriptionClient`. `mapOpen` remembers the
 * previous tick's value, so the session is torn down once, on the change from open to closed.
 * Logout clears all client performance state and closes both renderers.
 */
package com.brinemex.serverwarashi.client.event;

import com.brinemex.serverwarashi.api.client.map.MapOverlayApi;
import com.brinemex.serverwarashi.api.client.map.MapOverlayControls;
import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.client.map.MapContextMenuService;
import com.brinemex.serverwarashi.client.map.MapOverlayRenderer;
import com.brinemex.serverwarashi.client.network.PerfMapSubscriptionClient;
import com.brinemex.serverwarashi.client.state.ClientPerfMapState;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientPerfWorldState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.client.world.WorldPerfOverlayRenderer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "serverwarashi")
public final class MapOverlayClientEvents {
    /**
     * The map-open state seen on the previous tick, used only for edge detection.
     */
    private static boolean mapOpen;

    private MapOverlayClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            ClientWeakChunkState.tick();
            ClientWeakChunkState.clearIfDimensionMismatch(minecraft.level.dimension().location().toString());
        }
        // With no level, the map counts as closed even when a map screen is showing.
        boolean open = minecraft.level != null && MapOverlayApi.isAnyMapOpen(minecraft.screen);
        // A config that has not loaded yet counts as the overlay being disabled.
        PerfMapSubscriptionClient.setWorldOverlayEnabled(ClientConfig.isLoaded() && ClientConfig.worldOverlayEnabled());
        PerfMapSubscriptionClient.setMapOpen(open);
        // Opening a map only records the new state; closing one runs the teardown.
        if (open == mapOpen) {
            return;
        }
        mapOpen = open;
        if (!open) {
            closeSession();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets to closed so that the next session starts from a known state.
        mapOpen = false;
        PerfMapSubscriptionClient.clear();
        ClientPerfReportState.clear();
        ClientPerfMapState.clear();
        ClientPerfWorldState.clear();
        // No level stage is drawn without a level, so the world overlay is released here.
        WorldPerfOverlayRenderer.close();
        MapOverlayControls.clear();
        closeSession();
    }

    /**
     * Shared teardown for map close and logout. Weak-chunk state is dropped whenever the map
     * closes, not only at logout.
     */
    private static void closeSession() {
        ClientWeakChunkState.clear();
        MapContextMenuService.clear();
        MapOverlayRenderer.close();
    }
}
