/*
 * Decides how a performance report reaches a player or the console, and keeps the static viewer
 * registry that later pushes go to. One-off requests go as a payload to players whose client
 * accepts the report channel, and as rendered chat text to everyone else. open and the map and
 * world subscriptions register live viewers. tick, given the current snapshot, pushes only when
 * profiling is on, someone is watching and the tick count is positive and differs from the last
 * one pushed. A push rechecks each viewer's channel and permission, sends map-only viewers the
 * full report, and hands each live viewer to the dispatcher.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportTextRenderer;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Routes the same performance snapshot to chat, a screen viewer, or a live map viewer. */
public final class PerfReportDelivery {
    /**
     * Shared by every static method; the dispatcher is built on these same subscriptions.
     */
    private static final PerfViewerSubscriptions VIEWERS = new PerfViewerSubscriptions();
    private static final PerfViewerUpdateDispatcher<ServerPlayer> DISPATCHER =
            new PerfViewerUpdateDispatcher<>(VIEWERS, new PlayerSender());
    /**
     * Tick count of the last snapshot pushed by tick; -1 means none, so the next snapshot with a
     * positive tick count is pushed.
     */
    private static long lastPushedTickCount = -1L;

    private PerfReportDelivery() {
    }

    public static void toCommandSource(CommandSourceStack source, @Nullable PerfReportData report) {
        // A player whose client accepts the channel gets the payload; any other source gets
        // rendered text.
        if (source.getEntity() instanceof ServerPlayer player
                && WarashiNetwork.canSendPerfReport(player)) {
            // profiling is sent as false for these one-off replies.
            sendToPlayer(player, report, false);
        } else {
            source.sendSuccess(() -> PerfReportTextRenderer.render(report), false);
        }
    }

    public static void toPlayerOrConsole(
            MinecraftServer server,
            @Nullable UUID playerId,
            @Nullable PerfReportData report) {
        // A null id or a player who has left falls back to the server console; an online player
        // without the channel gets the text as a system message.
        var player = playerId == null ? null : server.getPlayerList().getPlayer(playerId);
        if (player != null && WarashiNetwork.canSendPerfReport(player)) {
            sendToPlayer(player, report, false);
        } else {
            Component component = PerfReportTextRenderer.render(report);
            if (player == null) server.sendSystemMessage(component);
            else player.sendSystemMessage(component);
        }
    }

    public static boolean open(
            ServerPlayer player,
            @Nullable PerfReportData report,
            boolean profiling) {
        // Returns false only when the client cannot take the channel; otherwise the player becomes
        // a screen viewer, whether the report is sent now or deferred.
        if (!WarashiNetwork.canSendPerfReport(player)) return false;
        // Example: with profiling just started, tickCount 0 and the server not paused, deferred is
        // true and the viewer is recorded as pending an open instead of receiving an empty report;
        // with tickCount 3 the report goes out now as OPEN.
        boolean deferred = shouldDeferInitialReport(
                report, profiling, player.getServer() != null && player.getServer().isPaused());
        VIEWERS.openScreen(player.getUUID(), deferred);
        if (deferred) return true;
        WarashiNetwork.sendPerfReport(player, report, PerfReportPayload.Mode.OPEN, profiling);
        return true;
    }

    /** The player closed the screen: live reports stop going to it as a screen viewer. */
    public static void closeScreen(ServerPlayer player) {
        VIEWERS.closeScreen(player.getUUID());
    }

    public static void setMapSubscribed(
            ServerPlayer player,
            boolean subscribed,
            @Nullable PerfReportData report,
            boolean profiling) {
        var playerId = player.getUUID();
        // Unsubscribing needs no checks, so a player can always leave the map feed.
        if (!subscribed) {
            VIEWERS.setMap(playerId, false);
            return;
        }
        // A refused subscription is ignored silently: nothing is recorded and nothing is sent.
        if (!canSubscribeMap(
                WarashiNetwork.canSendPerfReport(player), player.hasPermissions(2))) return;
        VIEWERS.setMap(playerId, true);
        boolean paused = player.getServer() != null && player.getServer().isPaused();
        // An immediate report goes out as UPDATE; a deferred one waits for the push tick makes
        // once the tick count is positive.
        if (!shouldDeferInitialReport(report, profiling, paused)) {
            WarashiNetwork.sendPerfReport(player, report, PerfReportPayload.Mode.UPDATE, profiling);
        }
    }

