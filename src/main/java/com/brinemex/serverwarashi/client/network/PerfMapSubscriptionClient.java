package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.common.network.PerfMapSubscriptionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Keeps the profiler map subscription synchronized only when the send path is available. */
public final class PerfMapSubscriptionClient {
    /**
     * The state the caller last asked for, even if it could not be sent.
     */
    private static boolean requestedOpen;
    /**
     * The state last sent to the server.
     */
    private static boolean subscribed;

    private PerfMapSubscriptionClient() {
    }

    public static boolean setMapOpen(boolean open) {
        requestedOpen = open;
        // Nothing is sent when the server already holds the requested state, so repeated calls
        // with the same value return false.
        if (subscribed == requestedOpen) {
            return false;
        }
        // On a failed send, subscribed keeps its old value, so a later call with the same value
        // tries again.
        if (!send(requestedOpen)) {
            return false;
        }
        subscribed = requestedOpen;
        return true;
    }

    /**
     * Resets both flags without telling the server, so the next open sends again.
     */
    public static void clear() {
        requestedOpen = false;
        subscribed = false;
    }

    private static boolean send(boolean open) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null || !NetworkRegistry.hasChannel(listener, PerfMapSubscriptionPayload.TYPE.id())) {
            return false;
        }
        PacketDistributor.sendToServer(new PerfMapSubscriptionPayload(open));
        return true;
    }
}
