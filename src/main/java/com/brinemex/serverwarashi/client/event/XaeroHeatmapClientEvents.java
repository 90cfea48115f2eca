/*
 * Tracks on the client whether the Xaero world map screen is open and keeps heatmap state in step
 * with it. Every tick with a loaded level advances the weak-chunk state and passes it the current
 * dimension id. The open flag is sent to the subscription client every tick, and cached data is
 * dropped only on an open-to-closed change. Logout resets every client perf state holder.
 */
package com.brinemex.serverwarashi.client.event;

import com.brinemex.serverwarashi.client.compat.xaero.XaeroHeatmapOverlay;
import com.brinemex.serverwarashi.client.compat.xaero.XaeroPerfControls;
import com.brinemex.serverwarashi.client.network.PerfMapSubscriptionClient;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "serverwarashi", value = Dist.CLIENT)
public final class XaeroHeatmapClientEvents {
    /**
     * Checked once at class load; the short-circuit in the tick handler means isMapOpen is reached
     * only when the mod is present.
     */
    private static final boolean XAERO_LOADED = LoadingModList.get().getModFileById("xaeroworldmap") != null;

    /**
     * Last observed open state, compared each tick to detect transitions.
     */
    private static boolean mapOpen;

    private XaeroHeatmapClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level != null) {
            ClientWeakChunkState.tick();
            ClientWeakChunkState.clearIfDimensionMismatch(
                    Minecraft.getInstance().level.dimension().location().toString());
        }

        boolean open = XAERO_LOADED
                && Minecraft.getInstance().level != null
                && XaeroHeatmapOverlay.isMapOpen(Minecraft.getInstance().screen);
        // Runs before the early return, so the subscription client receives the flag even on ticks
        // where nothing changed.
        PerfMapSubscriptionClient.setMapOpen(open);
        if (open == mapOpen) {
            return;
        }

        mapOpen = open;
        // Map was just closed: drop cached heatmap data
        if (!open) {
            ClientWeakChunkState.clear();
            // Reaching this requires mapOpen to have been true, which needs XAERO_LOADED, so no
            // separate mod check is needed here, unlike logout.
            XaeroHeatmapOverlay.close();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting here means the first tick of the next session does not see a stale
        // open-to-closed change.
        mapOpen = false;
        PerfMapSubscriptionClient.clear();
        ClientPerfReportState.clear();
        ClientWeakChunkState.clear();
        XaeroPerfControls.clear();
        if (XAERO_LOADED) {
            XaeroHeatmapOverlay.close();
        }
    }
}