    /**
     * A world viewer gets the world hotspots and the world projection of the report with every
     * push; like the map, it needs the channel and permission level 2.
     */
    public static void setWorldSubscribed(ServerPlayer player, boolean subscribed) {
        // Subscribing while lacking the channel or the permission records false, which also
        // removes any earlier world subscription.
        VIEWERS.setWorld(player.getUUID(), subscribed
                && canSubscribeMap(WarashiNetwork.canSendPerfReport(player), player.hasPermissions(2)));
    }

    public static void tick(
            MinecraftServer server,
            @Nullable PerfReportData report,
            boolean profiling) {
        // Queued loader freeze messages are published on every call, before and regardless of the
        // checks below.
        LoaderFreezeDelivery.publishQueued(server);
        // Resetting when nobody watches, there is no report or profiling has stopped means the
        // first snapshot afterwards is pushed even if its tick count equals the last one pushed.
        if (VIEWERS.isEmpty() || report == null || !profiling) {
            resetPushClock();
        } else if (!hasNewSnapshot(report, lastPushedTickCount)) {
            return;
        } else {
            lastPushedTickCount = report.tickCount();
            pushToViewers(server, report, true);
        }
    }

    /** Immediately pushes the report to all current viewers. */
    public static void publishNow(
            MinecraftServer server,
            @Nullable PerfReportData report,
            boolean profiling) {
        // Clearing the clock here means the next tick also pushes the current snapshot when its
        // tick count is positive, even though this call already sent it.
        resetPushClock();
        pushToViewers(server, report, profiling);
    }

    /**
     * Tick count 0 never counts as new, which matches shouldDeferInitialReport, so a deferred
     * viewer waits for a positive tick count.
     */
    static boolean hasNewSnapshot(@Nullable PerfReportData report, long previousTickCount) {
        return report != null
                && report.tickCount() > 0L
                && report.tickCount() != previousTickCount;
    }

    private static void pushToViewers(
            MinecraftServer server,
            @Nullable PerfReportData report,
            boolean profiling) {
        if (report == null) return;
        // Built once per push, so all recipients share one report and one reading of the current
        // hotspots.
        var update = new PerfViewerUpdateDispatcher.Update(report, TicketPerfRuntime.currentHotspots(), profiling);
        for (UUID playerId : VIEWERS.recipients()) {
            var player = server.getPlayerList().getPlayer(playerId);
            // Offline players and those without the channel are skipped but stay subscribed until
            // onLogout or clearRuntimeState removes them.
            if (player != null && WarashiNetwork.canSendPerfReport(player)) {
                // Map and world viewers who lost permission level 2 are dropped here. If they are
                // not also screen viewers, the continue below skips them.
                if (VIEWERS.isMapViewer(playerId) && !player.hasPermissions(2)) {
                    VIEWERS.setMap(playerId, false);
                }
                if (VIEWERS.isWorldViewer(playerId) && !player.hasPermissions(2)) {
                    VIEWERS.setWorld(playerId, false);
                }
                if (!VIEWERS.isLiveViewer(playerId)) continue;
                // The map overlay reads the full report, so a map viewer gets it without the
                // screen too. nextMode consumes a pending deferred open, so that player receives
                // OPEN exactly once.
                if (!VIEWERS.isScreenViewer(playerId) && VIEWERS.isMapViewer(playerId)) {
                    WarashiNetwork.sendPerfReport(player, report, VIEWERS.nextMode(playerId), profiling);
                }
                DISPATCHER.dispatch(playerId, player, update);
            }
        }
    }

    public static void onLogout(ServerPlayer player) {
        // Dropping the player from both registries keeps later pushes and hotspot deltas from
        // targeting that UUID.
        VIEWERS.remove(player.getUUID());
        PerfWorldHotspotDelivery.remove(player.getUUID());
    }

    /**
     * Clears every subscription and the push clock, so no viewer or last tick count carries over.
     */
    public static void clearRuntimeState() {
        VIEWERS.clear();
        PerfWorldHotspotDelivery.clear();
        resetPushClock();
    }

    static Iterable<UUID> mapViewers() {
        return VIEWERS.mapViewers();
    }

    static boolean isMapViewer(UUID playerId) {
        return VIEWERS.isMapViewer(playerId);
    }

    static boolean hasMapRecipients() {
        return VIEWERS.hasMapRecipients();
    }

    private static void resetPushClock() {
        lastPushedTickCount = -1L;
    }

