/*
 * The primary sampler calls addPrimary each time it looks at the open unit. That bumps
 * totalSamples, plus either unknownSamples or one chunk count, and then goes through addDetail
 * under a TASK_CONTEXT, HIGH key. Entries in tickables are keyed by the unit's identity plus
 * attribution source and confidence, so one unit counted from primary samples and from stack
 * details stays as separate entries. applyDetails hands this tick and an UnknownStackReservoir to
 * its DetailSampleAllocator. removeGeneric lets a caller take back the samples a generic context
 * entry holds.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

/**
 * The samples of one server tick. The primary sampler counts the server thread's work unit into
 * it while the tick is open; stack details are added once the tick is closed.
 */
final class TickSamples {
    final long tickId;
    final long startNanos;
    final Map<TickableKey, TickCount> tickables = new LinkedHashMap<>();
    final Map<ChunkKey, Integer> chunks = new LinkedHashMap<>();
    final DetailSampleAllocator details = new DetailSampleAllocator();
    PerfAttributionSnapshot attribution;
    boolean refreshReport;
    /**
     * Long.MAX_VALUE marks an open tick; closed() is true for any other value, so storing the real
     * end time is what closes the tick.
     */
    long endNanos = Long.MAX_VALUE;
    long durationNanos;
    long totalSamples;
    long unknownSamples;

    TickSamples(long tickId, long startNanos, PerfAttributionSnapshot attribution) {
        this.tickId = tickId;
        this.startNanos = startNanos;
        this.attribution = attribution;
    }

    boolean closed() {
        return endNanos != Long.MAX_VALUE;
    }

    /**
     * One primary sample: the open unit, or the generic Unknown task when none is open. Chunk,
     * entity and block-entity units also count towards the chunk they are in.
     */
    void addPrimary(PerfWorkTracker.Snapshot unit) {
        // Null maps to the shared Unknown snapshot for the detail key, but only a non-null unit
        // reaches the chunk count, so unknown time belongs to no chunk.
        PerfWorkTracker.Snapshot snapshot = unit == null ? PerfWorkTracker.unknownSnapshot() : unit;
        totalSamples++;
        if (unit == null) {
            unknownSamples++;
        } else if (unit.positioned()) {
            // Chunk units already carry the packed chunk position; entity and block-entity units
            // carry block coordinates shifted right by 4, e.g. block x -17 gives chunk x -2.
            long chunk = unit.chunkPosition() ? unit.fixedPosition() : ChunkPos.asLong(unit.x() >> 4, unit.z() >> 4);
            chunks.merge(new ChunkKey(unit.dimension(), chunk), 1, Integer::sum);
        }
        addDetail(snapshot, 1, PerfReportData.AttributionSource.TASK_CONTEXT, PerfReportData.Confidence.HIGH);
    }

    /**
     * Removes the generic work-context entry of that type and name and returns its samples.
     */
    int removeGeneric(TickType type, String displayName) {
        Iterator<Map.Entry<TickableKey, TickCount>> iterator = tickables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TickableKey, TickCount> entry = iterator.next();
            TickableKey key = entry.getKey();
            // Only TASK_CONTEXT entries match. Since keys also differ by confidence, more than one
            // may match, and only the first in insertion order is removed and counted.
            if (key.type() == type && displayName.equals(key.displayName())
                    && key.attributionSource() == PerfReportData.AttributionSource.TASK_CONTEXT) {
                iterator.remove();
                return entry.getValue().count;
            }
        }
        return 0;
    }

    void addDetail(
            PerfWorkTracker.Snapshot snapshot,
            int samples,
            PerfReportData.AttributionSource source,
            PerfReportData.Confidence confidence
    ) {
        // Skipping zero or negative counts keeps computeIfAbsent from creating an empty entry.
        if (samples <= 0) {
            return;
        }
        TickCount count = tickables.computeIfAbsent(TickableKey.from(snapshot, source, confidence), ignored -> new TickCount());
        count.count += samples;
        // The latest snapshot's position overwrites the stored one, so an entity that moves during
        // the tick shows where it was last sampled.
        count.positioned = snapshot.positioned();
        count.chunkPosition = snapshot.chunkPosition();
        count.x = snapshot.x();
        count.y = snapshot.y();
        count.z = snapshot.z();
    }

    void applyDetails(UnknownStackReservoir reservoir) {
        details.apply(this, reservoir);
    }

    record ChunkKey(String dimension, long position) {
    }

    static final class TickCount {
        int count;
        boolean positioned;
        boolean chunkPosition;
        int x;
        int y;
        int z;
    }

    /**
     * Holds the Snapshot fields without the position flags and coordinates, so an entity's samples
     * stay in one entry as it moves; source and confidence are added.
     */
    record TickableKey(
            TickType type,
            String dimension,
            Class<?> workClass,
            ResourceLocation detailId,
            TickDetailKind detailKind,
            int entityId,
            long fixedPosition,
            String eventLoop,
            String displayName,
            PerfReportData.AttributionSource attributionSource,
            PerfReportData.Confidence confidence
    ) {
        static TickableKey from(
                PerfWorkTracker.Snapshot snapshot,
                PerfReportData.AttributionSource source,
                PerfReportData.Confidence confidence
        ) {
            return new TickableKey(snapshot.type(), snapshot.dimension(), snapshot.workClass(),
                    snapshot.detailId(), snapshot.detailKind(), snapshot.entityId(),
                    snapshot.fixedPosition(), snapshot.eventLoop(), snapshot.displayName(), source, confidence);
        }
    }
}
