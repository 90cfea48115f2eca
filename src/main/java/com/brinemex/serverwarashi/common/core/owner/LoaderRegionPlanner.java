/*
 * Plans which chunk regions of each loader source go into a report, within limits on sources and
 * regions. Sources are ordered by the unsigned hash of their id, then dimension and id, and the
 * first sourceLimit are kept. Each source's chunk set is packed into rectangles no wider or taller
 * than maxRegionSpan, and a round-robin pass shares regionLimit among them. Only sources granted
 * at least one region are written, each with a count of regions left out, and the plan counts the
 * sources not written.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.world.level.ChunkPos;

final class LoaderRegionPlanner {
    private LoaderRegionPlanner() {
    }

    static PerfAttributionSnapshot.LoaderPlan plan(
            Map<SourceKey, Set<Long>> chunksBySource,
            Options options) {
        // Dimension and id break ties between equal hashes.
        var orderedSources = chunksBySource.keySet().stream()
                .sorted(SourceKey.ORDER)
                .limit(options.sourceLimit)
                .toList();
        var sources = orderedSources.stream()
                .map(source -> new SourceWork(
                        source,
                        compress(chunksBySource.get(source), options.maxRegionSpan)))
                .toList();
        allocateFairly(sources, options.regionLimit);
        var written = sources.stream()
                .filter(SourceWork::selected)
                .map(SourceWork::build)
                .toList();
        return new PerfAttributionSnapshot.LoaderPlan(
                written,
                Math.max(0, chunksBySource.size() - written.size()));
    }

    // Round-robin: each pass hands at most one more region to every source until the limit is used up.
    private static void allocateFairly(List<SourceWork> sources, int limit) {
        int remaining = limit;
        boolean changed = true;
        // changed ends the loop once a full pass grants nothing, meaning every source has all its
        // regions; without it a limit above the total would loop forever.
        while (remaining > 0 && changed) {
            changed = false;
            for (var source : sources) {
                // Stopping mid-pass gives the last regions to sources earlier in order. Example:
                // regions 1, 3, 3 with limit 5 end as 1, 2, 2.
                if (remaining == 0) {
                    break;
                }
                if (source.selectNext()) {
                    remaining--;
                    changed = true;
                }
            }
        }
    }

    /**
     * Sweeps rows in ascending z and grows each rectangle downward while the next row has the
     * identical x span. Example with max 16: x 0..2 at z 0 and 1, then x 0..1 at z 2, gives a 3×2
     * rectangle at (0,0) and a 2×1 at (0,2). An empty set yields no regions.
     */
    private static List<PerfAttributionSnapshot.LoaderRegion> compress(Set<Long> chunkPositions, int maxRegionSpan) {
        var rows = rows(chunkPositions);
        var activeRegions = new LinkedHashMap<Span, MutableRegion>();
        var completedRegions = new ArrayList<MutableRegion>();

        for (var row : rows.entrySet()) {
            var nextActiveRegions = new LinkedHashMap<Span, MutableRegion>();
            for (var span : spans(row.getValue(), maxRegionSpan)) {
                // Spans match only on identical start and width, so a row that is partly wider or
                // narrower starts a new rectangle.
                var previous = activeRegions.remove(span);
                if (previous != null && previous.canExtend(row.getKey(), maxRegionSpan)) {
                    nextActiveRegions.put(span, previous.extend());
                    continue;
                }
                if (previous != null) {
                    completedRegions.add(previous);
                }
                nextActiveRegions.put(span, new MutableRegion(span, row.getKey()));
            }

            // Regions from the previous row whose span did not recur in this row end here.
            completedRegions.addAll(activeRegions.values());
            activeRegions = nextActiveRegions;
        }

        completedRegions.addAll(activeRegions.values());
        // Each chunk lies in exactly one region, so no two regions share a top-left corner and
        // this order is total.
        return completedRegions.stream()
                .map(MutableRegion::build)
                .sorted(Comparator
                        .comparingInt(PerfAttributionSnapshot.LoaderRegion::minChunkZ)
                        .thenComparingInt(PerfAttributionSnapshot.LoaderRegion::minChunkX))
                .toList();
    }

    private static Map<Integer, List<Integer>> rows(Set<Long> chunkPositions) {
        // The TreeMap keeps z ascending, which compress relies on to meet rows in order. Each
        // row's x values are unique, because the input is a set of packed positions.
        var rows = new TreeMap<Integer, List<Integer>>();
        chunkPositions.forEach(packed -> rows
                .computeIfAbsent(ChunkPos.getZ(packed), ignored -> new ArrayList<>())
                .add(ChunkPos.getX(packed)));
        rows.values().forEach(xs -> xs.sort(Integer::compareTo));
        return rows;
    }

    /**
     * Needs a non-empty sorted list; rows never yields an empty one. Example with max 2: xs
     * 0,1,2,5 give spans (0,2), (2,1) and (5,1).
     */
    private static List<Span> spans(List<Integer> sortedXs, int maxRegionSpan) {
        var spans = new ArrayList<Span>();
        int start = sortedXs.getFirst();
        int previous = start;
        for (int i = 1; i < sortedXs.size(); i++) {
            int x = sortedXs.get(i);
            if (x != previous + 1) {
                appendSplitSpan(spans, start, previous, maxRegionSpan);
                start = x;
            }
            previous = x;
        }
        appendSplitSpan(spans, start, previous, maxRegionSpan);
        return spans;
    }

    private static void appendSplitSpan(List<Span> spans, int start, int end, int maxRegionSpan) {
        // A long counter, so adding maxRegionSpan near Integer.MAX_VALUE cannot wrap and loop
        // forever.
        for (long splitStart = start; splitStart <= end; splitStart += maxRegionSpan) {
            int splitWidth = (int) Math.min(maxRegionSpan, end - splitStart + 1L);
            spans.add(new Span((int) splitStart, splitWidth));
        }
    }

    record Options(int sourceLimit, int regionLimit, int maxRegionSpan) {
        Options {
            // Zero limits are allowed and give an empty plan; a zero span would make
            // appendSplitSpan never advance.
            if (sourceLimit < 0 || regionLimit < 0 || maxRegionSpan <= 0) {
                throw new IllegalArgumentException("Invalid loader region planning limits");
            }
        }
    }

    record SourceKey(
            String dimension,
            String sourceId,
            String loaderName,
            PerfAttributionSnapshot.Position position,
            BlockLoaderRef loaderRef) {
        private static final Comparator<SourceKey> ORDER = Comparator
                .comparingLong((SourceKey key) -> Integer.toUnsignedLong(key.sourceId.hashCode()))
                .thenComparing(SourceKey::dimension)
                .thenComparing(SourceKey::sourceId);
    }

    /**
     * Counts how many of a source's regions the allocator granted. The first selectedCount
     * regions, in z-then-x order, are written, and the rest are reported as omitted.
     */
    private static final class SourceWork {
        private final SourceKey key;
        private final List<PerfAttributionSnapshot.LoaderRegion> regions;
        private int selectedCount;

        private SourceWork(SourceKey key, List<PerfAttributionSnapshot.LoaderRegion> regions) {
            this.key = key;
            this.regions = regions;
        }

        boolean selectNext() {
            if (selectedCount == regions.size()) {
                return false;
            }
            selectedCount++;
            return true;
        }

        boolean selected() {
            return selectedCount > 0;
        }

        PerfAttributionSnapshot.LoaderSource build() {
            return new PerfAttributionSnapshot.LoaderSource(
                    key.dimension,
                    key.sourceId,
                    key.loaderName,
                    key.position,
                    regions.size() - selectedCount,
                    regions.subList(0, selectedCount),
                    key.loaderRef,
                    null);
        }
    }

    private record Span(int minX, int width) {
    }

    private static final class MutableRegion {
        private final Span span;
        private final int minZ;
        private int height = 1;

        private MutableRegion(Span span, int minZ) {
            this.span = span;
            this.minZ = minZ;
        }

        MutableRegion extend() {
            height++;
            return this;
        }

        boolean canExtend(int z, int maxRegionSpan) {
            // True only for the row right after the region's last row, and while height is under
            // the cap, so rectangles are at most maxRegionSpan tall.
            return minZ + height == z && height < maxRegionSpan;
        }

        PerfAttributionSnapshot.LoaderRegion build() {
            return new PerfAttributionSnapshot.LoaderRegion(span.minX, minZ, span.width, height);
        }
    }
}