    private static void sendToPlayer(
            ServerPlayer player,
            @Nullable PerfReportData report,
            boolean profiling) {
        // Live viewers receive UPDATE as the payload mode; anyone else receives DISPLAY.
        var mode = VIEWERS.isLiveViewer(player.getUUID())
                ? PerfReportPayload.Mode.UPDATE
                : PerfReportPayload.Mode.DISPLAY;
        WarashiNetwork.sendPerfReport(player, report, mode, profiling);
    }

    /**
     * Both the channel and permission level 2 are required; map and world subscriptions share this
     * check.
     */
    static boolean canSubscribeMap(boolean supportsChannel, boolean hasPermission) {
        return supportsChannel && hasPermission;
    }

    static boolean shouldDeferInitialReport(
            @Nullable PerfReportData report,
            boolean profiling,
            boolean serverPaused) {
        // A null report is never deferred, so it is sent at once.
        return profiling && !serverPaused && report != null && report.tickCount() == 0L;
    }

    /**
     * Screen viewers get the report, map and world viewers its spatial projection, screen and world
     * viewers the world hotspots near them (a full snapshot first, then revision deltas).
     */
    private static final class PlayerSender implements PerfViewerUpdateDispatcher.Sender<ServerPlayer> {
        @Override
        public void report(ServerPlayer player, PerfReportData report, PerfReportPayload.Mode mode, boolean profiling) {
            WarashiNetwork.sendPerfReport(player, report, mode, profiling);
        }

        @Override
        public void spatial(ServerPlayer player, PerfReportData report, PerfViewerUpdateDispatcher.SpatialTarget target,
                            boolean profiling) {
            // MAP selects the map projection; any other target gets the world projection.
            WarashiNetwork.sendPerfSpatialSnapshot(player, target == PerfViewerUpdateDispatcher.SpatialTarget.MAP
                    ? PerfSpatialSnapshotPayload.forMap(report, profiling)
                    : PerfSpatialSnapshotPayload.forWorld(report, profiling));
        }

        @Override
        public void hotspots(ServerPlayer player, PerfWorldHotspotIndex hotspots) {
            PerfWorldHotspotDelivery.send(player, hotspots, false, true);
        }
    }

    /** A player is a screen viewer, a map viewer, or both, each tracked separately. */
    static final class ViewerSubscriptions {
        private final Set<UUID> screen = new HashSet<>();
        private final Set<UUID> map = new HashSet<>();
        /**
         * Holds only players who opened the screen before a snapshot with a positive tick count
         * existed.
         */
        private final Set<UUID> pendingScreenOpen = new HashSet<>();

        void openScreen(UUID playerId) {
            openScreen(playerId, false);
        }

        /**
         * A non-deferred open clears any earlier pending flag, so reopening with data does not
         * later send a second OPEN.
         */
        void openScreen(UUID playerId, boolean deferred) {
            screen.add(playerId);
            if (deferred) pendingScreenOpen.add(playerId);
            else pendingScreenOpen.remove(playerId);
        }

        void setMap(UUID playerId, boolean subscribed) {
            if (subscribed) map.add(playerId);
            else map.remove(playerId);
        }

        boolean isScreenViewer(UUID playerId) {
            return screen.contains(playerId);
        }

        boolean isMapViewer(UUID playerId) {
            return map.contains(playerId);
        }

        boolean isLiveViewer(UUID playerId) {
            return isScreenViewer(playerId) || isMapViewer(playerId);
        }

        PerfReportPayload.Mode nextMode(UUID playerId) {
            // Consume the flag so only the first push after a deferred open uses OPEN.
            return pendingScreenOpen.remove(playerId)
                    ? PerfReportPayload.Mode.OPEN
                    : PerfReportPayload.Mode.UPDATE;
        }

        Set<UUID> recipients() {
            // Returns a new union set, so callers may change subscriptions while iterating, and a
            // player in both sets appears once.
            var result = new HashSet<UUID>(screen);
            result.addAll(map);
            return result;
        }

        Iterable<UUID> mapViewers() {
            return map;
        }

        boolean hasMapRecipients() {
            return !map.isEmpty();
        }

        boolean isEmpty() {
            return screen.isEmpty() && map.isEmpty();
        }

        /**
         * Clears all three sets, so a returning player starts with no subscription and no pending
         * open.
         */
        void remove(UUID playerId) {
            screen.remove(playerId);
            map.remove(playerId);
            pendingScreenOpen.remove(playerId);
        }

        void clear() {
            screen.clear();
            map.clear();
            pendingScreenOpen.clear();
        }
    }
}
