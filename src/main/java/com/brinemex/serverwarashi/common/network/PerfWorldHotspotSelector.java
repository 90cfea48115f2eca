/*
 * Picks the hotspots to send for one view: entries in the view's dimension within the 128-block
 * prefetch radius of its center, measured on X and Z only. Entries inside the 96-block draw radius
 * sort ahead of the rest. Next comes higher effective samples, then higher raw samples, then a
 * fixed key order so ties always sort the same way.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.ObjectPerformanceScale;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.Comparator;
import java.util.List;

/** Selects and orders hotspot entries around a view by distance and cost. */
final class PerfWorldHotspotSelector {
    static final int DRAW_RADIUS = 96;
    /**
     * 96 + 32 = 128 blocks.
     */
    static final int PREFETCH_RADIUS = DRAW_RADIUS + 32;
    /**
     * Comparing squared distances avoids a square root.
     */
    private static final double DRAW_RADIUS_SQUARED = (double) DRAW_RADIUS * DRAW_RADIUS;
    private static final double PREFETCH_RADIUS_SQUARED = (double) PREFETCH_RADIUS * PREFETCH_RADIUS;
    /**
     * Tie-break by kind ordinal, then entity id, then block position.
     */
    private static final Comparator<PerfWorldHotspotIndex.Entry> STABLE_ORDER =
        Comparator.<PerfWorldHotspotIndex.Entry>comparingInt(entry -> entry.key().kind().ordinal())
            .thenComparingInt(entry -> entry.key().entityId())
            .thenComparingLong(entry -> entry.key().blockPosition());

    private PerfWorldHotspotSelector() {
    }

    record View(String dimension, double centerX, double centerZ) {
    }

    static List<PerfWorldHotspotIndex.Entry> select(PerfWorldHotspotIndex index, View view, int limit) {
        // A zero tickCount, a null index or a non-positive limit yields an empty list.
        if (index == null || index.tickCount() == 0L || limit <= 0) {
            return List.of();
        }
        // Example: an entry 100 blocks away sorts after one 50 blocks away even if its cost is
        // higher, because only the second is inside the draw radius.
        Comparator<PerfWorldHotspotIndex.Entry> priority = Comparator
            .<PerfWorldHotspotIndex.Entry>comparingInt(entry -> distanceSquared(entry, view) <= DRAW_RADIUS_SQUARED ? 0 : 1)
            .thenComparing(
                Comparator.<PerfWorldHotspotIndex.Entry>comparingDouble(entry -> effectiveSamples(entry, index)).reversed())
            .thenComparing(
                Comparator.<PerfWorldHotspotIndex.Entry>comparingLong(PerfWorldHotspotIndex.Entry::samples).reversed())
            .thenComparing(STABLE_ORDER);
        return index.entries().stream()
            .filter(entry -> view.dimension().equals(entry.dimension()))
            .filter(entry -> distanceSquared(entry, view) <= PREFETCH_RADIUS_SQUARED)
            .sorted(priority)
            .limit(limit)
            .toList();
    }

    private static double effectiveSamples(PerfWorldHotspotIndex.Entry entry, PerfWorldHotspotIndex index) {
        return ObjectPerformanceScale.effectiveSamples(
            entry.samples(), entry.maxSamplesQ8(), index.tickCount());
    }

    private static double distanceSquared(PerfWorldHotspotIndex.Entry entry, View view) {
        // Adding 0.5 measures from the block's center. An entry at x=10 against centerX 10.0 gives
        // dx 0.5.
        double dx = entry.x() + 0.5D - view.centerX;
        double dz = entry.z() + 0.5D - view.centerZ;
        return dx * dx + dz * dz;
    }
}
