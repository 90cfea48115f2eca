// Stand-in for NeoForge's PacketDistributor: sends payloads to a player's client or from the client to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Connection connection = player.connection.getConnection();
        connection.sendToClient(payload);
        // Sent one by one in this stub; NeoForge wraps a payload with extra ones into one bundle
        // packet.
        for (CustomPacketPayload more : payloads) {
            connection.sendToClient(more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Connection connection = Connection.localClient();
        if (connection == null) {
            throw new IllegalStateException("No client connection to send " + payload.type().id() + " on");
        }
        connection.sendToServer(payload);
        for (CustomPacketPayload more : payloads) {
            connection.sendToServer(more);
        }
    }
}
