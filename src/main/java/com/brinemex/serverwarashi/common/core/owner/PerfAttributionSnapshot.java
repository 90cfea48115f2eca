/*
 * Builds a read-only, per-chunk map of which owners and sources keep each loaded chunk alive. It
 * walks every level's chunk tickets, resolves each ticket into attribution buckets and spreads
 * each bucket over the chunks its influence radius reaches. One pass fills two maps: active
 * attribution from unpaused tickets, and loader-source coverage that also takes in paused tickets.
 * Each bucket is then stamped with how many distinct chunks its owner and its source cover. Loader
 * coverage feeds LoaderRegionPlanner. Per-loader ticket targets and pause controls stay mutable
 * through synchronized methods, which bump a revision counter on each real control change.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.core.ticket.TicketScanService;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderStateData;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketTarget;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;

public final class PerfAttributionSnapshot {
    private static final Owner SYSTEM_OWNER =
            new Owner(PerfReportData.AttributionKind.SYSTEM, "system", "System", false, 0L, null);
    private static final Owner UNKNOWN_OWNER =
            new Owner(PerfReportData.AttributionKind.UNKNOWN, "unknown", "Unknown", false, 0L, null);
    /**
     * Shared fallback buckets with zero counts; UNKNOWN is what owners returns for a chunk that no
     * captured ticket reached.
     */
    public static final Bucket SYSTEM = new Bucket(SYSTEM_OWNER, new Source("system", "System", null), 0, 0);
    public static final Bucket UNKNOWN = new Bucket(UNKNOWN_OWNER, new Source("unknown", "Unknown", null), 0, 0);
    /**
     * Active attribution keyed by dimension and chunk; a key exists only where an unpaused
     * ticket's influence landed during a capture that collected attribution.
     */
    private final Map<ChunkKey, List<Bucket>> byChunk;
    /**
     * Loader-source coverage per chunk, including chunks held only by paused tickets, so a paused
     * loader's area still appears in loader plans.
     */
    private final Map<ChunkKey, List<Bucket>> loaderByChunk;
    private final LoaderTargetIndex loaderTargets;
    /**
     * Concurrent map so loaderControl and the plan builders can read without the lock, while every
     * write happens inside a synchronized mutator.
     */
    private final Map<BlockLoaderRef, LoaderControl> loaderControls;
    private final List<Bucket> buckets;
    /**
     * Report plan geometry cached with controls stripped; loaderByChunk never changes after
     * construction, so the geometry stays valid, and controls are reattached on each call.
     */
    private volatile LoaderPlan reportLoaderPlan;
    /**
     * Rises by one each time a mutator actually replaces a control; a write that leaves the
     * control equal does not move it.
     */
    private volatile long loaderControlRevision;

    private PerfAttributionSnapshot(
            Map<ChunkKey, List<Bucket>> byChunk, Map<ChunkKey, List<Bucket>> loaderByChunk,
            Map<BlockLoaderRef, List<LoaderTicketTarget>> loaderTargets,
            Map<BlockLoaderRef, LoaderControl> loaderControls
    ) {
        this.byChunk = Map.copyOf(byChunk);
        this.loaderByChunk = Map.copyOf(loaderByChunk);
        // The index is a copy that appendLoaderTarget and removeLoaderTarget change. loaderTargets
        // hands out immutable copies taken under the lock.
        this.loaderTargets = new LoaderTargetIndex(loaderTargets);
        this.loaderControls = new ConcurrentHashMap<>(loaderControls);
        // Keeps one bucket per owner kind, owner id and source id across all active chunks; when
        // several buckets share that identity, one of them is kept. Loader-only coverage is not
        // included.
        Map<SourceIdentity, Bucket> unique = new HashMap<>();
        byChunk.values().forEach(values -> values.forEach(bucket -> unique.put(SourceIdentity.from(bucket), bucket)));
        this.buckets = List.copyOf(unique.values());
    }

    public static PerfAttributionSnapshot capture(MinecraftServer server) {
        return captureWithFingerprint(server).snapshot();
    }

    /**
     * Scans each level once and feeds each chunk's tickets both into the fingerprint and into the
     * capture maps, so the fingerprint comes from exactly the tickets the snapshot was built from.
     */
    public static Capture captureWithFingerprint(MinecraftServer server) {
        CaptureMaps maps = new CaptureMaps();
        TicketTopologyFingerprint fingerprint = new TicketTopologyFingerprint();
        for (ServerLevel level : server.getAllLevels()) {
            fingerprint.addDimension(level);
            captureLevel(level, maps, fingerprint, true);
        }
        return new Capture(fromCapture(maps), fingerprint.value());
    }

    /** Captures only loader topology and loader controls, without active attribution. */
    public static PerfAttributionSnapshot captureLoaderLayout(MinecraftServer server) {
        // With no fingerprint and attribution collection off, the active map stays empty, so
        // owners answers UNKNOWN everywhere and buckets is empty; loader coverage, targets and
        // controls are still filled.
        CaptureMaps maps = new CaptureMaps();
        for (ServerLevel level : server.getAllLevels()) {
            captureLevel(level, maps, null, false);
        }
        return fromCapture(maps);
    }

    private static PerfAttributionSnapshot fromCapture(CaptureMaps maps) {
        return new PerfAttributionSnapshot(
                withChunkCounts(freezeExpanded(maps.active)),
                withChunkCounts(freezeExpanded(maps.loaders)), maps.targets, maps.controls);
    }

    /**
     * Turns each chunk's insertion-ordered, de-duplicated bucket set into an immutable list in the
     * same order.
     */
    private static Map<ChunkKey, List<Bucket>> freezeExpanded(Map<ChunkKey, Set<Bucket>> expanded) {
        Map<ChunkKey, List<Bucket>> result = new HashMap<>();
        expanded.forEach((chunk, buckets) -> result.put(chunk, List.copyOf(buckets)));
        return result;
    }

    /** Fingerprint of the current ticket topology across all levels. */
    public static long ticketFingerprint(MinecraftServer server) {
        return TicketTopologyFingerprint.capture(server);
    }

    public static PerfAttributionSnapshot create(String dimension, Map<Long, List<Bucket>> chunks) {
        return create(dimension, chunks, Map.of());
    }

    public static PerfAttributionSnapshot create(
            String dimension, Map<Long, List<Bucket>> chunks, Map<BlockLoaderRef, LoaderControl> controls
    ) {
        // Wraps long chunk positions from one dimension into keys; any counts already in the given
        // buckets are replaced by withChunkCounts. The same counted map serves as both active and
        // loader coverage, and no ticket targets are recorded.
        Map<ChunkKey, List<Bucket>> result = new HashMap<>();
        chunks.forEach((position, buckets) -> result.put(new ChunkKey(dimension, position), List.copyOf(buckets)));
        Map<ChunkKey, List<Bucket>> counted = withChunkCounts(result);
        return new PerfAttributionSnapshot(counted, counted, Map.of(), controls);
    }

    public List<Bucket> owners(String dimension, long chunkPos) {
        // A chunk with no entry yields a single UNKNOWN bucket rather than an empty list, so
        // callers always get at least one owner.
        return byChunk.getOrDefault(new ChunkKey(dimension, chunkPos), List.of(UNKNOWN));
    }

    public List<Bucket> buckets() {
        return buckets;
    }

    public LoaderPlan loaderPlan(int sourceLimit, int regionLimit, int maxRegionSpan) {
        // Groups chunk positions by loader source, where dimension, id, name, position and
        // loaderRef together form the key. The groups go to LoaderRegionPlanner with the three
        // limits, and current controls are attached to the result.
        Map<LoaderRegionPlanner.SourceKey, Set<Long>> grouped = new HashMap<>();
        for (Map.Entry<ChunkKey, List<Bucket>> entry : loaderByChunk.entrySet()) {
            for (Bucket bucket : entry.getValue()) {
                // Filtering again matters for snapshots made by create, whose loader map is the
                // unfiltered active map.
                if (isLoaderSource(bucket)) {
                    LoaderRegionPlanner.SourceKey key = new LoaderRegionPlanner.SourceKey(
                            entry.getKey().dimension, bucket.source.id, bucket.source.name, bucket.source.position,
                            bucket.source.loaderRef);
                    grouped.computeIfAbsent(key, ignored -> new HashSet<>()).add(entry.getKey().chunkPos);
                }
            }
        }
        LoaderPlan geometry = LoaderRegionPlanner.plan(grouped,
                new LoaderRegionPlanner.Options(sourceLimit, regionLimit, maxRegionSpan));
        return withLoaderControls(geometry);
    }

    public LoaderPlan reportLoaderPlan() {
        LoaderPlan cached = reportLoaderPlan;
        if (cached != null) {
            return withLoaderControls(cached);
        }
        // Stored without controls so a later control change is never frozen into the cache.
        cached = withoutLoaderControls(loaderPlan(PerfReportLimits.MAX_LOADER_SOURCES, PerfReportLimits.MAX_LOADER_REGIONS,
                PerfReportLimits.MAX_LOADER_REGION_SPAN));
        reportLoaderPlan = cached;
        return withLoaderControls(cached);
    }

    /**
     * Synchronized so the read cannot interleave with append or remove on the index.
     */
    public synchronized List<LoaderTicketTarget> loaderTargets(BlockLoaderRef ref) {
        return loaderTargets.targets(ref);
    }

    public Optional<LoaderControl> loaderControl(BlockLoaderRef ref) {
        return Optional.ofNullable(loaderControls.get(ref));
    }

    public long loaderControlRevision() {
        return loaderControlRevision;
    }

    public synchronized boolean appendLoaderTarget(BlockLoaderRef ref, LoaderTicketTarget target) {
        // When the index rejects the target, controls and revision are left untouched.
        if (!loaderTargets.add(ref, target)) {
            return false;
        }
        LoaderControl control = loaderControls.get(ref);
        // A new unpaused ticket marks its loader working and keeps the manual-freeze flag. A
        // paused ticket never changes the control here, and a ref without a control gets none
        // created.
        if (control != null && !TicketUtils.asPauseable(target.ticket()).serverWarashi$isPaused()) {
            LoaderControl updated = new LoaderControl(ref, control.manuallyFrozen, true);
            // Only a real change bumps the revision; a loader already working that gains another
            // unpaused target leaves it unchanged.
            if (!control.equals(updated)) {
                loaderControls.put(ref, updated);
                loaderControlRevision += 1L;
            }
        }
        return true;
    }

    /**
     * Drops the target holding this exact ticket; its loader stops working when no unpaused
     * target is left. Empty when no loader holds the ticket.
     */
    public synchronized Optional<BlockLoaderRef> removeLoaderTarget(Ticket<?> ticket) {
        BlockLoaderRef ref = loaderTargets.remove(ticket);
        if (ref == null) {
            return Optional.empty();
        }
        LoaderControl control = loaderControls.get(ref);
        // Working is recomputed from the targets that remain. With target A unpaused and B paused,
        // removing B keeps the loader working, and removing A as well turns it off.
        boolean working = loaderTargets.targets(ref).stream()
                .anyMatch(target -> !TicketUtils.asPauseable(target.ticket()).serverWarashi$isPaused());
        if (control != null && control.working != working) {
            loaderControls.put(ref, new LoaderControl(ref, control.manuallyFrozen, working));
            loaderControlRevision += 1L;
        }
        return Optional.of(ref);
    }

    public synchronized boolean updateLoaderControl(BlockLoaderRef ref, boolean manuallyFrozen, boolean working) {
        LoaderControl previous = loaderControls.get(ref);
        // Returns false, with no revision bump, for a ref that has no control.
        if (previous == null) return false;
        LoaderControl updated = new LoaderControl(ref, manuallyFrozen, working);
        // An identical control also returns false without bumping the revision.
        if (previous.equals(updated)) return false;
        loaderControls.put(ref, updated);
        loaderControlRevision += 1L;
        return true;
    }

    private LoaderPlan withLoaderControls(LoaderPlan plan) {
        return new LoaderPlan(plan.sources.stream()
                .map(source -> {
                    // A control goes only to a source that has a block loader ref and whose
                    // regions were all emitted; any other source gets null.
                    LoaderControl control = source.omittedRegions == 0 && source.loaderRef != null
                            ? loaderControls.get(source.loaderRef)
                            : null;
                    return source.withControl(control);
                })
                .toList(), plan.omittedSources);
    }

    private static LoaderPlan withoutLoaderControls(LoaderPlan plan) {
        return new LoaderPlan(plan.sources.stream().map(source -> source.withControl(null)).toList(), plan.omittedSources);
    }

    private static boolean isLoaderSource(Bucket bucket) {
        // View-distance sources are excluded first, whatever their owner kind.
        if (C2meNoTickAttribution.isViewDistanceSource(bucket.source)) return false;
        // Loader-owned buckets count, and so do player-owned ones unless the source id is self.
        return bucket.owner.kind == PerfReportData.AttributionKind.LOADER
                || (bucket.owner.kind == PerfReportData.AttributionKind.PLAYER
                        && !"self".equals(bucket.source.id));
    }

    public record Position(String dimension, int x, int y, int z) {
    }

    public record LoaderPlan(List<LoaderSource> sources, int omittedSources) {
        public LoaderPlan {
            sources = List.copyOf(sources);
        }
    }

    /** Block loaders expose pause controls only when all discovered regions were emitted. */
    public record LoaderSource(String dimension, String sourceId, String loaderName, Position position,
            int omittedRegions, List<LoaderRegion> regions, BlockLoaderRef loaderRef, LoaderControl control) {
        public LoaderSource {
            regions = List.copyOf(regions);
        }

        public LoaderSource(String dimension, String sourceId, String loaderName, Position position,
                int omittedRegions, List<LoaderRegion> regions) {
            this(dimension, sourceId, loaderName, position, omittedRegions, regions, null, null);
        }

        /**
         * Copy that replaces only the control; loaderRef and regions are kept.
         */
        LoaderSource withControl(LoaderControl nextControl) {
            return new LoaderSource(dimension, sourceId, loaderName, position, omittedRegions, regions, loaderRef, nextControl);
        }
    }

    public record LoaderControl(BlockLoaderRef ref, boolean manuallyFrozen, boolean working) {
    }

    public record LoaderRegion(int minChunkX, int minChunkZ, int width, int height) {
    }

    public record Owner(PerfReportData.AttributionKind kind, String id, String name, boolean online,
            long lastLoginEpochMillis,
            Position position) {
    }

    public record Source(String id, String name, Position position, BlockLoaderRef loaderRef) {
        public Source(String id, String name, Position position) {
            this(id, name, position, null);
        }
    }

    /**
     * influenceRadius only matters while capturing, where it spreads the bucket over neighbouring
     * chunks; stored buckets always have it reset to zero.
     */
    public record Bucket(Owner owner, Source source, int ownerChunkCount, int sourceChunkCount,
                         int influenceRadius) {
        public Bucket(Owner owner, Source source, int ownerChunkCount, int sourceChunkCount) {
            this(owner, source, ownerChunkCount, sourceChunkCount, 0);
        }

        Bucket withCounts(int ownerChunks, int sourceChunks) {
            return new Bucket(owner, source, ownerChunks, sourceChunks, influenceRadius);
        }

        Bucket withoutInfluence() {
            return influenceRadius == 0 ? this : new Bucket(owner, source, ownerChunkCount, sourceChunkCount, 0);
        }

        Bucket withLoaderRef(BlockLoaderRef ref) {
            // A null ref returns the same bucket; otherwise only the source's loaderRef changes.
            return ref == null ? this : new Bucket(owner, new Source(source.id, source.name, source.position, ref),
                    ownerChunkCount, sourceChunkCount, influenceRadius);
        }

    }

    private record ChunkKey(String dimension, long chunkPos) {
    }

    /**
     * Owners are counted by kind and id only, so the same owner seen with a different name or
     * position still counts as one.
     */
    private record OwnerIdentity(PerfReportData.AttributionKind kind, String id) {
        static OwnerIdentity from(Bucket bucket) {
            return new OwnerIdentity(bucket.owner.kind, bucket.owner.id);
        }
    }

    /**
     * A source is identified within its owner, so two owners using the same source id are counted
     * apart.
     */
    private record SourceIdentity(OwnerIdentity owner, String sourceId) {
        static SourceIdentity from(Bucket bucket) {
            return new SourceIdentity(OwnerIdentity.from(bucket), bucket.source.id);
        }
    }

    public record Capture(PerfAttributionSnapshot snapshot, long ticketFingerprint) {
    }

    /**
     * Mutable scratch maps for one capture pass, frozen afterwards by fromCapture; the per-chunk
     * sets keep insertion order and drop equal buckets.
     */
    private static final class CaptureMaps {
        final Map<ChunkKey, Set<Bucket>> active = new HashMap<>();
        final Map<ChunkKey, Set<Bucket>> loaders = new HashMap<>();
        final Map<BlockLoaderRef, List<LoaderTicketTarget>> targets = new HashMap<>();
        final Map<BlockLoaderRef, LoaderControl> controls = new HashMap<>();

        void addTarget(ServerLevel level, BlockLoaderRef ref, LoaderTicketTarget target, boolean ticketWorking) {
            // Targets are appended in scan order, one per ticket resolved to this loader.
            targets.computeIfAbsent(ref, ignored -> new ArrayList<>()).add(target);
            LoaderControl previous = controls.get(ref);
            // Only the first target of a ref reads the stored manual-freeze flag for its
            // controller and owner position; later targets reuse it.
            boolean frozen = previous == null
                    ? LoaderStateData.get(level).isManuallyFrozen(ref.controllerId(), ref.ownerPos())
                    : previous.manuallyFrozen;
            // Working ORs across targets: tickets seen as paused, unpaused, paused give working
            // true, and it stays true once set.
            controls.put(ref, new LoaderControl(ref, frozen,
                    ticketWorking || previous != null && previous.working));
        }
    }

    private static void captureLevel(
            ServerLevel level, CaptureMaps maps, TicketTopologyFingerprint fingerprint, boolean collectAttribution
    ) {
        // The dimension's resource location string becomes the first part of every chunk key for
        // this level.
        String dimension = level.dimension().location().toString();
        TicketScanService.visitTicketChunks(level, (chunkPos, tickets) -> {
            if (fingerprint != null) fingerprint.addTickets(chunkPos, tickets);
            for (Ticket<?> ticket : tickets) captureTicket(level, dimension, chunkPos, ticket, maps, collectAttribution);
        });
    }

    private static void captureTicket(
            ServerLevel level, String dimension, long chunkPos, Ticket<?> ticket, CaptureMaps maps, boolean collectAttribution
    ) {
        PerfTicketAttribution.Resolved resolved = PerfTicketAttribution.resolve(level, chunkPos, ticket,
                collectAttribution);
        boolean paused = TicketUtils.asPauseable(ticket).serverWarashi$isPaused();
        // Loader-source buckets are kept even for paused tickets so paused loaders stay in loader
        // plans.
        resolved.buckets().stream().filter(PerfAttributionSnapshot::isLoaderSource)
                .forEach(bucket -> addInfluence(maps.loaders, dimension, chunkPos, bucket));
        // Active attribution needs collection switched on and an unpaused ticket.
        if (collectAttribution && !paused) {
            resolved.buckets().forEach(bucket -> addInfluence(maps.active, dimension, chunkPos, bucket));
        }
        // Only tickets that resolve to a block loader become pause targets, recorded with their
        // chunk position.
        if (resolved.loaderRef() != null) {
            maps.addTarget(level, resolved.loaderRef(), new LoaderTicketTarget(chunkPos, ticket), !paused);
        }
    }

    private static void addInfluence(Map<ChunkKey, Set<Bucket>> output, String dimension, long center, Bucket bucket) {
        // The radius is dropped before storing so the same bucket reached from several ticket
        // centres is equal and kept once per chunk.
        Bucket stored = bucket.withoutInfluence();
        // Adds the stored bucket to each chunk position the influence visitor reports for this
        // centre and radius, creating the chunk's set on first use.
        LoaderTicketInfluence.visit(center, bucket.influenceRadius,
                position -> output.computeIfAbsent(new ChunkKey(dimension, position), ignored -> new LinkedHashSet<>())
                        .add(stored));
    }

    private static Map<ChunkKey, List<Bucket>> withChunkCounts(Map<ChunkKey, List<Bucket>> source) {
        // Example: owner A has sources s1 and s2 in chunk 1 and only s1 in chunk 2, giving A an
        // owner count of 2, s1 a count of 2 and s2 a count of 1.
        Map<OwnerIdentity, Integer> ownerCounts = new HashMap<>();
        Map<SourceIdentity, Integer> sourceCounts = new HashMap<>();
        source.values().forEach(buckets -> countChunk(buckets, ownerCounts, sourceCounts));
        Map<ChunkKey, List<Bucket>> result = new HashMap<>();
        // Every bucket's identities were counted in the first pass, so both lookups find a value.
        source.forEach((chunk, buckets) -> result.put(chunk, buckets.stream().map(bucket ->
                        bucket.withCounts(ownerCounts.get(OwnerIdentity.from(bucket)),
                                sourceCounts.get(SourceIdentity.from(bucket)))).toList()));
        return result;
    }

    private static void countChunk(List<Bucket> buckets, Map<OwnerIdentity, Integer> ownerCounts,
                                   Map<SourceIdentity, Integer> sourceCounts) {
        // Sets make each owner and each source count at most once per chunk, even when several
        // buckets in that chunk share it.
        Set<OwnerIdentity> owners = new HashSet<>();
        Set<SourceIdentity> sources = new HashSet<>();
        buckets.forEach(bucket -> {
            owners.add(OwnerIdentity.from(bucket));
            sources.add(SourceIdentity.from(bucket));
        });
        owners.forEach(owner -> ownerCounts.merge(owner, 1, Integer::sum));
        sources.forEach(source -> sourceCounts.merge(source, 1, Integer::sum));
    }
}
