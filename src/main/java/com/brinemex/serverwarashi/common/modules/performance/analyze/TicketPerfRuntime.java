/*
 * Exposes one static perf-analysis controller to server hooks and commands, and keeps reported
 * loader controls in step with live loader state. Each report handed out is rebuilt so every
 * loader source's control reflects the current attribution snapshot. The rebuilt report is cached
 * until the report object, the snapshot or its control revision changes. Control edits, ticket
 * insertions and ticket removals update the snapshot only for loaders present in the current
 * report; all but authoritative edits queue the loader's resulting control in a per-loader queue
 * that callers drain. All state is static, so every caller shares one session, one cache and one
 * queue.
 */
package com.brinemex.serverwarashi.common.modules.performance.analyze;

import com.brinemex.serverwarashi.common.config.TicketPerfConfig;
import com.brinemex.serverwarashi.common.core.owner.PerfAttributionSnapshot;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketTarget;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.Level;

/**
 * Server-side facade for reported performance attribution data.
 */
public final class TicketPerfRuntime {
    /**
     * Sole controller instance; once a session ends, the report and lookup methods read its
     * last-result fields.
     */
    private static final PerfSessionController CONTROLLER = new PerfSessionController();
    private static final LoaderControlUpdateQueue LOADER_UPDATES = new LoaderControlUpdateQueue();
    /**
     * Cache for materializeLoaderControls: the raw report, snapshot and control revision seen last
     * time, plus the report rebuilt from them.
     */
    private static PerfReportData materializedBase;
    private static PerfReportData materializedReport;
    private static PerfAttributionSnapshot materializedAttribution;
    /**
     * Long.MIN_VALUE also stands for a null snapshot, so the empty starting cache matches a null
     * report with null attribution and yields null.
     */
    private static long materializedControlRevision = Long.MIN_VALUE;

    private TicketPerfRuntime() {
    }

    public static StartResult start(MinecraftServer server, int durationSeconds, UUID playerId) {
        if (!CONTROLLER.start(server, durationSeconds, playerId)) {
            return new StartResult(Component.literal("Another perf analysis is already running."), false);
        }
        // The message reflects that the sampler only starts inside the next onServerTickPre.
        return new StartResult(Component.literal("Performance analysis started for " + durationSeconds + "s; tick sampling begins on the next server tick."), true);
    }

    public static void onServerTickPre(MinecraftServer server) {
        CONTROLLER.onServerTickPre(server);
    }

    public static AutoReport onServerPaused() {
        PerfSessionController.Completion completion = CONTROLLER.onServerPaused();
        if (completion == null) {
            return null;
        }
        // After the controller stops a session, currentAttribution returns its final snapshot, or
        // null when the report id was 0; with null the report is returned without control
        // rewriting.
        return new AutoReport(
                completion.playerId(),
                materializeLoaderControls(completion.data(), CONTROLLER.currentAttribution()));
    }

    public static AutoReport onServerTickPost(MinecraftServer server) {
        PerfSessionController.Completion completion = CONTROLLER.onServerTickPost(server);
        if (completion == null) {
            return null;
        }
        return new AutoReport(
                completion.playerId(),
                materializeLoaderControls(completion.data(), CONTROLLER.currentAttribution()));
    }

    public static StopResult stopCurrentAnalysis(MinecraftServer server) {
        // Stopping while the server is paused asks the sampler to retain its initial layout; a
        // null server counts as not paused.
        return stopCurrentAnalysis(server != null && server.isPaused());
    }

    private static StopResult stopCurrentAnalysis(boolean retainInitialLayout) {
        PerfReportData data = CONTROLLER.stop(retainInitialLayout);
        if (data != null) {
            return new StopResult(
                    null,
                    materializeLoaderControls(data, CONTROLLER.currentAttribution()));
        }
        return new StopResult(Component.literal("No active perf analysis."), null);
    }

    public static boolean isProfiling() {
        return CONTROLLER.hasActiveSession();
    }

