/*
 * Wraps a performance control action in a payload and sends it to the server, returning false
 * without sending when there is no connection or the server lacks that payload's channel.
 */
package com.brinemex.serverwarashi.client.network;

import com.brinemex.serverwarashi.common.network.PerfControlPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** 性能控制操作的客户端发送点。 */
public final class PerfControlClient {
    private PerfControlClient() {
    }

    public static boolean send(PerfControlPayload.Action action) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null || !NetworkRegistry.hasChannel(listener, PerfControlPayload.TYPE.id())) {
            return false;
        }
        // Each call builds a fresh payload from the action alone.
        PacketDistributor.sendToServer(new PerfControlPayload(action));
        return true;
    }
}
