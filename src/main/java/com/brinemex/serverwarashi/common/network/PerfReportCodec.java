/*
 * Serializes a performance report to and from a network buffer in one fixed sequence. The header
 * values come first, then the sampling metadata and the omitted-entry counts, then the chunk,
 * tickable, owner and loader-source lists. Small per-type writer and reader pairs handle the
 * nested entries. Each encode or decode creates its own EntryBudget and threads it through every
 * string and list call, so the caps apply to the whole report as well as to each list. The read
 * side must consume fields in exactly the order the write side emits them. readString, readSize
 * and requireSize are package-visible so other codecs in the package can share the same budget and
 * checks.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class PerfReportCodec {
    /**
     * Pairs write and read into the codec that PerfReportPayload embeds; the two directions must
     * stay in step field by field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PerfReportData> STREAM_CODEC =
            StreamCodec.of(PerfReportCodec::write, PerfReportCodec::read);

    private PerfReportCodec() {
    }

    private static void write(RegistryFriendlyByteBuf buffer, PerfReportData report) {
        // A fresh budget per report means the limits apply to this one encode. Claiming on the
        // write side too makes an oversized report fail here, with the same
        // IllegalArgumentException the reader would throw, instead of being sent and rejected by
        // the receiver.
        EntryBudget budget = new EntryBudget();
        buffer.writeVarLong(report.reportId());
        buffer.writeDouble(report.serverMspt());
        buffer.writeVarLong(report.elapsedMillis());
        buffer.writeVarLong(report.generatedAtEpochMillis());
        buffer.writeVarLong(report.tickCount());
        buffer.writeVarLong(report.totalSamples());
        buffer.writeVarInt(report.intervalMicros());
        writeString(buffer, report.sampling().backendName(), budget);
        writeString(buffer, report.sampling().degradationReason(), budget);
        buffer.writeVarLong(report.sampling().droppedSamples());
        // The omitted counts are plain numbers of entries left out of the lists and claim nothing
        // from the budget.
        buffer.writeVarInt(report.omittedChunks());
        buffer.writeVarInt(report.omittedTickables());
        buffer.writeVarInt(report.omittedOwnerSources());
        buffer.writeVarInt(report.omittedLoaderSources());
        writeList(buffer, report.chunks(), PerfReportCodec::writeChunk, budget);
        writeList(buffer, report.tickables(), PerfReportCodec::writeTickable, budget);
        writeList(buffer, report.owners(), PerfReportCodec::writeOwner, budget);
        // Loader sources go last and share this budget, so their entries and strings add to the
        // totals already claimed by the three lists above.
        PerfLoaderReportCodec.write(buffer, report.loaderSources(), budget);
    }

    private static PerfReportData read(RegistryFriendlyByteBuf buffer) {
        EntryBudget budget = new EntryBudget();
        long reportId = buffer.readVarLong();
        double serverMspt = buffer.readDouble();
        long elapsedMillis = buffer.readVarLong();
        long generatedAtEpochMillis = buffer.readVarLong();
        long tickCount = buffer.readVarLong();
        long totalSamples = buffer.readVarLong();
        int intervalMicros = buffer.readVarInt();
        // Java evaluates constructor arguments left to right, so the two strings and the
        // dropped-sample count are read in the order write emitted backend name, degradation
        // reason and dropped samples.
        PerfReportData.SamplingMetadata sampling = new PerfReportData.SamplingMetadata(
                readString(buffer, budget), readString(buffer, budget), buffer.readVarLong());
        int omittedChunks = buffer.readVarInt();
        int omittedTickables = buffer.readVarInt();
        int omittedOwnerSources = buffer.readVarInt();
        int omittedLoaderSources = buffer.readVarInt();
        // The lists are read in write order; a size that breaks a limit throws before any element
        // of that list is read.
        List<PerfReportData.ChunkEntry> chunks = readList(buffer, PerfReportCodec::readChunk, budget);
        List<PerfReportData.TickableEntry> tickables = readList(buffer, PerfReportCodec::readTickable, budget);
        List<PerfReportData.OwnerEntry> owners = readList(buffer, PerfReportCodec::readOwner, budget);
        List<PerfReportData.LoaderSourceEntry> loaders = PerfLoaderReportCodec.read(buffer, budget);
        return new PerfReportData(reportId, serverMspt, elapsedMillis, generatedAtEpochMillis,
                tickCount, totalSamples, intervalMicros, sampling, omittedChunks, omittedTickables,
                omittedOwnerSources, omittedLoaderSources, chunks, tickables, owners, loaders);
    }

    private static void writeChunk(
            RegistryFriendlyByteBuf buffer,
            PerfReportData.ChunkEntry entry,
            EntryBudget budget) {
        writeString(buffer, entry.dimension(), budget);
        // Chunk coordinates use fixed four-byte ints rather than VarInts, since they are often
        // negative and a negative VarInt takes the full five bytes.
        buffer.writeInt(entry.chunkX());
        buffer.writeInt(entry.chunkZ());
        buffer.writeVarInt(entry.entityCount());
        buffer.writeVarInt(entry.blockEntityCount());
        // Each nested list claims its own size from the shared budget, so per-chunk object lists
        // also count toward the report-wide entry total.
        writeList(buffer, entry.topEntities(), PerfReportCodec::writeObjectCount, budget);
        writeList(buffer, entry.topBlockEntities(), PerfReportCodec::writeObjectCount, budget);
        writeMetric(buffer, entry.metric());
    }

    private static PerfReportData.ChunkEntry readChunk(
            RegistryFriendlyByteBuf buffer,
            EntryBudget budget) {
        // Argument order mirrors writeChunk exactly: dimension, x, z, entity and block-entity
        // counts, the two object lists, then the metric.
        return new PerfReportData.ChunkEntry(
                readString(buffer, budget),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readList(buffer, PerfReportCodec::readObjectCount, budget),
                readList(buffer, PerfReportCodec::readObjectCount, budget),
                readMetric(buffer));
    }

    private static void writeObjectCount(
            RegistryFriendlyByteBuf buffer,
            PerfReportData.ObjectCount entry,
            EntryBudget budget) {
        writeString(buffer, entry.className(), budget);
        writeString(buffer, entry.detailId(), budget);
        // Enums travel as ordinals, so both sides must declare the TickDetailKind constants in the
        // same order; readEnum rejects any ordinal outside the known range.
        buffer.writeVarInt(entry.detailKind().ordinal());
        buffer.writeVarInt(entry.count());
        buffer.writeInt(entry.x());
        buffer.writeInt(entry.y());
        buffer.writeInt(entry.z());
    }

    private static PerfReportData.ObjectCount readObjectCount(
            RegistryFriendlyByteBuf buffer,
            EntryBudget budget) {
        return new PerfReportData.ObjectCount(readString(buffer, budget), readString(buffer, budget),
                readEnum(buffer, TickDetailKind.values(), "detail kind"),
                buffer.readVarInt(), buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    private static void writeTickable(
            RegistryFriendlyByteBuf buffer,
            PerfReportData.TickableEntry entry,
            EntryBudget budget) {
        buffer.writeVarInt(entry.type().ordinal());
        writeString(buffer, entry.dimension(), budget);
        writeString(buffer, entry.className(), budget);
        writeString(buffer, entry.detailId(), budget);
        buffer.writeVarInt(entry.detailKind().ordinal());
        buffer.writeVarInt(entry.entityId());
        // positioned and chunkPosition are separate flags, while x, y and z are written whatever
        // their values, so the reader always consumes twelve coordinate bytes regardless of the
        // flags.
        buffer.writeBoolean(entry.positioned());
        buffer.writeInt(entry.x());
        buffer.writeInt(entry.y());
        buffer.writeInt(entry.z());
        buffer.writeBoolean(entry.chunkPosition());
        writeString(buffer, entry.eventLoop(), budget);
        writeMetric(buffer, entry.metric());
    }

    private static PerfReportData.TickableEntry readTickable(
            RegistryFriendlyByteBuf buffer,
            EntryBudget budget) {
        // Fields are read into locals one by one so the order is easy to compare with
        // writeTickable; the metric is read last as the final constructor argument.
        TickType type = readEnum(buffer, TickType.values(), "tick type");
        String dimension = readString(buffer, budget);
        String className = readString(buffer, budget);
        String detailId = readString(buffer, budget);
        TickDetailKind detailKind = readEnum(buffer, TickDetailKind.values(), "detail kind");
        int entityId = buffer.readVarInt();
        boolean positioned = buffer.readBoolean();
        int x = buffer.readInt(), y = buffer.readInt(), z = buffer.readInt();
        boolean chunkPosition = buffer.readBoolean();
        String eventLoop = readString(buffer, budget);
        return new PerfReportData.TickableEntry(type, dimension, className, detailId, detailKind,
                entityId, positioned, x, y, z, chunkPosition, eventLoop, readMetric(buffer));
    }

    private static void writeOwner(
            RegistryFriendlyByteBuf buffer,
            PerfReportData.OwnerEntry entry,
            EntryBudget budget) {
        buffer.writeVarInt(entry.kind().ordinal());
        writeString(buffer, entry.id(), budget);
        writeString(buffer, entry.name(), budget);
        buffer.writeBoolean(entry.online());
        buffer.writeVarLong(entry.lastLoginEpochMillis());
        writePosition(buffer, entry.position(), budget);
        buffer.writeVarInt(entry.chunkCount());
        writeMetric(buffer, entry.metric());
        // Owner sources follow the metric on the wire, which is why readOwner reads the metric
        // into a local before reading this list.
        writeList(buffer, entry.sources(), PerfReportCodec::writeOwnerSource, budget);
    }

    private static PerfReportData.OwnerEntry readOwner(
            RegistryFriendlyByteBuf buffer,
            EntryBudget budget) {
        PerfReportData.AttributionKind kind = readEnum(
                buffer, PerfReportData.AttributionKind.values(), "attribution kind");
        String id = readString(buffer, budget);
        String name = readString(buffer, budget);
        boolean online = buffer.readBoolean();
        long lastLoginEpochMillis = buffer.readVarLong();
        PerfReportData.Position position = readPosition(buffer, budget);
        int count = buffer.readVarInt();
        PerfReportData.Metric metric = readMetric(buffer);
        return new PerfReportData.OwnerEntry(kind, id, name, online, lastLoginEpochMillis, position,
                count, metric,
                readList(buffer, PerfReportCodec::readOwnerSource, budget));
    }

    private static void writeOwnerSource(
            RegistryFriendlyByteBuf buffer,
            PerfReportData.OwnerSourceEntry entry,
            EntryBudget budget) {
        writeString(buffer, entry.id(), budget);
        writeString(buffer, entry.name(), budget);
        writePosition(buffer, entry.position(), budget);
        buffer.writeVarInt(entry.chunkCount());
        writeMetric(buffer, entry.metric());
    }

    private static PerfReportData.OwnerSourceEntry readOwnerSource(
            RegistryFriendlyByteBuf buffer,
            EntryBudget budget) {
        return new PerfReportData.OwnerSourceEntry(readString(buffer, budget),
                readString(buffer, budget), readPosition(buffer, budget), buffer.readVarInt(),
                readMetric(buffer));
    }

    private static void writePosition(
            RegistryFriendlyByteBuf buffer,
            PerfReportData.Position position,
            EntryBudget budget) {
        // A presence flag precedes the fields. False means a null position, and nothing more is
        // written; true is followed by the dimension and three ints.
        buffer.writeBoolean(position != null);
        if (position != null) {
            writeString(buffer, position.dimension(), budget);
            buffer.writeInt(position.x());
            buffer.writeInt(position.y());
            buffer.writeInt(position.z());
        }
    }

    private static PerfReportData.Position readPosition(
            RegistryFriendlyByteBuf buffer,
            EntryBudget budget) {
        // Yields null when the flag is false; the budget only sees the dimension when a position
        // is present.
        return buffer.readBoolean() ? new PerfReportData.Position(readString(buffer, budget),
                buffer.readInt(), buffer.readInt(), buffer.readInt()) : null;
    }

    static void writeString(RegistryFriendlyByteBuf buffer, String value, EntryBudget budget) {
        // The budget is claimed before writeUtf, so a report over the character total fails before
        // this string reaches the buffer; writeUtf separately rejects any single string longer
        // than MAX_STRING_LENGTH.
        budget.claimString(value);
        buffer.writeUtf(value, PerfReportLimits.MAX_STRING_LENGTH);
    }

    static String readString(RegistryFriendlyByteBuf buffer, EntryBudget budget) {
        // readUtf enforces the per-string length limit while decoding, and claimString then adds
        // the length to the running total; for example, strings of 10 and 20 characters leave the
        // budget at 30.
        String value = buffer.readUtf(PerfReportLimits.MAX_STRING_LENGTH);
        budget.claimString(value);
        return value;
    }

    private static void writeMetric(RegistryFriendlyByteBuf buffer, PerfReportData.Metric metric) {
        // A metric is always three values with no budget claim: mspt and max as doubles, then the
        // sample count as a VarLong.
        buffer.writeDouble(metric.mspt());
        buffer.writeDouble(metric.max());
        buffer.writeVarLong(metric.samples());
    }

    private static PerfReportData.Metric readMetric(RegistryFriendlyByteBuf buffer) {
        return new PerfReportData.Metric(buffer.readDouble(), buffer.readDouble(), buffer.readVarLong());
    }

    private static <T> void writeList(
            RegistryFriendlyByteBuf buffer,
            List<T> values,
            Writer<T> writer,
            EntryBudget budget) {
        // The size is checked against the per-list limit and claimed from the shared total before
        // the count is written, so the encoder does not emit a list the reader would refuse on
        // these grounds.
        requireSize(values.size(), PerfReportLimits.MAX_ENTRIES, "report");
        budget.claimEntries(values.size());
        buffer.writeVarInt(values.size());
        // Every element receives the same budget, so strings and nested lists inside it count
        // toward the totals.
        values.forEach(value -> writer.write(buffer, value, budget));
    }

    private static <T> List<T> readList(
            RegistryFriendlyByteBuf buffer,
            Reader<T> reader,
            EntryBudget budget) {
        // Validating the size first keeps the ArrayList capacity bounded by MAX_ENTRIES even when
        // the buffer holds a huge or negative count.
        int size = readSize(buffer, PerfReportLimits.MAX_ENTRIES, "report", budget);
        List<T> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) result.add(reader.read(buffer, budget));
        // The result is an unmodifiable copy, so the decoded report's lists cannot be changed
        // afterwards.
        return List.copyOf(result);
    }

    static int readSize(
            RegistryFriendlyByteBuf buffer,
            int maximum,
            String label,
            EntryBudget budget) {
        // readVarInt can yield a negative number from a malformed buffer, which requireSize
        // rejects below.
        int size = buffer.readVarInt();
        requireSize(size, maximum, label);
        budget.claimEntries(size);
        return size;
    }

    /**
     * Example: with a maximum of 50, sizes 0 through 50 pass, while -1 and 51 throw with the label
     * in the message.
     */
    static void requireSize(int size, int maximum, String label) {
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " list size: " + size);
        }
    }

    private static <T> T readEnum(RegistryFriendlyByteBuf buffer, T[] values, String label) {
        int ordinal = buffer.readVarInt();
        // Guarding both ends turns a bad ordinal into an IllegalArgumentException that names the
        // label, rather than an index error.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("Unknown " + label + ": " + ordinal);
        }
        return values[ordinal];
    }

    /**
     * Writer and Reader let writeList and readList handle any entry type while passing the budget
     * down to nested strings and lists.
     */
    @FunctionalInterface
    private interface Writer<T> {
        void write(RegistryFriendlyByteBuf buffer, T value, EntryBudget budget);
    }

    @FunctionalInterface
    private interface Reader<T> {
        T read(RegistryFriendlyByteBuf buffer, EntryBudget budget);
    }

    /**
     * Holds the running totals for one encode or decode; the counters only grow, so one instance
     * belongs to a single report. Example: three chunks, each with two top entities and no block
     * entities, claim 3 entries for the chunk list plus 2 per chunk, 9 in all, before tickables
     * are counted.
     */
    static final class EntryBudget {
        private int entries;
        private int loaderRegions;
        private int stringChars;

        void claimEntries(int count) {
            // The total is checked after each addition, so the first claim that pushes it past
            // MAX_CODEC_ENTRIES throws.
            entries += count;
            if (entries > PerfReportLimits.MAX_CODEC_ENTRIES) {
                throw new IllegalArgumentException("Perf report exceeds total entry budget");
            }
        }

        void claimLoaderRegions(int count) {
            // Loader regions are counted against their own cap, independent of entries and string
            // characters.
            loaderRegions += count;
            if (loaderRegions > PerfReportLimits.MAX_LOADER_REGIONS) {
                throw new IllegalArgumentException("Perf report exceeds loader region budget");
            }
        }

        void claimString(String value) {
            // Counts UTF-16 chars as String.length reports them, so a character outside the Basic
            // Multilingual Plane uses two.
            stringChars += value.length();
            if (stringChars > PerfReportLimits.MAX_CODEC_STRING_CHARS) {
                throw new IllegalArgumentException("Perf report exceeds string budget");
            }
        }
    }
}