    public static PerfReportData currentReport() {
        PerfReportData report = currentReportOrNull();
        // With no report at all, an empty one at the configured sample interval is returned
        // instead of null.
        return report == null ? PerfReportData.empty(TicketPerfConfig.sampleIntervalMicros()) : report;
    }

    public static PerfReportData currentReportOrNull() {
        return materializeLoaderControls(CONTROLLER.currentReport(), CONTROLLER.currentAttribution());
    }

    /**
     * The world hotspots published with the current report: the running session's latest, or the
     * last session's final ones; null when there is no report.
     */
    public static PerfWorldHotspotIndex currentHotspots() {
        return CONTROLLER.currentHotspots();
    }

    public static boolean clearLastReport() {
        // The queue and cache are cleared only when the controller actually dropped its last
        // result, since a running session keeps both valid.
        boolean cleared = CONTROLLER.clearLastReport();
        if (cleared) {
            LOADER_UPDATES.clear();
            clearMaterializedReport();
        }
        return cleared;
    }

    public static void clearRuntimeState() {
        CONTROLLER.clear();
        LOADER_UPDATES.clear();
        clearMaterializedReport();
    }

    /**
     * Checks run in order. No report or snapshot, a non-positive id, or an id differing from the
     * current report gives STALE. A loader absent from the report gives UNSUPPORTED when the
     * snapshot still holds tickets for it, else MISSING. A reported loader with no tickets or no
     * control also gives MISSING; only tickets plus a control give FOUND.
     */
    public static LoaderTargetLookup findLoaderTarget(long reportId, BlockLoaderRef ref) {
        // Uses the raw controller report, not the materialized one, so a source whose live control
        // has vanished is still recognised by hasReportedControl.
        PerfReportData report = CONTROLLER.currentReport();
        PerfAttributionSnapshot attribution = CONTROLLER.currentAttribution();
        if (report == null
                || attribution == null
                || reportId <= 0L
                || report.reportId() != reportId) {
            return LoaderTargetLookup.failed(LoaderLookupStatus.STALE);
        }

        List<LoaderTicketTarget> targets = attribution.loaderTargets(ref);
        if (!hasReportedControl(report, ref)) {
            return LoaderTargetLookup.failed(targets.isEmpty()
                    ? LoaderLookupStatus.MISSING
                    : LoaderLookupStatus.UNSUPPORTED);
        }

        Optional<PerfAttributionSnapshot.LoaderControl> control = attribution.loaderControl(ref);
        return targets.isEmpty() || control.isEmpty()
                ? LoaderTargetLookup.failed(LoaderLookupStatus.MISSING)
                : new LoaderTargetLookup(LoaderLookupStatus.FOUND, targets, control.get());
    }

    /**
     * Unlike the event hooks, this requires the caller's report id to match. The new state is
     * written into the snapshot, then the update is rebuilt from the snapshot's resulting control.
     * acceptAuthoritative removes any queued update for that loader, and the update goes back to
     * the caller instead of the queue. Empty when there is no matching report, the loader is not
     * reported, or no control exists afterwards.
     */
    public static Optional<LoaderControlUpdate> updateLoaderControl(long reportId, LoaderControlState state) {
        PerfReportData report = CONTROLLER.currentReport();
        PerfAttributionSnapshot attribution = CONTROLLER.currentAttribution();
        if (report == null
                || attribution == null
                || report.reportId() != reportId
                || !hasReportedControl(report, state.ref())) {
            return Optional.empty();
        }

        attribution.updateLoaderControl(state.ref(), state.manuallyFrozen(), state.working());
        return attribution.loaderControl(state.ref())
                .map(control -> LOADER_UPDATES.acceptAuthoritative(update(reportId, control)));
    }

