/*
 * Sends Unknown stack detail requests to the server, but only when a client connection exists and
 * that connection has the request payload's channel registered. send returns whether the packet
 * was actually dispatched.
 */
package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.common.network.UnknownStackDetailsRequestPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class UnknownStackDetailsClient {
    private UnknownStackDetailsClient() {
    }

    public static boolean canSend() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The channel check prevents sending a payload type the server side has not registered.
        return connection != null
                && NetworkRegistry.hasChannel(connection, UnknownStackDetailsRequestPayload.TYPE.id());
    }

    public static boolean send(UnknownStackDetailsRequestPayload request) {
        if (!canSend()) {
            return false;
        }
        PacketDistributor.sendToServer(request);
        return true;
    }
}
