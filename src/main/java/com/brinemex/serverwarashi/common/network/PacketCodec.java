/*
 * Pairs writing and reading of one payload type over a FriendlyByteBuf. The factory builds a codec
 * from two lambdas, and callers must read fields in the order they were written.
 */
package com.brinemex.serverwarashi.common.network;

import net.minecraft.network.FriendlyByteBuf;

public interface PacketCodec<T> {
    void encode(FriendlyByteBuf buf, T payload);

    T decode(FriendlyByteBuf buf);

    /**
     * The returned codec simply delegates each call to the given encoder or decoder.
     */
    static <T> PacketCodec<T> of(Encoder<T> encoder, Decoder<T> decoder) {
        return new PacketCodec<>() {
            @Override
            public void encode(FriendlyByteBuf buf, T payload) {
                encoder.encode(buf, payload);
            }

            @Override
            public T decode(FriendlyByteBuf buf) {
                return decoder.decode(buf);
            }
        };
    }

    @FunctionalInterface
    interface Encoder<T> {
        void encode(FriendlyByteBuf buf, T payload);
    }

    @FunctionalInterface
    interface Decoder<T> {
        T decode(FriendlyByteBuf buf);
    }
}
