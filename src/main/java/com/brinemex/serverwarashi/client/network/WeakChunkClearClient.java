/*
 * Sends weak chunk clear requests to the server; canSend lets callers check the gate up front, and
 * send repeats that check so it returns false instead of sending when the gate fails.
 */
package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.common.network.WeakChunkClearPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Client send point for weak chunk clear requests. */
public final class WeakChunkClearClient {
    private WeakChunkClearClient() {
    }

    public static boolean canSend() {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // False when disconnected or when the server did not register this payload's channel.
        return listener != null && NetworkRegistry.hasChannel(
                listener,
                WeakChunkClearPayload.TYPE.id()
        );
    }

    public static boolean send(WeakChunkClearPayload payload) {
        if (!canSend()) return false;
        PacketDistributor.sendToServer(payload);
        return true;
    }
}