    /**
     * Applies an externally observed change with no report id check, queueing it under the current
     * report's id so the next drain carries it.
     */
    public static void onLoaderControlChanged(LoaderControlState state) {
        PerfReportData report = CONTROLLER.currentReport();
        PerfAttributionSnapshot attribution = CONTROLLER.currentAttribution();
        if (report == null || attribution == null || !hasReportedControl(report, state.ref())) {
            return;
        }

        attribution.updateLoaderControl(state.ref(), state.manuallyFrozen(), state.working());
        attribution.loaderControl(state.ref())
                .map(control -> update(report.reportId(), control))
                .ifPresent(LOADER_UPDATES::put);
    }

    public static void onLoaderTicketInserted(ServerLevel level, BlockLoaderRef ref, LoaderTicketTarget target) {
        // A ticket inserted in a level other than the loader's dimension is ignored.
        if (!level.dimension().equals(ref.dimension())) {
            return;
        }

        PerfReportData report = CONTROLLER.currentReport();
        PerfAttributionSnapshot attribution = CONTROLLER.currentAttribution();
        // When appendLoaderTarget reports no change, the snapshot is left as it was and nothing is
        // queued.
        if (report == null
                || attribution == null
                || !hasReportedControl(report, ref)
                || !attribution.appendLoaderTarget(ref, target)) {
            return;
        }

        attribution.loaderControl(ref)
                .map(control -> update(report.reportId(), control))
                .ifPresent(LOADER_UPDATES::put);
    }

    /**
     * Called for every removed ticket. Only a ticket the current attribution holds as a loader
     * target is dropped from it, and an update is queued when that loader is in the report.
     */
    public static void onLoaderTicketRemoved(Ticket<?> ticket) {
        PerfAttributionSnapshot attribution = CONTROLLER.currentAttribution();
        // Removal is tried first, and the report is looked up only when some loader actually lost
        // a target.
        Optional<BlockLoaderRef> ref = attribution == null ? Optional.empty() : attribution.removeLoaderTarget(ticket);
        PerfReportData report = ref.isEmpty() ? null : CONTROLLER.currentReport();
        if (report == null || !hasReportedControl(report, ref.get())) {
            return;
        }

        attribution.loaderControl(ref.get())
                .map(control -> update(report.reportId(), control))
                .ifPresent(LOADER_UPDATES::put);
    }

    /**
     * Returns pending updates in the order their loaders were first queued and empties the queue.
     */
    public static List<LoaderControlUpdate> drainLoaderControlUpdates() {
        return LOADER_UPDATES.drain();
    }

    /**
     * Matches by the dimension's string id, controller id and owner position, ignoring sources
     * with no control; each call scans every loader source.
     */
    private static boolean hasReportedControl(PerfReportData report, BlockLoaderRef ref) {
        String dimension = ref.dimension().location().toString();
        return report.loaderSources().stream().anyMatch(source -> {
            PerfReportData.LoaderControl control = source.control();
            return dimension.equals(source.dimension())
                    && control != null
                    && ref.controllerId().equals(control.controllerId())
                    && ref.ownerPos().equals(control.ownerPos());
        });
    }

    private static LoaderControlUpdate update(long reportId, PerfAttributionSnapshot.LoaderControl control) {
        return new LoaderControlUpdate(reportId, control.ref(), control.manuallyFrozen(), control.working());
    }

    /**
     * Returns the very same report when there is nothing to rewrite; otherwise a copy with each
     * source's control replaced.
     */
    static PerfReportData withLiveLoaderControls(PerfReportData report, PerfAttributionSnapshot attribution) {
        if (report == null || attribution == null || report.loaderSources().isEmpty()) {
            return report;
        }

        List<PerfReportData.LoaderSourceEntry> sources = report.loaderSources().stream()
                .map(source -> withLiveLoaderControl(source, attribution))
                .toList();
        return report.withLoaderSources(sources);
    }

