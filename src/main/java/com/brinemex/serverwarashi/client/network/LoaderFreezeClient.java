/*
 * Sends loader freeze actions from the client to the server, gating each send on a live connection
 * whose negotiated channels include the payload's id.
 */
package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.common.network.LoaderFreezeActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * 加载器冻结操作的客户端发送点。
 */
public final class LoaderFreezeClient {
    private LoaderFreezeClient() {
    }

    public static boolean canSend() {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Needs both a live connection and a channel the server registered during negotiation;
        // with no connection this returns false.
        return listener != null && NetworkRegistry.hasChannel(listener, LoaderFreezeActionPayload.TYPE.id());
    }

    public static boolean send(LoaderFreezeActionPayload payload) {
        if (!canSend()) {
            return false;
        }
        PacketDistributor.sendToServer(payload);
        return true;
    }
}
