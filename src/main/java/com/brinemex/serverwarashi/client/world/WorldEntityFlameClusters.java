package com.brinemex.serverwarashi.client.world;

import com.brinemex.serverwarashi.common.modules.performance.report.ObjectPerformanceScale;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.util.PackedPositionHash;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Turns hot entities into flame markers: one per entity, except item entities, which lie in piles
 * and are merged with their neighbours into one marker per pile.
 */
final class WorldEntityFlameClusters {
    /**
     * Item entities whose anchors lie within this many blocks of a pile's first (hottest) item
     * join that pile.
     */
    static final double CLUSTER_RADIUS = 2.0;
    private static final double CLUSTER_RADIUS_SQUARED = CLUSTER_RADIUS * CLUSTER_RADIUS;

    private WorldEntityFlameClusters() {
    }

    /**
     * The marker sits on the top centre of the entity's box, and remembers where that point was a
     * tick before so the shader can interpolate.
     */
    static Marker single(Input input, long reportTickCount) {
        Anchor anchor = topCentre(input.bounds());
        return new Marker(anchor, input.metric(), new Visual(flameStrength(input, reportTickCount), phase(input.entityId()), 1),
                previous(anchor, input));
    }

    /**
     * Piles are grown from the hottest item down. A pile sums its items' metrics and strengths, and
     * sits on the top centre of the box around them all; it animates with its hottest item's phase.
     */
    static List<Marker> cluster(List<Input> itemInputs, long reportTickCount) {
        List<Input> hottestFirst = new ArrayList<>(itemInputs);
        hottestFirst.sort(Comparator.comparingDouble((Input input) -> -flameStrength(input, reportTickCount))
                .thenComparingInt(Input::entityId));
        List<List<Input>> piles = new ArrayList<>();
        List<Anchor> seeds = new ArrayList<>();
        for (Input input : hottestFirst) {
            Anchor anchor = topCentre(input.bounds());
            int pile = 0;
            while (pile < seeds.size() && distanceSquared(seeds.get(pile), anchor) > CLUSTER_RADIUS_SQUARED) pile++;
            if (pile == seeds.size()) {
                seeds.add(anchor);
                piles.add(new ArrayList<>());
            }
            piles.get(pile).add(input);
        }
        List<Marker> markers = new ArrayList<>(piles.size());
        for (List<Input> pile : piles) markers.add(merge(pile, reportTickCount));
        return markers;
    }

    private static Marker merge(List<Input> pile, long reportTickCount) {
        if (pile.size() == 1) return single(pile.getFirst(), reportTickCount);
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double mspt = 0.0, max = 0.0, strength = 0.0;
        double previousDx = 0.0, previousDy = 0.0, previousDz = 0.0;
        long samples = 0L;
        for (Input input : pile) {
            AABB bounds = input.bounds();
            minX = Math.min(minX, bounds.minX);
            maxX = Math.max(maxX, bounds.maxX);
            minZ = Math.min(minZ, bounds.minZ);
            maxZ = Math.max(maxZ, bounds.maxZ);
            maxY = Math.max(maxY, bounds.maxY);
            mspt += input.metric().mspt();
            max += input.metric().max();
            samples += input.metric().samples();
            strength += flameStrength(input, reportTickCount);
            previousDx += input.previousDx();
            previousDy += input.previousDy();
            previousDz += input.previousDz();
        }
        int count = pile.size();
        Anchor anchor = new Anchor((minX + maxX) / 2.0, maxY, (minZ + maxZ) / 2.0);
        // The pile moves by its items' mean movement.
        Anchor previous = new Anchor(anchor.x() + previousDx / count, anchor.y() + previousDy / count,
                anchor.z() + previousDz / count);
        return new Marker(anchor, new PerfReportData.Metric(mspt, max, samples),
                new Visual(strength, phase(pile.getFirst().entityId()), count), previous);
    }

    /**
     * Samples per tick over the hotspot's own measurement, or over the report when it has none.
     */
    private static double flameStrength(Input input, long reportTickCount) {
        long ticks = input.measurementTicks() > 0L ? input.measurementTicks() : reportTickCount;
        return ObjectPerformanceScale.averageSamples(input.metric(), ticks);
    }

    /**
     * Stable per entity, 0..32767, like the block markers' position hash.
     */
    private static int phase(int entityId) {
        return PackedPositionHash.hash(entityId) & 0x7fff;
    }

    private static Anchor topCentre(AABB bounds) {
        return new Anchor((bounds.minX + bounds.maxX) / 2.0, bounds.maxY, (bounds.minZ + bounds.maxZ) / 2.0);
    }

    private static Anchor previous(Anchor anchor, Input input) {
        return new Anchor(anchor.x() + input.previousDx(), anchor.y() + input.previousDy(), anchor.z() + input.previousDz());
    }

    private static double distanceSquared(Anchor a, Anchor b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    record Anchor(double x, double y, double z) {
    }

    /**
     * count is the number of objects the marker stands for.
     */
    record Visual(double flameStrength, int phase, int count) {
    }

    /**
     * previous is where the anchor was a tick ago; a marker of something that does not move has it
     * at the anchor.
     */
    record Marker(Anchor anchor, PerfReportData.Metric metric, Visual visual, Anchor previous) {
        Marker(Anchor anchor, PerfReportData.Metric metric, Visual visual) {
            this(anchor, metric, visual, anchor);
        }

        double x() {
            return anchor.x();
        }

        double y() {
            return anchor.y();
        }

        double z() {
            return anchor.z();
        }

        double previousX() {
            return previous.x();
        }

        double previousY() {
            return previous.y();
        }

        double previousZ() {
            return previous.z();
        }

        double flameStrength() {
            return visual.flameStrength();
        }

        int phase() {
            return visual.phase();
        }
    }

    /**
     * previousD* is the entity's previous-tick position minus its current one.
     */
    record Input(AABB bounds, PerfReportData.Metric metric, long measurementTicks, int entityId,
                 double previousDx, double previousDy, double previousDz) {
    }
}
