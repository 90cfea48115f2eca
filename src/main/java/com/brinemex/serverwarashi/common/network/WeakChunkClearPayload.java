/*
 * Carries a client request to clear one WeakEntityType target from one chunk, identified by a
 * dimension ID and chunk coordinates. The compact constructor rejects a null or unparsable
 * dimension and a null target. Because read builds the record through that constructor, a
 * malformed packet fails with IllegalArgumentException during decoding rather than reaching the
 * clear-job code.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WeakChunkClearPayload(
        String dimension,
        int chunkX,
        int chunkZ,
        WeakEntityType target
) implements CustomPacketPayload {
    public static final Type<WeakChunkClearPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("serverwarashi", "clear_weak_chunk")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, WeakChunkClearPayload> STREAM_CODEC =
            StreamCodec.of(WeakChunkClearPayload::write, WeakChunkClearPayload::read);

    public WeakChunkClearPayload {
        if (dimension == null || ResourceLocation.tryParse(dimension) == null) {
            throw new IllegalArgumentException("Invalid dimension ID: " + dimension);
        }
        if (target == null) {
            throw new IllegalArgumentException("Weak clear target is required");
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, WeakChunkClearPayload payload) {
        // The dimension string is capped at 1024 characters on both write and read; the target
        // uses WeakChunkPayload's shared type encoding.
        buffer.writeUtf(payload.dimension, 1024);
        buffer.writeInt(payload.chunkX);
        buffer.writeInt(payload.chunkZ);
        WeakChunkPayload.writeType(buffer, payload.target);
    }

    private static WeakChunkClearPayload read(RegistryFriendlyByteBuf buffer) {
        // Fields are read in the order they were written: dimension, chunkX, chunkZ, then target.
        return new WeakChunkClearPayload(
                buffer.readUtf(1024),
                buffer.readInt(),
                buffer.readInt(),
                WeakChunkPayload.readType(buffer)
        );
    }
}
