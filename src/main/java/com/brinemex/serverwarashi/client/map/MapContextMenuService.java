/*
 * Builds the map's right-click menu for one chunk: an optional two-step weak-entity clear item,
 * then freeze or unfreeze items for chunk loaders whose owner block sits in that chunk. The public
 * items reads the current report and weak chunk from client state and hands off to the
 * package-private overload, which takes a MenuState and a ClientActions so it can run without live
 * networking. The first click on the clear item only stores the target and type in the static
 * pendingClear; a menu built later for the same pair shows the confirm label, and choosing that
 * sends the clear payload and disarms. clear() drops any armed selection.
 */
package com.brinemex.serverwarashi.client.map;

import com.brinemex.serverwarashi.api.client.map.MapMenuItem;
import com.brinemex.serverwarashi.api.client.map.MapTarget;
import com.brinemex.serverwarashi.client.network.LoaderFreezeClient;
import com.brinemex.serverwarashi.client.network.WeakChunkClearClient;
import com.brinemex.serverwarashi.client.screen.PerfDisplayText;
import com.brinemex.serverwarashi.client.state.ClientPerfReportState;
import com.brinemex.serverwarashi.client.state.ClientWeakChunkState;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;
import com.brinemex.serverwarashi.common.network.LoaderFreezeActionPayload;
import com.brinemex.serverwarashi.common.network.WeakChunkClearPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MapContextMenuService {
    /**
     * Loader rows beyond this count are folded into one summary row.
     */
    private static final int MAX_OPTIONS = 12;
    private static final Runnable NO_ACTION = () -> {
    };
    /**
     * Gives a fixed order by controller id text, then owner x, y and z, whatever order the report
     * lists its sources in.
     */
    private static final Comparator<LoaderTarget> TARGET_ORDER = Comparator
            .comparing((LoaderTarget target) -> target.controllerId().toString())
            .thenComparingInt(target -> target.ownerPos().getX())
            .thenComparingInt(target -> target.ownerPos().getY())
            .thenComparingInt(target -> target.ownerPos().getZ());
    private static final ClientActions LIVE_CLIENTS = new LiveClientActions();
    /**
     * Shared by every menu build; set by the first click on a clear item and reset after a
     * confirmed send or by clear().
     */
    private static PendingClear pendingClear;

    private MapContextMenuService() {
    }

    public static List<MapMenuItem> items(MapTarget target) {
        Objects.requireNonNull(target, "target");
        PerfReportData report = ClientPerfReportState.snapshot().report();
        WeakChunkSnapshot.ChunkEntry weakChunk = ClientWeakChunkState.chunk(target.dimension().toString(), target.chunkX(), target.chunkZ());
        // With no report the id is 0, which loaderTargets rejects, so no loader rows appear.
        long reportId = report == null ? 0L : report.reportId();
        return items(
                target,
                new MenuState(weakChunk, report, reportId),
                LIVE_CLIENTS
        );
    }

    public static void clear() {
        pendingClear = null;
    }

    static List<MapMenuItem> items(MapTarget target, MenuState state, ClientActions clients) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(clients, "clients");
        List<MapMenuItem> items = new ArrayList<>();
        MenuContext context = new MenuContext(target, state, clients);

        addWeakClearItem(items, context);
        addLoaderItems(items, context);
        // The weak clear item, when present, always comes before the loader rows.
        return List.copyOf(items);
    }

    private static void addWeakClearItem(List<MapMenuItem> items, MenuContext context) {
        WeakChunkSnapshot.ChunkEntry chunk = context.state().weakChunk();
        ClientActions clients = context.clients();
        // The clear item is offered only when clearing is allowed and the chunk holds at least 350
        // weak entities of at least one counted type.
        if (!clients.canClearWeakChunk()
                || chunk == null
                || chunk.entityCount() < 350
                || chunk.topTypes(1).isEmpty()) {
            return;
        }
        // The clear targets only the single top entity type, not every weak entity in the chunk.
        WeakEntityType type = chunk.topTypes(1).getFirst().getKey();
        PendingClear selection = new PendingClear(context.target(), type);
        // True when the armed selection equals this target and type: the first menu for a chunk
        // shows the plain label, and the next one for the same chunk and type shows the confirm
        // label.
        boolean confirming = selection.equals(pendingClear);
        String key = confirming
                ? "gui.serverwarashi.weak_clear_confirm"
                : "gui.serverwarashi.weak_clear";
        Component label = Component.translatable(key, PerfDisplayText.sampledEntityName(type));
        items.add(new MapMenuItem(
                label,
                true,
                () -> selectWeakClear(selection, confirming, clients)
        ));
    }

    private static void selectWeakClear(PendingClear selection, boolean confirming, ClientActions clients) {
        // A non-confirming click just arms (or replaces) the pending selection; nothing is sent.
        if (!confirming) {
            pendingClear = selection;
            return;
        }
        MapTarget target = selection.target();
        clients.clearWeakChunk(new WeakChunkClearPayload(
                target.dimension().toString(),
                target.chunkX(),
                target.chunkZ(),
                selection.type()
        ));
        // Disarming after the send makes the next menu for this chunk show the plain label again.
        pendingClear = null;
    }

    private static void addLoaderItems(List<MapMenuItem> items, MenuContext context) {
        ClientActions clients = context.clients();
        if (!clients.canControlLoader()) {
            return;
        }
        MenuState state = context.state();
        List<LoaderTarget> targets = loaderTargets(state.report(), state.reportId(), context.target());
        // With 15 targets, 12 rows are shown and the summary row reports 3 more.
        int visible = Math.min(targets.size(), MAX_OPTIONS);
        for (int index = 0; index < visible; index++) {
            items.add(loaderItem(targets.get(index), clients));
        }
        if (targets.size() > visible) {
            Component label = Component.translatable(
                    "gui.serverwarashi.loader_control_more",
                    targets.size() - visible
            );
            // The summary row is built with false and a no-op action, unlike the actionable loader
            // rows.
            items.add(new MapMenuItem(label, false, NO_ACTION));
        }
    }

    private static MapMenuItem loaderItem(LoaderTarget target, ClientActions clients) {
        String key = target.manuallyFrozen()
                ? "gui.serverwarashi.loader_unfreeze"
                : "gui.serverwarashi.loader_freeze";
        Component label = Component.translatable(
                key,
                PerfDisplayText.resource(target.loaderName())
        );
        // Each payload carries the report id the target was built from and asks for the opposite
        // of the loader's current frozen state.
        Runnable action = () -> clients.controlLoader(new LoaderFreezeActionPayload(
                target.reportId(),
                target.dimension(),
                target.controllerId(),
                target.ownerPos(),
                target.requestedFrozen()
        ));
        return new MapMenuItem(label, true, action);
    }

    static List<LoaderTarget> loaderTargets(PerfReportData report, long reportId, MapTarget target) {
        // Loader rows need a positive report id that also matches the id recorded in the menu
        // state.
        if (report == null || report.reportId() <= 0L || report.reportId() != reportId) {
            return List.of();
        }
        // Keyed by controller and owner position so repeated sources collapse to the first one
        // seen; the map's order is discarded by the sort below.
        Map<LoaderIdentity, LoaderTarget> unique = new LinkedHashMap<>();
        LoaderQuery query = new LoaderQuery(reportId, target);
        for (PerfReportData.LoaderSourceEntry source : report.loaderSources()) {
            addLoaderTarget(unique, source, query);
        }
        return unique.values().stream().sorted(TARGET_ORDER).toList();
    }

    private static void addLoaderTarget(
            Map<LoaderIdentity, LoaderTarget> targets,
            PerfReportData.LoaderSourceEntry source,
            LoaderQuery query
    ) {
        PerfReportData.LoaderControl control = source.control();
        // Sources with no control, with omitted regions, in another dimension, or whose owner lies
        // outside the clicked chunk are skipped.
        if (control == null
                || source.omittedRegions() > 0
                || !source.dimension().equals(query.target().dimension().toString())
                || !isOwnerChunk(control.ownerPos(), query.target())) {
            return;
        }
        LoaderIdentity identity = new LoaderIdentity(control.controllerId(), control.ownerPos());
        targets.putIfAbsent(identity, new LoaderTarget(
                query.reportId(),
                query.target().dimension(),
                new LoaderSource(
                        control.controllerId(),
                        control.ownerPos(),
                        new LoaderPresentation(source.loaderName(), control.manuallyFrozen())
                )
        ));
    }

    private static boolean isOwnerChunk(BlockPos ownerPos, MapTarget target) {
        // Shifting by 4 floors toward negative infinity: block x -1 is chunk -1, and x 17 is chunk
        // 1.
        return ownerPos.getX() >> 4 == target.chunkX()
                && ownerPos.getZ() >> 4 == target.chunkZ();
    }

    /**
     * Abstracts permission checks and sending so the package-private items overload can be driven
     * without the network clients.
     */
    interface ClientActions {
        boolean canClearWeakChunk();

        void clearWeakChunk(WeakChunkClearPayload payload);

        boolean canControlLoader();

        void controlLoader(LoaderFreezeActionPayload payload);
    }

    private record MenuContext(MapTarget target, MenuState state, ClientActions clients) {
    }

    /**
     * Holds the inputs one menu build reads: the weak chunk entry, the report and the report id to
     * check it against.
     */
    record MenuState(WeakChunkSnapshot.ChunkEntry weakChunk, PerfReportData report, long reportId) {
    }

    private record LoaderQuery(long reportId, MapTarget target) {
    }

    private record PendingClear(MapTarget target, WeakEntityType type) {
    }

    private record LoaderIdentity(ResourceLocation controllerId, BlockPos ownerPos) {
    }

    /**
     * Flattens the nested source and presentation records into the accessors used for sorting and
     * building rows.
     */
    record LoaderTarget(long reportId, ResourceLocation dimension, LoaderSource source) {
        LoaderTarget {
            dimension = Objects.requireNonNull(dimension, "dimension");
            source = Objects.requireNonNull(source, "source");
        }

        ResourceLocation controllerId() {
            return source.controllerId();
        }

        BlockPos ownerPos() {
            return source.ownerPos();
        }

        String loaderName() {
            return source.presentation().loaderName();
        }

        boolean manuallyFrozen() {
            return source.presentation().manuallyFrozen();
        }

        /**
         * Clicking a loader row always requests the inverse of its current manual freeze.
         */
        boolean requestedFrozen() {
            return !manuallyFrozen();
        }
    }

    private record LoaderSource(
            ResourceLocation controllerId,
            BlockPos ownerPos,
            LoaderPresentation presentation
    ) {
        private LoaderSource {
            controllerId = Objects.requireNonNull(controllerId, "controllerId");
            // immutable() is used so a mutable BlockPos passed in cannot later change the stored
            // identity or sort key.
            ownerPos = Objects.requireNonNull(ownerPos, "ownerPos").immutable();
            presentation = Objects.requireNonNull(presentation, "presentation");
        }
    }

    private record LoaderPresentation(String loaderName, boolean manuallyFrozen) {
        private LoaderPresentation {
            loaderName = Objects.requireNonNull(loaderName, "loaderName");
        }
    }

    /**
     * Forwards each check and send to the live network clients.
     */
    private static final class LiveClientActions implements ClientActions {
        @Override
        public boolean canClearWeakChunk() {
            return WeakChunkClearClient.canSend();
        }

        @Override
        public void clearWeakChunk(WeakChunkClearPayload payload) {
            WeakChunkClearClient.send(payload);
        }

        @Override
        public boolean canControlLoader() {
            return LoaderFreezeClient.canSend();
        }

        @Override
        public void controlLoader(LoaderFreezeActionPayload payload) {
            LoaderFreezeClient.send(payload);
        }
    }
}