    private static PerfReportData materializeLoaderControls(
            PerfReportData report, PerfAttributionSnapshot attribution) {
        // Identity comparison on report and snapshot plus the revision means repeated reads with
        // no control change return one cached object, while any revision change forces a rebuild.
        long revision = attribution == null ? Long.MIN_VALUE : attribution.loaderControlRevision();
        if (report == materializedBase
                && attribution == materializedAttribution
                && revision == materializedControlRevision) {
            return materializedReport;
        }
        materializedBase = report;
        materializedAttribution = attribution;
        materializedControlRevision = revision;
        materializedReport = withLiveLoaderControls(report, attribution);
        return materializedReport;
    }

    private static void clearMaterializedReport() {
        materializedBase = null;
        materializedReport = null;
        materializedAttribution = null;
        materializedControlRevision = Long.MIN_VALUE;
    }

    private static PerfReportData.LoaderSourceEntry withLiveLoaderControl(
            PerfReportData.LoaderSourceEntry source, PerfAttributionSnapshot attribution) {
        PerfReportData.LoaderControl reported = source.control();
        // tryParse yields null for an unparseable dimension string, and such a source, like one
        // without a control, passes through unchanged.
        ResourceLocation dimensionId = ResourceLocation.tryParse(source.dimension());
        if (reported == null || dimensionId == null) {
            return source;
        }

        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        BlockLoaderRef ref = new BlockLoaderRef(dimension, reported.controllerId(), reported.ownerPos());
        // A reported loader that the snapshot no longer controls ends up with a null control, so
        // the rebuilt source carries none.
        PerfReportData.LoaderControl current = attribution.loaderControl(ref)
                .map(control -> new PerfReportData.LoaderControl(
                        control.ref().controllerId(),
                        control.ref().ownerPos(),
                        control.manuallyFrozen(),
                        control.working()))
                .orElse(null);
        return source.withControl(current);
    }

    public record AutoReport(
            UUID playerId,
            PerfReportData data
    ) {
    }

    public record StartResult(Component message, boolean started) {
    }

    public record StopResult(Component message, PerfReportData data) {
    }

    public enum LoaderLookupStatus { FOUND, STALE, MISSING, UNSUPPORTED }

    public record LoaderTargetLookup(
            LoaderLookupStatus status,
            List<LoaderTicketTarget> targets,
            PerfAttributionSnapshot.LoaderControl control
    ) {
        public LoaderTargetLookup {
            // Copies the targets so the lookup cannot change afterwards; List.copyOf throws on a
            // null list or a null element.
            targets = List.copyOf(targets);
        }

        /**
         * Failures carry an empty target list and a null control, so callers must check status
         * before using control.
         */
        static LoaderTargetLookup failed(LoaderLookupStatus status) {
            return new LoaderTargetLookup(status, List.of(), null);
        }
    }

    /**
     * One loader's control state, tagged with the report id that was current when the update was
     * built.
     */
    public record LoaderControlUpdate(
            long reportId,
            BlockLoaderRef ref,
            boolean manuallyFrozen,
            boolean working
    ) {
    }

    public record LoaderControlState(
            BlockLoaderRef ref,
            boolean manuallyFrozen,
            boolean working
    ) {
        public LoaderControlState {
            // ref is required because every handler dereferences it when matching against the
            // report.
            Objects.requireNonNull(ref, "ref");
        }
    }

    /**
     * Keeps the latest pending control update per loader until it is drained.
     */
    static final class LoaderControlUpdateQueue {
        private final Map<BlockLoaderRef, LoaderControlUpdate> pending = new LinkedHashMap<>();

        void put(LoaderControlUpdate update) {
            // Replaces any pending update for the same loader; LinkedHashMap keeps that loader's
            // original queue position.
            pending.put(update.ref(), update);
        }

        /** Drops any pending update for the same loader so an older diff cannot overwrite the new value. */
        LoaderControlUpdate acceptAuthoritative(LoaderControlUpdate update) {
            pending.remove(update.ref());
            return update;
        }

        List<LoaderControlUpdate> drain() {
            // Copies before clearing, so the returned list is unaffected by later puts.
            List<LoaderControlUpdate> updates = List.copyOf(pending.values());
            pending.clear();
            return updates;
        }

        void clear() {
            pending.clear();
        }
    }
}
