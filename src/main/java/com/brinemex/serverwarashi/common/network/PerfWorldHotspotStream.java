/*
 * Holds the two latest hotspot indexes and turns them into payloads for one client view. update
 * accepts a new index only when its epoch or revision differs, and moves the old current into
 * previous. emit selects entries for the view. When the cursor shows the client holds previous in
 * the same epoch and dimension, emit sends only the differences from what previous gave for the
 * cursor's old center; otherwise it sends a full snapshot. The returned cursor records what the
 * client now holds and should be passed to the next emit.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;
import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Keeps the previous and current hotspot revisions and emits full or delta payloads. */
final class PerfWorldHotspotStream {
    /**
     * Gives a negative id for an unknown detail, and toWire then drops that entry.
     */
    @FunctionalInterface
    interface RegistryIdResolver {
        int resolve(TickDetailKind kind, ResourceLocation id);
    }

    private final RegistryIdResolver registryIds;
    private PerfWorldHotspotIndex previous;
    private PerfWorldHotspotIndex current;

    PerfWorldHotspotStream() {
        this(PerfWorldHotspotStream::builtInRegistryId);
    }

    PerfWorldHotspotStream(RegistryIdResolver registryIds) {
        this.registryIds = registryIds;
    }

    /**
     * Example: current at epoch 3 revision 7 and a different object at epoch 3 revision 7 returns
     * false. A null next after a non-null current is accepted.
     */
    boolean update(PerfWorldHotspotIndex next) {
        if (next == current
            || (current != null && next != null && next.streamEpoch() == current.streamEpoch()
            && next.revision() == current.revision())) {
            return false;
        }
        previous = current;
        current = next;
        return true;
    }

    /**
     * After this, canDelta fails, so the next emit is full.
     */
    void clear() {
        previous = null;
        current = null;
    }

    boolean hasRevision(PerfWorldHotspotIndex index) {
        // A null index matches only when nothing is held.
        return index == null
            ? current == null
            : current != null && index.streamEpoch() == current.streamEpoch()
            && index.revision() == current.revision();
    }

    Emission emit(Cursor cursor, ResourceLocation dimension, double x, double z, int budget) {
        var view = new PerfWorldHotspotSelector.View(dimension.toString(), x, z);
        boolean delta = canDelta(cursor, view);
        var selected = selectWire(current, view, budget);
        // The old side rebuilds the set from previous with the cursor's center and the same
        // budget.
        var entries = delta ? deltaEntries(selected, selectWire(previous, cursor.view(), budget))
            : new PayloadEntries(selected, List.of());
        // With no current index, the scalars are zero and the selection is empty, giving an empty
        // full payload with base 0.
        long epoch = current == null ? 0L : current.streamEpoch();
        long revision = current == null ? 0L : current.revision();
        long ticks = current == null ? 0L : current.tickCount();
        long nanos = current == null ? 0L : current.nanosPerSample();
        var payload = new PerfWorldHotspotPayload(epoch, delta ? previous.revision() : 0L, revision, ticks, nanos,
            dimension, !delta, entries.upserts(), entries.removals());
        return new Emission(payload, new Cursor(epoch, revision, dimension, x, z));
    }

    record Cursor(long streamEpoch, long revision, ResourceLocation dimension, double centerX, double centerZ) {
        PerfWorldHotspotSelector.View view() {
            return new PerfWorldHotspotSelector.View(dimension.toString(), centerX, centerZ);
        }
    }

    record Emission(PerfWorldHotspotPayload payload, Cursor cursor) {
    }

    /**
     * Example: cursor revision 4, previous revision 4, current revision 5, all in one epoch and
     * dimension gives a delta with base 4. The view center may differ.
     */
    private boolean canDelta(Cursor cursor, PerfWorldHotspotSelector.View view) {
        return cursor != null && previous != null && current != null
            && previous.streamEpoch() == current.streamEpoch()
            && cursor.streamEpoch() == current.streamEpoch()
            && cursor.revision() == previous.revision()
            && cursor.dimension().toString().equals(view.dimension());
    }

    private PayloadEntries deltaEntries(List<PerfWorldHotspotPayload.Entry> currentEntries,
                                        List<PerfWorldHotspotPayload.Entry> previousEntries) {
        var old = wireIndex(previousEntries);
        var next = wireIndex(currentEntries);
        var upserts = new ArrayList<PerfWorldHotspotPayload.Entry>();
        // New keys and keys whose entry changed become upserts.
        for (var entry : next.values()) {
            if (!entry.equals(old.get(entry.key()))) {
                upserts.add(entry);
            }
        }
        // Keys that were in the old selection but not the new one become removals, whether they
        // left the radius, lost out to the budget or vanished.
        var removals = old.keySet().stream().filter(key -> !next.containsKey(key)).toList();
        return new PayloadEntries(List.copyOf(upserts), removals);
    }

    private Map<PerfWorldHotspotIndex.Key, PerfWorldHotspotPayload.Entry> wireIndex(
        List<PerfWorldHotspotPayload.Entry> entries) {
        // LinkedHashMap keeps selection order, so upserts follow priority order. On a duplicate
        // key the last entry wins.
        Map<PerfWorldHotspotIndex.Key, PerfWorldHotspotPayload.Entry> result = new LinkedHashMap<>();
        for (var entry : entries) {
            result.put(entry.key(), entry);
        }
        return result;
    }

    private List<PerfWorldHotspotPayload.Entry> selectWire(PerfWorldHotspotIndex index,
                                                            PerfWorldHotspotSelector.View view, int limit) {
        if (limit <= 0) {
            return List.of();
        }
        // Selects without a limit, drops unresolvable entries, then applies the limit, so
        // unresolvable entries take no budget slot.
        return PerfWorldHotspotSelector.select(index, view, Integer.MAX_VALUE).stream()
            .map(this::toWire)
            .filter(Objects::nonNull)
            .limit(limit)
            .toList();
    }

    private PerfWorldHotspotPayload.Entry toWire(PerfWorldHotspotIndex.Entry entry) {
        int registryId = registryIds.resolve(entry.detailKind(), entry.detailId());
        return registryId < 0 ? null : new PerfWorldHotspotPayload.Entry(entry.key(), entry.detailKind(), registryId,
            entry.measurementStartTick(), entry.samples(), entry.maxSamplesQ8());
    }

    private static int builtInRegistryId(TickDetailKind kind, ResourceLocation id) {
        return switch (kind) {
            case ITEM -> BuiltInRegistries.ITEM.getOptional(id).map(BuiltInRegistries.ITEM::getId).orElse(-1);
            case ENTITY -> BuiltInRegistries.ENTITY_TYPE.getOptional(id).map(BuiltInRegistries.ENTITY_TYPE::getId).orElse(-1);
            case BLOCK -> BuiltInRegistries.BLOCK.getOptional(id).map(BuiltInRegistries.BLOCK::getId).orElse(-1);
            // NONE details never resolve, so they are never sent.
            case NONE -> -1;
        };
    }

    private record PayloadEntries(List<PerfWorldHotspotPayload.Entry> upserts,
                                  List<PerfWorldHotspotIndex.Key> removals) {
    }
}
