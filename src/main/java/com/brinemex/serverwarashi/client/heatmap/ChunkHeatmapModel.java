/*
 * Turns a performance report into an immutable `Plan` for drawing a chunk heatmap of one dimension
 * inside a map viewport. `build` fills a map of cells keyed by `ChunkPos.asLong`, in this order:
 * loader-source regions clipped to the view, under a cell limit and an association limit; then
 * sampled chunk metrics inside the coverage; then weak edges around working-loader chunks, but
 * only when the build is complete. The cells then become quads, hover info and weak-edge masks,
 * and loader icons are added. Colours come from `severity`, which combines mean MSPT relative to
 * 0.5 with a capped logarithmic burst term. Weak-chunk snapshots are overlaid afterwards through
 * `WeakHeatmapPlan`.
 */
package com.brinemex.serverwarashi.client.heatmap;

import com.brinemex.serverwarashi.api.client.map.MapViewport;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public final class ChunkHeatmapModel {
    /**
     * A sampled chunk is drawn as a heat cell only when its mean MSPT is at least 0.5 or its peak
     * is at least 3.0.
     */
    static final double MSPT_THRESHOLD = 0.5D;
    static final double MAX_THRESHOLD = 3.0D;
    private static final double LOG_TWO = Math.log(2.0D);
    /**
     * Per build, loader regions may create at most 16,384 cells and 65,536 chunk-to-loader
     * associations. Reaching either limit marks the build as exhausted.
     */
    private static final int MAX_LOADER_QUADS = 16_384;
    private static final int MAX_LOADER_ASSOCIATIONS = 65_536;
    /**
     * Each cell names at most four loader sources and only counts the rest.
     */
    private static final int MAX_SOURCES_PER_CHUNK = 4;
    private static final HeatmapColorStop LOADER_GREEN = HeatmapRiskScale.GREEN.withAlpha(0x24);
    private static final HeatmapColorStop LOADER_CYAN = new HeatmapColorStop(0x30, 0x2D, 0xDC, 0xEB);
    static final int INACTIVE_LOADER_COLOR = 0x385C6268;
    /**
     * Keeps the burst term 0.25 below the red contribution, so a chunk whose mean MSPT is zero
     * cannot reach the red contribution from bursts alone.
     */
    private static final double MAX_BURST_CONTRIBUTION = HeatmapRiskScale.RED_CONTRIBUTION - 0.25D;

    private ChunkHeatmapModel() {
    }

    /**
     * A null report gives the empty plan. Loaders go in first so that sampled metrics then land on
     * existing loader cells instead of replacing them.
     */
    public static Plan build(PerfReportData report, String dimension, MapViewport coverage) {
        if (report == null) {
            return Plan.EMPTY;
        }
        Map<Long, Cell> cells = new HashMap<>();
        Set<Long> loaderChunks = new HashSet<>();
        BuildBudget budget = new BuildBudget();
        addLoaderSources(report, dimension, new RegionBuildContext(HeatmapViewBounds.from(coverage), cells, budget,
                loaderChunks));
        addSampledChunks(report, dimension, coverage, cells);
        // The build is incomplete when the budget ran out, when the report omitted loader sources,
        // or when any source of this dimension omitted regions. The flag suppresses weak edges and
        // is copied into every hover entry.
        boolean incomplete = budget.exhausted || report.omittedLoaderSources() > 0 || report.loaderSources().stream()
                .anyMatch(source -> dimension.equals(source.dimension()) && source.omittedRegions() > 0);
        addWeakEdges(cells, loaderChunks, incomplete);
        return toPlan(cells, loaderIcons(report, dimension, coverage), incomplete);
    }

    /// Overlays the visible chunks of a weak-chunk snapshot for the same dimension.
    static Plan applyWeakChunks(
            Plan base,
            WeakChunkSnapshot weakSnapshot,
            String dimension,
            MapViewport coverage
    ) {
        // A missing snapshot, or a snapshot from another dimension, leaves the base plan
        // unchanged.
        if (weakSnapshot == null || !dimension.equals(weakSnapshot.dimension())) {
            return base;
        }
        // The snapshot's dimension already matched, so the same string is passed as both the weak
        // dimension and the map dimension.
        return WeakHeatmapPlan.apply(
                base,
                dimension,
                visibleWeakChunks(weakSnapshot.chunks(), coverage),
                dimension
        );
    }

    /// Overlays already-collected weak chunks.
    static Plan applyWeakChunks(
            Plan base,
            List<WeakChunkSnapshot.ChunkEntry> weakChunks,
            String weakDimension,
            String dimension
    ) {
        return WeakHeatmapPlan.apply(base, weakDimension, weakChunks, dimension);
    }

    /**
     * When the build is incomplete, `loaderChunks` holds only part of the loaded area, so no edges
     * are computed at all. Edge results for chunks that have no cell are ignored.
     */
    private static void addWeakEdges(Map<Long, Cell> cells, Set<Long> loaderChunks, boolean incomplete) {
        if (incomplete) {
            return;
        }
        WeakEdgeMask
                .find(loaderChunks)
                .forEach((chunk, edges) -> {
                    Cell cell = cells.get(chunk);
                    if (cell != null) {
                        cell.weakEdgeMask = edges;
                    }
                });
    }

    private static List<WeakChunkSnapshot.ChunkEntry> visibleWeakChunks(
            List<WeakChunkSnapshot.ChunkEntry> chunks,
            MapViewport coverage) {
        return chunks.stream()
                .filter(entry -> coverage.intersectsChunk(entry.chunkX(), entry.chunkZ()))
                .toList();
    }

    private static List<LoaderIcon> loaderIcons(
            PerfReportData report,
            String dimension,
            MapViewport coverage
    ) {
        // A positioned source gets one icon if its point is in view and none otherwise, with no
        // fallback to its regions. Only sources without a position get icons derived from their
        // regions.
        List<LoaderIcon> result = new ArrayList<>();
        for (PerfReportData.LoaderSourceEntry source : report.loaderSources()) {
            if (!dimension.equals(source.dimension())) {
                continue;
            }
            PerfReportData.LoaderPosition position = source.position();
            boolean working = isWorking(source);
            if (position != null && coverage.containsPoint(position.x(), position.z())) {
                result.add(new LoaderIcon(source.sourceId(), source.loaderName(), position.x(),
                        position.y(), position.z(), working, source.control() != null));
                continue;
            }
            if (position == null) {
                addRegionIcons(result, source, coverage, working);
            }
        }
        // `false` sorts before `true` and the sort is stable, so non-working icons come first and
        // each group keeps its report order.
        result.sort(Comparator.comparing(LoaderIcon::working));
        return List.copyOf(result);
    }

    private static void addRegionIcons(
            List<LoaderIcon> result,
            PerfReportData.LoaderSourceEntry source,
            MapViewport coverage,
            boolean working
    ) {
        for (LoaderRegionIcons.Anchor anchor : LoaderRegionIcons.anchors(source.regions())) {
            // Converts a chunk coordinate to the block at its centre: chunk 3 gives 3*16+8 = 56,
            // and chunk -1 gives -16+8 = -8. A null y marks the icon as derived from a region.
            int x = (anchor.chunkX() << 4) + 8;
            int z = (anchor.chunkZ() << 4) + 8;
            if (coverage.containsPoint(x, z)) {
                result.add(new LoaderIcon(source.sourceId(), source.loaderName(), x, null, z, working,
                        source.control() != null));
            }
        }
    }

    private static void addLoaderSources(
            PerfReportData report,
            String dimension,
            RegionBuildContext context) {
        // With an invalid view no loader cells are made, but sampled chunks are still added
        // afterwards.
        if (!context.view.valid()) {
            return;
        }
        for (PerfReportData.LoaderSourceEntry source : report.loaderSources()) {
            if (context.budget.exhausted) {
                return;
            }
            if (!dimension.equals(source.dimension())) {
                continue;
            }
            LoaderSource loader = new LoaderSource(source.sourceId(), source.loaderName(), isWorking(source),
                    source.control() != null);
            for (PerfReportData.LoaderRegion region : source.regions()) {
                addLoaderRegion(loader, region, context);
                if (context.budget.exhausted) {
                    return;
                }
            }
        }
    }

    private static void addLoaderRegion(
            LoaderSource loader,
            PerfReportData.LoaderRegion region,
            RegionBuildContext context) {
        HeatmapViewBounds view = context.view;
        // Example: `minChunkX` 10 with width 4 gives an inclusive maximum of 13, which is then
        // clipped to the view. A width of 0 gives a maximum below the minimum, so the loops do not
        // run.
        long regionMaxX = (long) region.minChunkX() + region.width() - 1L;
        long regionMaxZ = (long) region.minChunkZ() + region.height() - 1L;
        int minX = Math.max(region.minChunkX(), view.minX());
        int minZ = Math.max(region.minChunkZ(), view.minZ());
        // The inclusive region bounds are computed in long space so they cannot overflow
        // before being clipped to the view.
        int maxX = (int) Math.min(regionMaxX, view.maxX());
        int maxZ = (int) Math.min(regionMaxZ, view.maxZ());
        // The counters are `long` so that the increment past a maximum of `Integer.MAX_VALUE`
        // cannot wrap around and loop forever.
        for (long chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
            for (long chunkX = minX; chunkX <= maxX; chunkX++) {
                // A refusal means the budget is exhausted. This region stops here, and the caller
                // sees the exhausted flag and stops entirely.
                if (!context.add((int) chunkX, (int) chunkZ, loader)) {
                    return;
                }
            }
        }
    }

    private static void addSampledChunks(
            PerfReportData report,
            String dimension,
            MapViewport coverage,
            Map<Long, Cell> cells
    ) {
        // Chunks of other dimensions or outside the coverage are skipped. A cool sample creates no
        // cell of its own but still attaches its metric to an existing loader cell.
        for (PerfReportData.ChunkEntry entry : report.chunks()) {
            if (!dimension.equals(entry.dimension())
                    || !coverage.intersectsChunk(entry.chunkX(), entry.chunkZ())) {
                continue;
            }
            long key = ChunkPos.asLong(entry.chunkX(), entry.chunkZ());
            Cell cell = cells.get(key);
            if (cell == null && !shouldRender(entry.metric())) {
                continue;
            }
            if (cell == null) {
                cell = new Cell(entry.chunkX(), entry.chunkZ(), color(entry.metric()));
                cells.put(key, cell);
            }
            cell.metric = entry.metric();
            cell.topEntities = entry.topEntities();
            cell.topBlockEntities = entry.topBlockEntities();
            // The colour stored here is a fallback, because `Cell.color()` recomputes it from the
            // metric and loaders when the plan is built.
            cell.argb = shouldRender(entry.metric()) ? color(entry.metric()) : loaderColor(entry.metric());
        }
    }

    /**
     * Each cell yields one quad and one hover entry. The weak entity count and type counts start
     * at zero and empty, since weak data is overlaid later, and a non-zero edge mask marks the
     * cell as possibly weak.
     */
    private static Plan toPlan(Map<Long, Cell> cells, List<LoaderIcon> icons, boolean incomplete) {
        List<Quad> quads = new ArrayList<>(cells.size());
        Map<Long, HoverInfo> hover = new HashMap<>(cells.size());
        Map<Long, Integer> weakEdgeMasks = new HashMap<>();
        cells.forEach((key, cell) -> {
            quads.add(new Quad(cell.chunkX, cell.chunkZ, cell.color()));
            if (cell.weakEdgeMask != 0) {
                weakEdgeMasks.put(key, cell.weakEdgeMask);
            }
            hover.put(key, new HoverInfo(cell.metric, cell.topEntities, cell.topBlockEntities, 0,
                    Map.of(), cell.weakEdgeMask != 0, List.copyOf(cell.loaderSources.values()),
                    cell.omittedLoaderSources, incomplete));
        });
        return new Plan(quads, hover, icons, weakEdgeMasks);
    }

    static boolean shouldRender(PerfReportData.Metric metric) {
        return metric.mspt() >= MSPT_THRESHOLD || metric.max() >= MAX_THRESHOLD;
    }

    /**
     * Example: MSPT 0.25 and max 3.25 give a normalized MSPT of 0.5 and a burst of 3.0/3.0 = 1.0.
     * `log1p(1)/log(2)` is 1.0 before the cap, so the severity is 0.5 + min(cap, 1.0). A max below
     * the mean clamps the burst to 0.
     */
    static double severity(PerfReportData.Metric metric) {
        double normalizedMspt = metric.mspt() / MSPT_THRESHOLD;
        double burst = Math.max(0.0D, metric.max() - metric.mspt()) / MAX_THRESHOLD;
        double burstContribution = Math.min(MAX_BURST_CONTRIBUTION, Math.log1p(burst) / LOG_TWO);
        return normalizedMspt + burstContribution;
    }

    static int color(PerfReportData.Metric metric) {
        return HeatmapRiskScale.colorForContribution(severity(metric));
    }

    static int weakColor(int entityCount) {
        return HeatmapRiskScale.colorForPosition(weakPosition(entityCount));
    }

    /// Combines the chunk's performance severity with its weak-chunk entity pressure.
    static int combinedColor(PerfReportData.Metric metric, int entityCount) {
        return HeatmapRiskScale.colorForContribution(combinedContribution(metric, entityCount));
    }

    /**
     * A null metric contributes 0, and a negative severity is raised to 0. Below 50 weak entities
     * only performance counts; from 50 upward, the weak position's contribution is added on top.
     */
    static double combinedContribution(PerfReportData.Metric metric, int weakEntityCount) {
        double performanceContribution = metric == null ? 0.0D : Math.max(0.0D, severity(metric));
        if (weakEntityCount < 50) {
            return performanceContribution;
        }
        return HeatmapRiskScale.contributionAtPosition(weakPosition(weakEntityCount)) + performanceContribution;
    }

    private static double weakPosition(int entityCount) {
        return HeatmapRiskScale.weakPosition(entityCount);
    }

    /**
     * A null metric gives an amount of 0, which is the green end; the severity moves the colour
     * toward cyan.
     */
    static int loaderColor(PerfReportData.Metric metric) {
        double amount = metric == null ? 0.0D : severity(metric);
        return LOADER_GREEN.interpolate(LOADER_CYAN, amount);
    }

    /**
     * A source without a control block is treated as working.
     */
    private static boolean isWorking(PerfReportData.LoaderSourceEntry source) {
        return source.control() == null || source.control().working();
    }

    public record Quad(int chunkX, int chunkZ, int argb) {
    }

    public record LoaderSource(String id, String name, boolean working, boolean controllable) {
        public LoaderSource(String id, String name) {
            this(id, name, true, false);
        }
    }

    public record LoaderIcon(
            String id,
            String name,
            int x,
            Integer y,
            int z,
            boolean working,
            boolean controllable
    ) {
        /**
         * Convenience constructor for a working, non-controllable icon.
         */
        public LoaderIcon(String id, String name, int x, Integer y, int z) {
            this(id, name, x, y, z, true, false);
        }

        public boolean derivedFromRegion() {
            return y == null;
        }
    }

    public record HoverInfo(
            PerfReportData.Metric metric,
            List<PerfReportData.ObjectCount> topEntities,
            List<PerfReportData.ObjectCount> topBlockEntities,
            int weakEntityCount,
            Map<WeakEntityType, Integer> entityTypeCounts,
            boolean possibleWeak,
            List<LoaderSource> loaderSources,
            int omittedLoaderSources,
            boolean incomplete
    ) {
        /**
         * Stores unmodifiable copies, so later changes to the caller's collections do not reach
         * the record. A null list or map throws here.
         */
        public HoverInfo {
            topEntities = List.copyOf(topEntities);
            topBlockEntities = List.copyOf(topBlockEntities);
            entityTypeCounts = Map.copyOf(entityTypeCounts);
            loaderSources = List.copyOf(loaderSources);
        }
    }

    public record Plan(
            List<Quad> quads,
            Map<Long, HoverInfo> hover,
            List<LoaderIcon> icons,
            Map<Long, Integer> weakEdgeMasks
    ) {
        /**
         * Shared plan that has no quads, hover entries, icons or edges.
         */
        static final Plan EMPTY = new Plan(List.of(), Map.of(), List.of(), Map.of());

        public Plan(List<Quad> quads, Map<Long, HoverInfo> hover, List<LoaderIcon> icons) {
            this(quads, hover, icons, Map.of());
        }

        public Plan {
            quads = List.copyOf(quads);
            hover = Map.copyOf(hover);
            icons = List.copyOf(icons);
            weakEdgeMasks = Map.copyOf(weakEdgeMasks);
        }

        /**
         * Four vertices per chunk quad.
         */
        public int vertexCount() {
            return quads.size() * 4;
        }

        /**
         * Returns null for chunks that have no cell in the plan.
         */
        public PerfReportData.Metric metricAt(int chunkX, int chunkZ) {
            HoverInfo info = hoverAt(chunkX, chunkZ);
            return info == null ? null : info.metric();
        }

        public HoverInfo hoverAt(int chunkX, int chunkZ) {
            return hover.get(ChunkPos.asLong(chunkX, chunkZ));
        }

        /**
         * Chunks without an entry have no weak edges, so they return 0.
         */
        public int weakEdgeMaskAt(int chunkX, int chunkZ) {
            return weakEdgeMasks.getOrDefault(ChunkPos.asLong(chunkX, chunkZ), 0);
        }
    }

    /**
     * Mutable accumulator used only during a build. `argb` matters only for a cell that has
     * neither a hot metric nor any loaders.
     */
    private static final class Cell {
        private final int chunkX;
        private final int chunkZ;
        private final Map<String, LoaderSource> loaderSources = new LinkedHashMap<>();
        private int argb;
        private PerfReportData.Metric metric;
        private List<PerfReportData.ObjectCount> topEntities = List.of();
        private List<PerfReportData.ObjectCount> topBlockEntities = List.of();
        private int weakEdgeMask;
        private int omittedLoaderSources;
        private boolean hasWorkingLoader;

        private Cell(int chunkX, int chunkZ, int argb) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.argb = argb;
        }

        void addLoader(LoaderSource loader) {
            // The working flag is merged before the duplicate and limit checks, so a loader that
            // is a duplicate or over the limit can still give the cell the working-loader colour.
            hasWorkingLoader |= loader.working();
            if (loaderSources.containsKey(loader.id())) {
                return;
            }
            // A repeated id is neither stored nor counted. New ids beyond four only raise the
            // omitted count.
            if (loaderSources.size() < MAX_SOURCES_PER_CHUNK) {
                loaderSources.put(loader.id(), loader);
            } else {
                omittedLoaderSources++;
            }
        }

        /**
         * The priority is: a hot metric gives the heat colour; no loaders gives the stored colour;
         * otherwise the loader tint if any loader works, or inactive grey if none does.
         */
        int color() {
            if (metric != null && shouldRender(metric)) {
                return ChunkHeatmapModel.color(metric);
            }
            if (loaderSources.isEmpty() && omittedLoaderSources <= 0) {
                return argb;
            }
            return hasWorkingLoader ? loaderColor(metric) : INACTIVE_LOADER_COLOR;
        }
    }

    private record RegionBuildContext(
            HeatmapViewBounds view,
            Map<Long, Cell> cells,
            BuildBudget budget,
            Set<Long> loaderChunks
    ) {
        /**
         * An association is claimed before anything else, so repeated visits to the same chunk
         * also use up budget. A working chunk is recorded before the cell limit check, but that
         * same refusal sets exhausted, and then edges are skipped.
         */
        boolean add(int chunkX, int chunkZ, LoaderSource loader) {
            if (!budget.claimAssociation()) {
                return false;
            }
            long key = ChunkPos.asLong(chunkX, chunkZ);
            if (loader.working()) {
                loaderChunks.add(key);
            }
            Cell cell = cells.get(key);
            if (cell == null) {
                // Only loader regions run through this check, so the limit caps cells made from
                // loader regions, and sampled chunks added later can go beyond it.
                if (cells.size() >= MAX_LOADER_QUADS) {
                    budget.exhausted = true;
                    return false;
                }
                cell = new Cell(chunkX, chunkZ, loaderColor(null));
                cells.put(key, cell);
            }
            cell.addLoader(loader);
            return true;
        }
    }

    /**
     * Counts the associations of a single build. `exhausted` is set either by the association
     * limit here or by the cell limit in `RegionBuildContext.add`.
     */
    private static final class BuildBudget {
        private int associations;
        private boolean exhausted;

        boolean claimAssociation() {
            if (associations >= MAX_LOADER_ASSOCIATIONS) {
                exhausted = true;
                return false;
            }
            associations++;
            return true;
        }
    }
}
