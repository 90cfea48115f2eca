/*
 * Builds the flat, sorted row lists that the performance report screen draws for chunks, tickables
 * and owners. Chunk and owner rows are sorted at top level, and each expanded parent is then
 * followed by its children: the top entities and block entities of a chunk, or an owner's sorted
 * sources. Sorting follows a stableOrder map from row key to position first, with unlisted keys
 * last, and only then the chosen metric, descending, with the label as tie-breaker. Row keys are
 * strings built from kind and coordinates, and both the expansion sets and stable ordering match
 * on them.
 */
package com.brinemex.serverwarashi.client.screen;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickType;
import com.brinemex.serverwarashi.common.report.ReportButtons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

final class PerfReportRows {
    /**
     * Shared zeroed metric for summary rows, which carry no timing of their own.
     */
    private static final PerfReportData.Metric EMPTY_METRIC = new PerfReportData.Metric(0D, 0D, 0L);

    private PerfReportRows() {
    }

    /**
     * Each chunk is paired with its row before sorting, so appendChunk can still reach the entry's
     * top lists once the order is fixed; the returned list is unmodifiable.
     */
    static List<Row> chunks(
            PerfReportData report,
            SortKey sort,
            Set<String> expandedChunks,
            Map<String, Integer> stableOrder
    ) {
        List<ChunkRow> chunks = report.chunks().stream()
                .map(chunk -> new ChunkRow(chunk, chunkRow(chunk, expandedChunks)))
                .sorted(Comparator.comparing(ChunkRow::row, comparator(sort, stableOrder)))
                .toList();
        List<Row> rows = new ArrayList<>();
        chunks.forEach(chunk -> appendChunk(rows, chunk));
        return List.copyOf(rows);
    }

    /**
     * Variant with nothing expanded, so only top-level chunk rows come back.
     */
    static List<Row> chunks(PerfReportData report, SortKey sort, Map<String, Integer> stableOrder) {
        return chunks(report, sort, Set.of(), stableOrder);
    }

    /**
     * Tickables are flat, so every row is top level and sorted together.
     */
    static List<Row> tickables(PerfReportData report, SortKey sort, Map<String, Integer> stableOrder) {
        return sortRows(report.tickables().stream().map(PerfReportRows::tickableRow).toList(), sort, stableOrder);
    }

    static List<Row> players(
            PerfReportData report,
            SortKey sort,
            Set<String> expandedOwners,
            Map<String, Integer> stableOrder
    ) {
        // Owner rows are sorted among themselves first; sources are sorted per owner inside
        // appendOwner so they stay directly under their parent.
        List<OwnerRow> owners = report.owners().stream()
                .map(owner -> new OwnerRow(owner, ownerRow(owner, expandedOwners)))
                .sorted(Comparator.comparing(OwnerRow::row, comparator(sort, stableOrder)))
                .toList();
        List<Row> rows = new ArrayList<>();
        for (OwnerRow owner : owners) {
            appendOwner(rows, owner, sort, stableOrder);
        }
        return List.copyOf(rows);
    }

