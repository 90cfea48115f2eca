package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.common.network.PerfMapSubscriptionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Keeps the profiler map subscription synchronized only when the send path is available. */
public final class PerfMapSubscriptionClient {
    /**
     * Holds what the caller last asked for and what was last sent; a failed send is retried with
     * the next change.
     */
    private static final PerfMapSubscriptionState STATE = new PerfMapSubscriptionState(PerfMapSubscriptionClient::send);

    private PerfMapSubscriptionClient() {
    }

    public static boolean setMapOpen(boolean open) {
        return STATE.setMapOpen(open);
    }

    public static boolean setAnalysisLive(boolean live) {
        return STATE.setAnalysisLive(live);
    }

    public static boolean setWorldOverlayEnabled(boolean enabled) {
        return STATE.setWorldOverlayEnabled(enabled);
    }

    /**
     * Resets the state without telling the server, so the next open sends again.
     */
    public static void clear() {
        STATE.clear();
    }

    private static boolean send(PerfMapSubscriptionState.Request request) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null || !NetworkRegistry.hasChannel(listener, PerfMapSubscriptionPayload.TYPE.id())) {
            return false;
        }
        PacketDistributor.sendToServer(new PerfMapSubscriptionPayload(request.mapOpen(), request.worldHotspots()));
        return true;
    }
}
