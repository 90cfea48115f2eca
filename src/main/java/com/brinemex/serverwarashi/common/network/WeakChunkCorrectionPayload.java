/*
 * Describes a correction for a single chunk: the dimension, chunk coordinates, a non-negative
 * generation time in epoch milliseconds, and an optional ChunkEntry. The compact constructor
 * validates these fields and normalises the entry. The nullable-entry constructor is what read
 * uses to turn an absent entry into Optional.empty(). Encoding of the entry itself is shared with
 * WeakChunkPayload.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WeakChunkCorrectionPayload(
        String dimension,
        int chunkX,
        int chunkZ,
        long generatedAtEpochMillis,
        Optional<WeakChunkSnapshot.ChunkEntry> entry
) implements CustomPacketPayload {
    public static final Type<WeakChunkCorrectionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("serverwarashi", "weak_chunk_correction")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, WeakChunkCorrectionPayload> STREAM_CODEC =
            StreamCodec.of(WeakChunkCorrectionPayload::write, WeakChunkCorrectionPayload::read);

    public WeakChunkCorrectionPayload {
        if (dimension == null || ResourceLocation.tryParse(dimension) == null) {
            throw new IllegalArgumentException("Invalid dimension ID: " + dimension);
        }
        if (generatedAtEpochMillis < 0L) {
            throw new IllegalArgumentException("Correction time must be non-negative");
        }
        // A null Optional becomes empty, so entry is never null after construction.
        entry = entry == null ? Optional.empty() : entry;
        // A present entry must sit at the payload's own coordinates. For chunkX=3 and chunkZ=-2,
        // an entry at (3, -2) passes and one at (3, 2) throws.
        entry.ifPresent(value -> {
            if (value.chunkX() != chunkX || value.chunkZ() != chunkZ) {
                throw new IllegalArgumentException("Correction entry position does not match target");
            }
        });
    }

    /**
     * Accepts a nullable entry and wraps it, so callers and read can pass null to mean no entry.
     */
    public WeakChunkCorrectionPayload(
            String dimension,
            int chunkX,
            int chunkZ,
            long generatedAtEpochMillis,
            WeakChunkSnapshot.ChunkEntry entry
    ) {
        this(dimension, chunkX, chunkZ, generatedAtEpochMillis, Optional.ofNullable(entry));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, WeakChunkCorrectionPayload payload) {
        buffer.writeUtf(payload.dimension, 1024);
        buffer.writeInt(payload.chunkX);
        buffer.writeInt(payload.chunkZ);
        buffer.writeVarLong(payload.generatedAtEpochMillis);
        // A presence flag comes before the entry so read knows whether a chunk record follows;
        // when the flag is false, no entry bytes are written.
        buffer.writeBoolean(payload.entry.isPresent());
        payload.entry.ifPresent(value -> WeakChunkPayload.writeChunk(buffer, value));
    }

    private static WeakChunkCorrectionPayload read(RegistryFriendlyByteBuf buffer) {
        String dimension = buffer.readUtf(1024);
        int chunkX = buffer.readInt();
        int chunkZ = buffer.readInt();
        long generatedAt = buffer.readVarLong();
        // A false flag yields null, which the nullable constructor turns into Optional.empty().
        // The compact constructor then re-checks the dimension, the time and the entry position on
        // the decoded values.
        WeakChunkSnapshot.ChunkEntry entry = buffer.readBoolean()
                ? WeakChunkPayload.readChunk(buffer)
                : null;
        return new WeakChunkCorrectionPayload(dimension, chunkX, chunkZ, generatedAt, entry);
    }
}
