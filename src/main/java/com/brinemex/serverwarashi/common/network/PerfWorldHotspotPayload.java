/*
 * Carries one dimension's hotspots to the client, either as a full snapshot or as a delta of
 * upserts and removals against an earlier revision, and defines their binary layout. The compact
 * constructor checks the scalars, the full/delta revision rule, the list sizes and the measurement
 * start ticks. read rebuilds through that constructor, so decoded packets get the same checks as
 * locally built ones. write and read must keep one field order: five var-longs, the dimension, the
 * full flag, then the counted upsert list and the counted removal list.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Full snapshot or revision delta of world hotspots for one dimension.
 */
public record PerfWorldHotspotPayload(long streamEpoch,
                                      long baseRevision,
                                      long revision,
                                      long tickCount,
                                      long nanosPerSample,
                                      ResourceLocation dimension,
                                      boolean full,
                                      List<Entry> upserts,
                                      List<PerfWorldHotspotIndex.Key> removals) implements CustomPacketPayload {
    /**
     * Wire form of one hotspot, with the detail given as a numeric registry id and no position.
     */
    public record Entry(PerfWorldHotspotIndex.Key key,
                        TickDetailKind detailKind,
                        int registryId,
                        long measurementStartTick,
                        long samples,
                        int maxSamplesQ8) {
        public Entry(PerfWorldHotspotIndex.Key key,
                     TickDetailKind detailKind,
                     int registryId,
                     long measurementStartTick,
                     long samples,
                     int maxSamplesQ8) {
            this.key = Objects.requireNonNull(key, "key");
            this.detailKind = Objects.requireNonNull(detailKind, "detailKind");
            // Zero is allowed for registryId, samples and maxSamplesQ8, but measurementStartTick
            // must be at least 1.
            if (registryId < 0 || measurementStartTick <= 0L || samples < 0L || maxSamplesQ8 < 0) {
                throw new IllegalArgumentException("Invalid compact hotspot entry");
            }
            // Runs only after the scalar bounds pass, so a bad scalar is reported before any
            // key-specific mismatch.
            key.validateDetailKind(detailKind);
            this.registryId = registryId;
            this.measurementStartTick = measurementStartTick;
            this.samples = samples;
            this.maxSamplesQ8 = maxSamplesQ8;
        }
    }

    /**
     * Caps the upsert list and the removal list separately. readList checks the count before it
     * allocates, so a large count read from the buffer fails without sizing an ArrayList to it.
     */
    private static final int MAX_ENTRIES = 16_384;

    /**
     * Lets readList share the count-and-loop logic between entries and keys.
     */
    @FunctionalInterface
    private interface Reader<T> {
        T read();
    }

    /**
     * Channel id serverwarashi:perf_world_hotspot.
     */
    public static final CustomPacketPayload.Type<PerfWorldHotspotPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("serverwarashi", "perf_world_hotspot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PerfWorldHotspotPayload> STREAM_CODEC =
        StreamCodec.of(PerfWorldHotspotPayload::write, PerfWorldHotspotPayload::read);

    /**
     * Example: with full=false and baseRevision=5, revision 5 is rejected and revision 6 is
     * accepted. A full payload must have base 0 and may carry any non-negative revision.
     */
    public PerfWorldHotspotPayload {
        if (streamEpoch < 0L || baseRevision < 0L || revision < 0L || tickCount < 0L || nanosPerSample < 0L) {
            throw new IllegalArgumentException("Hotspot payload scalars must be non-negative");
        }
        if (full && baseRevision != 0L) {
            throw new IllegalArgumentException("Full hotspot payload must use base revision zero");
        }
        if (!full && revision <= baseRevision) {
            throw new IllegalArgumentException("Hotspot delta revision must advance");
        }
        dimension = Objects.requireNonNull(dimension, "dimension");
        // The lists are copied before their sizes are checked, so later changes to the caller's
        // lists cannot affect the payload. List.copyOf throws on a null list or null element.
        upserts = List.copyOf(upserts);
        removals = List.copyOf(removals);
        validateSize(upserts.size());
        validateSize(removals.size());
        // With tickCount 100, an entry starting at tick 101 is rejected and one starting at tick
        // 100 is accepted.
        if (upserts.stream().anyMatch(entry -> entry.measurementStartTick() > tickCount)) {
            throw new IllegalArgumentException("Hotspot measurement starts after the payload");
        }
    }

    @Override @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, PerfWorldHotspotPayload payload) {
        buffer.writeVarLong(payload.streamEpoch);
        buffer.writeVarLong(payload.baseRevision);
        buffer.writeVarLong(payload.revision);
        buffer.writeVarLong(payload.tickCount);
        buffer.writeVarLong(payload.nanosPerSample);
        buffer.writeResourceLocation(payload.dimension);
        buffer.writeBoolean(payload.full);
        // The count is written before the elements because readList reads it first to know how
        // many follow.
        buffer.writeVarInt(payload.upserts.size());
        payload.upserts.forEach(entry -> writeEntry(buffer, entry));
        buffer.writeVarInt(payload.removals.size());
        payload.removals.forEach(key -> writeKey(buffer, key));
    }

    /**
     * Each local is read in the exact order write emitted it, so no two reads can be swapped.
     */
    private static PerfWorldHotspotPayload read(RegistryFriendlyByteBuf buffer) {
        long streamEpoch = buffer.readVarLong();
        long baseRevision = buffer.readVarLong();
        long revision = buffer.readVarLong();
        long tickCount = buffer.readVarLong();
        long nanosPerSample = buffer.readVarLong();
        ResourceLocation dimension = buffer.readResourceLocation();
        boolean full = buffer.readBoolean();
        // Upserts come before removals, as in write.
        var upserts = readList(buffer, () -> readEntry(buffer));
        var removals = readList(buffer, () -> readKey(buffer));
        return new PerfWorldHotspotPayload(streamEpoch, baseRevision, revision, tickCount, nanosPerSample,
            dimension, full, upserts, removals);
    }

    private static void writeEntry(RegistryFriendlyByteBuf buffer, Entry entry) {
        writeKey(buffer, entry.key);
        // Sends the detail kind's ordinal as one byte. Reordering TickDetailKind changes what the
        // same bytes mean on the other side.
        buffer.writeByte(entry.detailKind.ordinal());
        buffer.writeVarInt(entry.registryId);
        buffer.writeVarLong(entry.measurementStartTick);
        buffer.writeVarLong(entry.samples);
        buffer.writeVarInt(entry.maxSamplesQ8);
    }

    private static Entry readEntry(RegistryFriendlyByteBuf buffer) {
        var key = readKey(buffer);
        int detailOrdinal = buffer.readUnsignedByte();
        if (detailOrdinal >= TickDetailKind.values().length) {
            throw new IllegalArgumentException("Unknown hotspot detail kind: " + detailOrdinal);
        }
        // Java evaluates arguments left to right, so registryId, measurementStartTick, samples and
        // maxSamplesQ8 are read in the order writeEntry wrote them.
        return new Entry(key, TickDetailKind.values()[detailOrdinal], buffer.readVarInt(), buffer.readVarLong(),
            buffer.readVarLong(), buffer.readVarInt());
    }

    private static void writeKey(RegistryFriendlyByteBuf buffer, PerfWorldHotspotIndex.Key key) {
        // Writes the kind ordinal byte, then either a var-int entity id or the block position as a
        // fixed eight-byte long.
        buffer.writeByte(key.kind().ordinal());
        if (key.kind() == PerfWorldHotspotIndex.Kind.ENTITY) {
            buffer.writeVarInt(key.entityId());
        } else {
            buffer.writeLong(key.blockPosition());
        }
    }

    private static PerfWorldHotspotIndex.Key readKey(RegistryFriendlyByteBuf buffer) {
        int kind = buffer.readUnsignedByte();
        if (kind == PerfWorldHotspotIndex.Kind.ENTITY.ordinal()) {
            return PerfWorldHotspotIndex.Key.entity(buffer.readVarInt());
        }
        if (kind == PerfWorldHotspotIndex.Kind.BLOCK_ENTITY.ordinal()) {
            // Block-entity keys get entityId -1 because the wire carries only the position.
            return new PerfWorldHotspotIndex.Key(PerfWorldHotspotIndex.Kind.BLOCK_ENTITY, -1, buffer.readLong());
        }
        // Any other ordinal fails the whole decode.
        throw new IllegalArgumentException("Unknown hotspot object kind: " + kind);
    }

    private static <T> List<T> readList(RegistryFriendlyByteBuf buffer, Reader<T> reader) {
        int size = buffer.readVarInt();
        validateSize(size);
        List<T> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            result.add(reader.read());
        }
        // Returns an unmodifiable copy of the filled list.
        return List.copyOf(result);
    }

    private static void validateSize(int size) {
        // Accepts 0 through 16384. A count of 16385 or a negative var-int is rejected.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid hotspot entry count: " + size);
        }
    }
}