    /**
     * Three decimals with Locale.ROOT, so 1.5 prints as 1.500 with a dot in any client locale.
     */
    static String metric(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static void appendOwner(
            List<Row> rows,
            OwnerRow ownerRow,
            SortKey sort,
            Map<String, Integer> stableOrder
    ) {
        PerfReportData.OwnerEntry owner = ownerRow.owner();
        String key = ownerKey(owner);
        rows.add(ownerRow.row());
        if (!ownerRow.row().expanded()) {
            return;
        }
        // Sources use the same comparator as owners, and their keys extend the owner key, so
        // stableOrder can pin them per owner.
        sortRows(owner.sources().stream().map(source -> ownerSourceRow(key, source)).toList(), sort, stableOrder)
                .forEach(rows::add);
    }

    private static Row ownerRow(PerfReportData.OwnerEntry owner, Set<String> expandedOwners) {
        String key = ownerKey(owner);
        // Loader owners never expand even when they have sources, and an owner counts as expanded
        // only if it is expandable and its key is in the set, so keys for owners without sources
        // are ignored.
        boolean expandable = owner.kind() != PerfReportData.AttributionKind.LOADER && !owner.sources().isEmpty();
        return Row.owner(key, ownerLabel(owner), owner, expandable, expandable && expandedOwners.contains(key));
    }

    private static Row chunkRow(PerfReportData.ChunkEntry chunk, Set<String> expandedChunks) {
        String key = chunkKey(chunk);
        String teleportCommand = ReportButtons.chunkTeleportCommand(chunk.dimension(), chunk.chunkX(), chunk.chunkZ());
        // A chunk is expandable only if it has at least one top entity or block entity to list.
        boolean expandable = !chunk.topEntities().isEmpty() || !chunk.topBlockEntities().isEmpty();
        // The dimension prefix ends with a space so label() reads like "minecraft:overworld [3,
        // -2]".
        return Row.chunk(
                key,
                chunk.dimension() + " ",
                chunkPosition(chunk.chunkX(), chunk.chunkZ()),
                chunk.entityCount(),
                chunk.blockEntityCount(),
                chunk.metric(),
                teleportCommand,
                expandable,
                expandable && expandedChunks.contains(key)
        );
    }

    private static void appendChunk(List<Row> rows, ChunkRow chunk) {
        rows.add(chunk.row());
        if (!chunk.row().expanded()) return;

        // Entity rows come before block entity rows, each in the order the report gives, without
        // sorting.
        chunk.entry().topEntities().forEach(entity -> rows.add(objectCountRow(chunk, entity, true)));
        chunk.entry().topBlockEntities().forEach(blockEntity -> rows.add(objectCountRow(chunk, blockEntity, false)));
    }

    private static Row objectCountRow(ChunkRow chunk, PerfReportData.ObjectCount object, boolean entity) {
        String kind = entity ? "entity" : "block_entity";
        // The key extends the chunk key with kind, class and detail id, so objects of one class
        // with different detail ids get different keys.
        String key = chunk.row().key() + ":" + kind + ":" + object.className() + ":" + object.detailId();
        String coordinate = "(" + object.x() + ", " + object.y() + ", " + object.z() + ")";
        String teleportCommand = ReportButtons.teleportCommand(
                chunk.entry().dimension(), object.x(), object.y(), object.z());
        // The count goes in the entity column for entities and in the block entity column
        // otherwise, leaving the other column at 0.
        return Row.summary(key, PerfDisplayText.objectName(object.detailKind(), object.className(), object.detailId()),
                entity ? object.count() : 0, entity ? 0 : object.count(), coordinate,
                teleportCommand);
    }

    private static Row tickableRow(PerfReportData.TickableEntry entry) {
        String label = tickableLabel(entry);
        String coordinate = tickablePosition(entry);
        // For positioned entries other than tasks the label ends with the coordinate, so cutting
        // off its length leaves the name and dimension; "zombie#12 @ minecraft:overworld (1, 64,
        // 2)" splits just before "(1, 64, 2)".
        String prefix = coordinate.isEmpty() ? label : label.substring(0, label.length() - coordinate.length());
        return Row.leaf(tickableKey(entry), prefix, coordinate, typeLabel(entry.type()), 0, 0, 0,
                entry.metric(), 0, teleportCommand(entry));
    }

    private static Row ownerSourceRow(String ownerKey, PerfReportData.OwnerSourceEntry source) {
        // Source keys nest under the owner key, and depth 1 marks them as children of the owner
        // row.
        String key = ownerKey + ":source:" + source.id();
        return Row.leaf(key, sourceName(source), positionText(source.position()), "", 0, 0,
                source.chunkCount(), source.metric(), 1, teleportCommand(source.position()));
    }

    private static String tickableLabel(PerfReportData.TickableEntry entry) {
        String name = PerfDisplayText.objectName(entry.detailKind(), entry.className(), entry.detailId());
        // Entities get their numeric id appended, so several of the same type stay distinct.
        if (entry.type() == TickType.ENTITY) {
            name += "#" + entry.entityId();
        }
        // Tasks are labelled by event loop, never by dimension or position.
        if (entry.type() == TickType.TASK) {
            return name + " @ " + entry.eventLoop();
        }
        if (!entry.positioned()) {
            return name + " @ " + entry.dimension();
        }
        return name + " @ " + entry.dimension() + " " + tickablePosition(entry);
    }

    private static String tickablePosition(PerfReportData.TickableEntry entry) {
        if (!entry.positioned()) return "";
        // Chunk-level entries show [x, z] chunk coordinates; the others show (x, y, z) block
        // coordinates.
        return entry.chunkPosition()
                ? chunkPosition(entry.x(), entry.z())
                : "(" + entry.x() + ", " + entry.y() + ", " + entry.z() + ")";
    }

    private static String typeLabel(TickType type) {
        return switch (type) {
            case CHUNK -> PerfDisplayText.translated("screen.serverwarashi.profiler.type.chunk");
            case ENTITY -> PerfDisplayText.translated("screen.serverwarashi.profiler.type.entity");
            case BLOCK_ENTITY -> PerfDisplayText.translated("screen.serverwarashi.profiler.type.block_entity");
            case TASK -> PerfDisplayText.translated("screen.serverwarashi.profiler.type.task");
            case HANDLER -> PerfDisplayText.translated("screen.serverwarashi.profiler.type.handler");
        };
    }

    private static String teleportCommand(PerfReportData.TickableEntry entry) {
        if (!entry.positioned()) return null;
        return entry.chunkPosition()
                ? ReportButtons.chunkTeleportCommand(entry.dimension(), entry.x(), entry.z())
                : ReportButtons.teleportCommand(entry.dimension(), entry.x(), entry.y(), entry.z());
    }

    private static String positionText(PerfReportData.Position position) {
        return position == null ? "" : "(" + position.x() + ", " + position.y() + ", " + position.z() + ")";
    }

    private static String teleportCommand(PerfReportData.Position position) {
        return position == null
                ? null
                : ReportButtons.teleportCommand(position.dimension(), position.x(), position.y(), position.z());
    }

    private static String ownerLabel(PerfReportData.OwnerEntry owner) {
        // Player names show as given, loader names go through resource translation, and system and
        // unknown owners use fixed translated labels.
        return switch (owner.kind()) {
            case PLAYER -> owner.name();
            case LOADER -> PerfDisplayText.resource(owner.name());
            case SYSTEM -> PerfDisplayText.translated("screen.serverwarashi.profiler.owner.system");
            case UNKNOWN -> PerfDisplayText.translated("screen.serverwarashi.profiler.owner.unknown");
        };
    }

    private static String sourceName(PerfReportData.OwnerSourceEntry source) {
        // The "self" id is checked before the "Unknown" name; any other source name goes through
        // resource translation.
        if ("self".equals(source.id())) {
            return PerfDisplayText.translated("screen.serverwarashi.profiler.source.self");
        }
        if ("Unknown".equals(source.name())) {
            return PerfDisplayText.translated("screen.serverwarashi.profiler.source.unknown");
        }
        return PerfDisplayText.resource(source.name());
    }

    private static String chunkPosition(int chunkX, int chunkZ) {
        return "[" + chunkX + ", " + chunkZ + "]";
    }

    private static String chunkKey(PerfReportData.ChunkEntry chunk) {
        return chunkKey(chunk.dimension(), chunk.chunkX(), chunk.chunkZ());
    }

    private static String chunkKey(String dimension, int x, int z) {
        return "chunk:" + dimension + ":" + x + ":" + z;
    }

    private static String tickableKey(PerfReportData.TickableEntry entry) {
        // Chunks share the key format of chunk rows, entities use their id plus class and detail,
        // block entities their block position, and tasks and handlers their event loop and class.
        return switch (entry.type()) {
            case CHUNK ->
                    chunkKey(entry.dimension(), entry.x(), entry.z());
            case ENTITY -> "entity:" + entry.dimension() + ":" + entry.entityId() + ":"
                    + entry.className() + ":" + entry.detailId();
            case BLOCK_ENTITY -> "be:" + entry.dimension() + ":" + entry.x() + ":"
                    + entry.y() + ":" + entry.z() + ":" + entry.className();
            case TASK -> "task:" + entry.eventLoop() + ":" + entry.className();
            case HANDLER -> "handler:" + entry.eventLoop() + ":" + entry.className();
        };
    }

    private static String ownerKey(PerfReportData.OwnerEntry owner) {
        // The kind is part of the key so a player and a loader with the same id do not collide.
        return "owner:" + owner.kind() + ":" + owner.id();
    }

    private static List<Row> sortRows(List<Row> rows, SortKey sort, Map<String, Integer> stableOrder) {
        return rows.stream().sorted(comparator(sort, stableOrder)).toList();
    }

    private static Comparator<Row> comparator(SortKey sort, Map<String, Integer> stableOrder) {
        // Higher values sort first; equal values fall back to the full label, prefix plus
        // coordinate.
        Comparator<Row> requested = Comparator.<Row>comparingDouble(sort::value)
                .reversed()
                .thenComparing(Row::label);
        // Rows with a stableOrder entry come first by that index: with {a:0, b:1}, a then b
        // precede all others, which fall to Integer.MAX_VALUE and are ordered by the requested
        // metric.
        return Comparator.<Row>comparingInt(row -> stableOrder.getOrDefault(row.key(), Integer.MAX_VALUE))
                .thenComparing(requested);
    }

    /**
     * Each key reads one number from a row; samples arrive as a long and the counts as int, and
     * all are widened to double for the comparator.
     */
    enum SortKey {
        MSPT(row -> row.metric().mspt()),
        MAX(row -> row.metric().max()),
        SAMPLES(row -> row.metric().samples()),
        CHUNKS(Row::chunkCount),
        ENTITIES(Row::entityCount),
        BLOCK_ENTITIES(Row::blockEntityCount);

        private final ToDoubleFunction<Row> value;

        SortKey(ToDoubleFunction<Row> value) {
            this.value = value;
        }

        double value(Row row) {
            return value.applyAsDouble(row);
        }
    }

    private record OwnerRow(PerfReportData.OwnerEntry owner, Row row) {
    }

    private record ChunkRow(PerfReportData.ChunkEntry entry, Row row) {
    }

    /**
     * One drawable line of the report; depth 0 marks top-level rows and depth 1 children,
     * expansionKey is set only on chunk and owner rows where it equals key, and summary marks the
     * object rows under a chunk.
     */
    record Row(
            String key,
            String labelPrefix,
            String coordinate,
            String type,
            int entityCount,
            int blockEntityCount,
            int chunkCount,
            boolean playerOwner,
            boolean online,
            long lastLoginEpochMillis,
            PerfReportData.Metric metric,
            int depth,
            boolean expandable,
            boolean expanded,
            String expansionKey,
            String teleportCommand,
            boolean summary
    ) {
        static Row leaf(
                String key,
                String labelPrefix,
                String coordinate,
                String type,
                int entityCount,
                int blockEntityCount,
                int chunkCount,
                PerfReportData.Metric metric,
                int depth,
                String teleportCommand
        ) {
            return new Row(key, labelPrefix, coordinate, type, entityCount, blockEntityCount, chunkCount, false,
                    false, 0L, metric, depth, false, false, null, teleportCommand, false);
        }

        static Row chunk(
                String key,
                String labelPrefix,
                String coordinate,
                int entityCount,
                int blockEntityCount,
                PerfReportData.Metric metric,
                String teleportCommand,
                boolean expandable,
                boolean expanded
        ) {
            return new Row(key, labelPrefix, coordinate, "", entityCount, blockEntityCount, 0, false, false, 0L,
                    metric, 0, expandable, expanded, key, teleportCommand, false);
        }

        static Row summary(
                String key,
                String label,
                int entityCount,
                int blockEntityCount,
                String coordinate,
                String teleportCommand
        ) {
            // Summary rows sit at depth 1 with the zeroed metric and the summary flag set.
            return new Row(key, label, coordinate, "", entityCount, blockEntityCount, 0, false, false, 0L,
                    EMPTY_METRIC, 1, false, false, null, teleportCommand, true);
        }

        static Row owner(String key, String label, PerfReportData.OwnerEntry owner, boolean expandable, boolean expanded) {
            // Only player owners get the player flag; online state and last login are copied from
            // the owner whatever its kind.
            boolean player = owner.kind() == PerfReportData.AttributionKind.PLAYER;
            // Qualified: the record's own teleportCommand() accessor would otherwise shadow the outer helper.
            return new Row(key, label, positionText(owner.position()), "", 0, 0, owner.chunkCount(), player, owner.online(),
                    owner.lastLoginEpochMillis(), owner.metric(), 0, expandable, expanded, key,
                    PerfReportRows.teleportCommand(owner.position()), false);
        }

        /**
         * The full label is the prefix followed by the coordinate, which is also what the
         * comparator breaks ties on.
         */
        String label() {
            return labelPrefix + coordinate;
        }
    }
}
