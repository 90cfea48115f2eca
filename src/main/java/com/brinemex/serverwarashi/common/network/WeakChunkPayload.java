/*
 * The network payload carries one batch of weak-chunk entries, along with a sweep id and a flag
 * marking the final batch of a sweep. STREAM_CODEC pairs write and read, which must keep the same
 * field order: dimension, timestamp, chunk count, each chunk, sweep id, then flag. Reading rejects
 * oversized lists, unknown kind ordinals and duplicate entity types with IllegalArgumentException,
 * and since read goes through the canonical constructor, negative sweep ids are also rejected on
 * both the sending and receiving sides.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WeakChunkPayload(WeakChunkSnapshot snapshot, long sweepId, boolean sweepComplete)
    implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WeakChunkPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("serverwarashi", "weak_chunks")
        );
    public static final StreamCodec<RegistryFriendlyByteBuf, WeakChunkPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            WeakChunkPayload::read
        );

    public WeakChunkPayload(WeakChunkSnapshot snapshot) {
        // A bare snapshot is treated as sweep 0 and as complete.
        this(snapshot, 0, true);
    }

    public WeakChunkPayload(WeakChunkSnapshot snapshot, long sweepId, boolean sweepComplete) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        this.sweepId = requireSweepId(sweepId);
        this.sweepComplete = sweepComplete;
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, WeakChunkPayload payload) {
        WeakChunkSnapshot snapshot = payload.snapshot;
        // The dimension string is capped at 1024 characters, and read uses the same cap.
        buffer.writeUtf(snapshot.dimension(), 1024);
        buffer.writeVarLong(snapshot.generatedAtEpochMillis());
        // The count precedes the entries, and read accepts at most 8.
        buffer.writeVarInt(snapshot.chunks().size());
        snapshot.chunks().forEach(chunk -> writeChunk(buffer, chunk));
        buffer.writeVarLong(payload.sweepId);
        buffer.writeBoolean(payload.sweepComplete);
    }

    private static WeakChunkPayload read(RegistryFriendlyByteBuf buffer) {
        String dimension = buffer.readUtf(1024);
        long generatedAt = buffer.readVarLong();
        int size = readSize(buffer, 8, "weak chunk");
        List<WeakChunkSnapshot.ChunkEntry> chunks = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            chunks.add(readChunk(buffer));
        }
        long sweepId = buffer.readVarLong();
        boolean sweepComplete = buffer.readBoolean();
        return new WeakChunkPayload(
            new WeakChunkSnapshot(dimension, generatedAt, chunks),
            sweepId,
            sweepComplete
        );
    }

    static void writeChunk(RegistryFriendlyByteBuf buffer, WeakChunkSnapshot.ChunkEntry chunk) {
        buffer.writeInt(chunk.chunkX());
        buffer.writeInt(chunk.chunkZ());
        buffer.writeVarInt(chunk.entityCount());
        buffer.writeVarInt(chunk.entityTypeCounts().size());
        // Sorting by key makes the bytes independent of the map's iteration order; comparingByKey
        // requires WeakEntityType to be comparable.
        chunk.entityTypeCounts().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                writeType(buffer, entry.getKey());
                buffer.writeVarInt(entry.getValue());
            });
    }

    static WeakChunkSnapshot.ChunkEntry readChunk(RegistryFriendlyByteBuf buffer) {
        int x = buffer.readInt();
        int z = buffer.readInt();
        int entityCount = buffer.readVarInt();
        // Each chunk may carry at most 16 entity types.
        int size = readSize(buffer, 16,
            "entity type");
        Map<WeakEntityType, Integer> counts = new LinkedHashMap<>(size);
        for (int index = 0; index < size; index++) {
            WeakEntityType type = readType(buffer);
            // put returns the previous value, so a non-null result means the type appeared twice
            // in the same chunk.
            if (counts.put(type, buffer.readVarInt()) != null) {
                throw new IllegalArgumentException("Duplicate sampled entity type: " + type);
            }
        }
        return new WeakChunkSnapshot.ChunkEntry(x, z, entityCount, counts);
    }

    static void writeType(RegistryFriendlyByteBuf buffer, WeakEntityType type) {
        // The kind travels as its enum ordinal, so reordering the Kind constants changes what the
        // bytes mean.
        buffer.writeVarInt(type.kind().ordinal());
        buffer.writeUtf(type.id(), 1024);
    }

    static WeakEntityType readType(RegistryFriendlyByteBuf buffer) {
        int ordinal = buffer.readVarInt();
        // The ordinal is range-checked before it is used to index values().
        if (ordinal < 0 || ordinal >= WeakEntityType.Kind.values().length) {
            throw new IllegalArgumentException("Unknown weak entity kind: " + ordinal);
        }
        return new WeakEntityType(
            WeakEntityType.Kind.values()[ordinal],
            buffer.readUtf(1024)
        );
    }

    private static int readSize(RegistryFriendlyByteBuf buffer, int maximum, String description) {
        int size = buffer.readVarInt();
        // Negative or too-large counts are rejected before any list or map is sized from them.
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Invalid " + description + " list size: " + size);
        }
        return size;
    }

    private static long requireSweepId(long sweepId) {
        if (sweepId < 0) {
            throw new IllegalArgumentException("Sweep ID must be non-negative");
        }
        return sweepId;
    }
}
