/*
 * Sorts flame markers by their distance from the camera into twelve 8-block bands and drops any
 * marker beyond 96 blocks or with a non-finite distance. classify records each marker's band and
 * counts per band, writeOffsets turns the counts into start slots from farthest to nearest, and
 * order places each marker, keeping input order within a band. The Batch it returns also holds
 * where the nearest three and nearest five bands begin.
 */
package com.brinemex.serverwarashi.client.world;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Orders markers from the farthest distance bucket to the nearest one, so the spark and label passes
 * can draw only the nearest buckets from the tail of the shared marker order.
 */
final class WorldPerfMarkerBuckets {
    /**
     * Band b holds distances from b*8 up to but not including (b+1)*8 blocks, so the twelve bands
     * cover 0 to 96.
     */
    static final int BUCKET_WIDTH = 8;

    static final int BUCKET_COUNT = 12;

    private static final int SPARK_BUCKET_COUNT = 3;

    private static final int LABEL_BUCKET_COUNT = 5;

    /**
     * Equal to (BUCKET_WIDTH * BUCKET_COUNT) squared, so bands are tested on squared distances
     * without a square root.
     */
    private static final double MAX_DISTANCE_SQUARED = 96.0 * 96.0;

    private WorldPerfMarkerBuckets() {
    }

    /**
     * A stable counting sort in two passes, so the returned array holds only the markers that got
     * a band.
     */
    static Batch order(List<WorldEntityFlameClusters.Marker> markers, Vec3 camera) {
        byte[] markerBuckets = new byte[markers.size()];
        int[] counts = new int[BUCKET_COUNT];
        int visibleCount = classify(markers, camera, markerBuckets, counts);
        WorldEntityFlameClusters.Marker[] ordered = new WorldEntityFlameClusters.Marker[visibleCount];
        int[] writeOffsets = writeOffsets(counts);

        for (int index = 0; index < markers.size(); index++) {
            int bucket = markerBuckets[index];
            if (bucket >= 0) {
                ordered[writeOffsets[bucket]++] = markers.get(index);
            }
        }

        // With 50 visible markers of which 12 fall in bands 0 to 2, sparkBase is 38 and the spark
        // pass draws slots 38 to 49.
        int sparkBase = visibleCount - nearCount(counts, SPARK_BUCKET_COUNT);
        int labelBase = visibleCount - nearCount(counts, LABEL_BUCKET_COUNT);
        return new Batch(ordered, sparkBase, labelBase);
    }

    /**
     * Binary search for the first band whose outer edge squared is above the value. For 400 (20
     * blocks), the search tests edges 56, 32, 16 and 24 and returns band 2.
     */
    static int bucketForDistanceSquared(double distanceSquared) {
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0 || distanceSquared > MAX_DISTANCE_SQUARED) {
            return -1;
        }
        // Exactly 96 blocks fails every `<` test and would come out as 12, one past the last band,
        // so it is mapped to band 11 here.
        if (distanceSquared == MAX_DISTANCE_SQUARED) {
            return BUCKET_COUNT - 1;
        }

        int low = 0;
        int high = BUCKET_COUNT;
        while (low < high) {
            int middle = (low + high) >>> 1;
            double boundary = (middle + 1.0) * BUCKET_WIDTH;
            if (distanceSquared < boundary * boundary) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    private static int classify(List<WorldEntityFlameClusters.Marker> markers, Vec3 camera, byte[] markerBuckets,
            int[] counts) {
        int visibleCount = 0;
        for (int index = 0; index < markers.size(); index++) {
            WorldEntityFlameClusters.Marker marker = markers.get(index);
            int bucket = bucketForDistanceSquared(distanceSquared(marker, camera));
            // Band values from -1 to 11 fit in a byte; -1 marks a marker that order skips.
            markerBuckets[index] = (byte) bucket;
            if (bucket >= 0) {
                counts[bucket]++;
                visibleCount++;
            }
        }
        return visibleCount;
    }

    private static int[] writeOffsets(int[] counts) {
        int[] offsets = new int[BUCKET_COUNT];
        int offset = 0;
        // Filled from band 11 down, so the farthest band starts at slot 0 and band 0 ends at the
        // last slot.
        for (int bucket = BUCKET_COUNT - 1; bucket >= 0; bucket--) {
            offsets[bucket] = offset;
            offset += counts[bucket];
        }
        return offsets;
    }

    private static int nearCount(int[] counts, int bucketCount) {
        int count = 0;
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            count += counts[bucket];
        }
        return count;
    }

    private static double distanceSquared(WorldEntityFlameClusters.Marker marker, Vec3 camera) {
        double dx = marker.x() - camera.x;
        double dy = marker.y() - camera.y;
        double dz = marker.z() - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    record Batch(WorldEntityFlameClusters.Marker[] markers, int sparkBase, int labelBase) {
        int size() {
            return markers.length;
        }
    }
}
