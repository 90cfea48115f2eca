// Stand-in for NeoForge's NetworkRegistry: the payload types registered for each direction with their codec and
// handler, filled once per JVM from RegisterPayloadHandlersEvent; whether a connection has a payload's channel.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.ModLoader;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static boolean setup;

    private NetworkRegistry() {
    }

    /** Posts RegisterPayloadHandlersEvent on the mod buses, the first time only. */
    public static synchronized void setup() {
        if (!setup) {
            setup = true;
            ModLoader.postModBus(new RegisterPayloadHandlersEvent());
        }
    }

    public static boolean hasChannel(ICommonPacketListener listener, ResourceLocation payloadId) {
        return listener.getConnection().hasChannel(payloadId);
    }

    public static boolean isRegistered(ResourceLocation payloadId) {
        return TO_CLIENT.containsKey(payloadId) || TO_SERVER.containsKey(payloadId);
    }

    public static Registration<?> get(ResourceLocation payloadId, boolean toClient) {
        return (toClient ? TO_CLIENT : TO_SERVER).get(payloadId);
    }

    static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if ((toClient ? TO_CLIENT : TO_SERVER).putIfAbsent(type.id(), new Registration<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is registered twice");
        }
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
            codec.encode(buffer, (T) payload);
        }

        public T decode(RegistryFriendlyByteBuf buffer) {
            return codec.decode(buffer);
        }

        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, ICommonPacketListener listener) {
            // The handler runs at once on the calling thread, with a context that offers only the
            // listener; NeoForge by default queues a play handler onto the main thread first.
            handler.handle((T) payload, (IPayloadContext) () -> listener);
        }
    }
}
