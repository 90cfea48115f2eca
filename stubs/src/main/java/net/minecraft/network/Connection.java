// Stand-in for Minecraft's Connection: the link between one player's client and the server. It knows which mod
// channels the client has (a client with the mods has them all, a vanilla client none). Payloads are encoded by
// their StreamCodec into a RegistryFriendlyByteBuf over a netty buffer, decoded on the other side and handled on
// that side's main thread. Until a client attaches, what the server sends it is kept (received payloads and
// system messages) for tests and the console to read.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Connection {
    private static volatile Connection localClient;
    private final boolean moddedClient;
    private final List<CustomPacketPayload> receivedPayloads = new CopyOnWriteArrayList<>();
    private final List<Component> receivedMessages = new CopyOnWriteArrayList<>();
    private volatile ICommonPacketListener serverListener;
    private volatile ICommonPacketListener clientListener;

    public Connection(boolean moddedClient) {
        this.moddedClient = moddedClient;
    }

    /** The connection of this JVM's client, once one attached. */
    public static Connection localClient() {
        return localClient;
    }

    public void setListener(ICommonPacketListener serverListener) {
        this.serverListener = serverListener;
    }

    /** A client takes this connection's other end: payloads and chat sent to the player now reach it. */
    public void attachClient(ICommonPacketListener client) {
        this.clientListener = client;
        localClient = this;
    }

    public boolean hasChannel(ResourceLocation payloadId) {
        return moddedClient && NetworkRegistry.isRegistered(payloadId);
    }

    public void sendToClient(CustomPacketPayload payload) {
        deliver(encode(payload, true), true);
    }

    public void sendToServer(CustomPacketPayload payload) {
        deliver(encode(payload, false), false);
    }

    public void sendSystemMessage(Component message) {
        ICommonPacketListener client = clientListener;
        if (client == null) {
            receivedMessages.add(message);
        } else {
            client.getMainThreadEventLoop().execute(() -> client.handleSystemChat(message));
        }
    }

    /** What was sent to this connection's client while none was attached. */
    public List<CustomPacketPayload> receivedPayloads() {
        return List.copyOf(receivedPayloads);
    }

    public List<Component> receivedMessages() {
        return List.copyOf(receivedMessages);
    }

    private ByteBuf encode(CustomPacketPayload payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        NetworkRegistry.Registration<?> registration = NetworkRegistry.get(id, toClient);
        if (registration == null || !hasChannel(id)) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + (toClient ? "client" : "server"));
        }
        ByteBuf bytes = Unpooled.buffer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
        buffer.writeResourceLocation(id);
        registration.encode(buffer, payload);
        return bytes;
    }

    private void deliver(ByteBuf bytes, boolean toClient) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
        ResourceLocation id = buffer.readResourceLocation();
        NetworkRegistry.Registration<?> registration = NetworkRegistry.get(id, toClient);
        CustomPacketPayload payload = registration.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        ICommonPacketListener target = toClient ? clientListener : serverListener;
        if (target == null) {
            receivedPayloads.add(payload);
        } else {
            target.getMainThreadEventLoop().execute(() -> registration.handle(payload, target));
        }
    }
}
