/*
 * Each server tick, this class finishes chunk clear jobs, keeps one scan state per loaded level,
 * works out which players are eligible map viewers, and pushes weak-chunk entries to them in small
 * batches. A per-level ScanState bundles a resumable scan cursor, a SweepCache of the in-progress
 * and last finished sweep, a ScanThrottle, and a viewer list rebuilt every tick. Two static
 * collections remember each viewer's last level and which players are owed a full snapshot. tick
 * runs clears, level refresh, viewer refresh, initial snapshots, corrections and then scans in
 * that order, so every publishing step sees this tick's viewers.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.config.FeatureConfig;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkClearJobs;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkCollector;
import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class WeakChunkDelivery {
    /**
     * Idle cooldown of 200 ticks, which is ten seconds at Minecraft's 20 ticks per second, applied
     * between sweeps of a level that nobody is watching.
     */
    static final int IDLE_SWEEP_COOLDOWN_TICKS = 20 * 10;
    /**
     * Insertion-ordered, so levels are visited in the order they were first seen in
     * server.getAllLevels.
     */
    private static final Map<ServerLevel, ScanState> SCANNERS = new LinkedHashMap<>();
    /**
     * Last level each viewer was seen in; a different or missing value triggers a fresh initial
     * snapshot.
     */
    private static final Map<UUID, ServerLevel> VIEWER_LEVELS = new HashMap<>();
    /**
     * Players owed an initial snapshot; each flag is consumed by publishInitialSnapshots once the
     * player is an active viewer.
     */
    private static final Set<UUID> INITIAL_SYNC_PENDING = new HashSet<>();

    private WeakChunkDelivery() {
    }

    /**
     * Subscription here only arms or clears the sync flags; who counts as a viewer is decided each
     * tick from PerfReportDelivery.mapViewers.
     */
    public static void setMapSubscribed(UUID playerId, boolean subscribed) {
        if (subscribed) {
            INITIAL_SYNC_PENDING.add(playerId);
        } else {
            INITIAL_SYNC_PENDING.remove(playerId);
            VIEWER_LEVELS.remove(playerId);
        }
    }

    /**
     * Clear results are taken first but published only after viewers are rebuilt, so corrections
     * reach this tick's viewers. The config switch gates scanning only, so initial snapshots and
     * corrections still go out when scanning is off.
     */
    public static void tick(MinecraftServer server) {
        List<WeakChunkClearJobs.CompletedChunk> completedClears = WeakChunkClearJobs.tick(server);
        updateLevels(server);
        updateViewers(server);
        publishInitialSnapshots();
        publishCorrections(server, completedClears);
        if (FeatureConfig.weakChunkScanEnabled()) {
            SCANNERS.forEach(WeakChunkDelivery::scanAndPublish);
        }
    }

    /**
     * After this, the next tick rebuilds every level with a fresh cursor, empty caches and a full
     * idle cooldown.
     */
    public static void clearRuntimeState() {
        SCANNERS.clear();
        VIEWER_LEVELS.clear();
        INITIAL_SYNC_PENDING.clear();
    }

    private static void updateLevels(MinecraftServer server) {
        Set<ServerLevel> loadedLevels = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            loadedLevels.add(level);
            // Existing levels keep their state; only newly loaded ones get a fresh ScanState.
            SCANNERS.computeIfAbsent(level, ignored -> new ScanState());
        }
        // Dropping viewer records that point at unloaded levels makes those players count as new
        // when next seen, which re-arms their initial sync.
        SCANNERS.keySet().removeIf(level -> !loadedLevels.contains(level));
        VIEWER_LEVELS.entrySet().removeIf(entry -> !loadedLevels.contains(entry.getValue()));
    }

    private static void updateViewers(MinecraftServer server) {
        // Viewer lists are rebuilt from scratch each tick rather than patched.
        SCANNERS.values().forEach(state -> state.viewers.clear());
        Set<UUID> activeViewers = new HashSet<>();
        for (UUID playerId : PerfReportDelivery.mapViewers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Skips offline players (null), players below permission level 2, and players the
            // network layer cannot send weak chunks to.
            if (!isEligible(player)) {
                continue;
            }
            ScanState state = SCANNERS.get(player.serverLevel());
            if (state == null) {
                continue;
            }
            activeViewers.add(playerId);
            state.viewers.add(player);
            // put returns null for a first-time viewer or one whose level record was dropped, so
            // both cases, along with a level change, mark a pending initial sync.
            ServerLevel previousLevel = VIEWER_LEVELS.put(playerId, player.serverLevel());
            if (previousLevel != player.serverLevel()) {
                INITIAL_SYNC_PENDING.add(playerId);
            }
        }
        // A pending flag set by setMapSubscribed is discarded here if the player is not an active
        // viewer in the same tick.
        VIEWER_LEVELS.keySet().removeIf(playerId -> !activeViewers.contains(playerId));
        INITIAL_SYNC_PENDING.removeIf(playerId -> !activeViewers.contains(playerId));
    }

    private static boolean isEligible(ServerPlayer player) {
        return player != null
            && player.hasPermissions(2)
            && WarashiNetwork.canSendWeakChunks(player);
    }

    private static void publishInitialSnapshots() {
        for (Map.Entry<ServerLevel, ScanState> entry : SCANNERS.entrySet()) {
            ScanState state = entry.getValue();
            for (ServerPlayer player : state.viewers) {
                // remove returns true only when a flag was present, so each flag yields at most
                // one initial snapshot.
                if (!INITIAL_SYNC_PENDING.remove(player.getUUID())) {
                    continue;
                }
                sendInitialSnapshot(player, entry.getKey(), state);
            }
        }
    }

    /**
     * Sends the last finished sweep, if any (the id starts at -1), as a completed sweep, then the
     * in-progress entries under the cursor's current sweep id. The second send happens even when
     * empty, in which case sendEntries sends a single empty batch.
     */
    private static void sendInitialSnapshot(
        ServerPlayer player,
        ServerLevel level,
        ScanState state
    ) {
        String dimension = dimension(level);
        if (state.cache.completedSweepId() >= 0) {
            sendEntries(
                List.of(player),
                dimension,
                state.cache.completedGeneratedAt(),
                state.cache.completedSweepId(),
                true,
                state.cache.completedEntries()
            );
        }
        sendEntries(
            List.of(player),
            dimension,
            System.currentTimeMillis(),
            state.cursor.sweepId(),
            false,
            state.cache.currentEntries()
        );
    }

    private static void scanAndPublish(ServerLevel level, ScanState state) {
        // A level with viewers scans every tick; an idle level waits out the throttle's cooldown.
        if (!state.throttle.shouldScan(!state.viewers.isEmpty())) {
            return;
        }
        WeakChunkCollector.ScanResult result =
            WeakChunkCollector.scan(level, state.cursor, 64);
        // An empty result discards the partial sweep before merging, so stale entries do not
        // survive.
        if (result.emptyStorage()) {
            state.cache.clearCurrent();
        }
        state.cache.mergeCurrent(result.warnings());
        // Completion is announced even with no warnings, via an empty batch flagged as the last
        // one.
        if (!result.warnings().isEmpty() || result.sweepComplete()) {
            sendEntries(
                state.viewers,
                dimension(level),
                System.currentTimeMillis(),
                result.sweepId(),
                result.sweepComplete(),
                result.warnings()
            );
        }
        // Completion snapshots current into completed and, when idle, re-arms the cooldown.
        if (result.sweepComplete()) {
            state.cache.complete(result.sweepId(), System.currentTimeMillis());
            state.throttle.onSweepComplete(state.viewers.isEmpty());
        } else if (result.emptyStorage()) {
            state.throttle.onEmptyStorage(state.viewers.isEmpty());
        }
    }

    private static void publishCorrections(
        MinecraftServer server,
        List<WeakChunkClearJobs.CompletedChunk> completedClears
    ) {
        for (WeakChunkClearJobs.CompletedChunk clear : completedClears) {
            ServerLevel level = server.getLevel(clear.dimension());
            // Clears for a dimension with no loaded level or no scanner are dropped without
            // publishing.
            ScanState state = level == null ? null : SCANNERS.get(level);
            if (state == null) {
                continue;
            }
            WeakChunkSnapshot.ChunkEntry entry =
                WeakChunkCollector.inspect(level, clear.chunkPos());
            state.cache.correct(clear.chunkPos(), entry);
            sendCorrection(level, state.viewers, clear.chunkPos(), entry);
        }
    }

    private static void sendCorrection(
        ServerLevel level,
        List<ServerPlayer> viewers,
        long chunkPosLong,
        WeakChunkSnapshot.ChunkEntry entry
    ) {
        ChunkPos chunkPos = new ChunkPos(chunkPosLong);
        WeakChunkCorrectionPayload payload = new WeakChunkCorrectionPayload(
            dimension(level),
            chunkPos.x,
            chunkPos.z,
            System.currentTimeMillis(),
            entry
        );
        for (ServerPlayer player : viewers) {
            // Each send rechecks dimension, subscription, permission and correction support for
            // that player.
            if (canSend(level, player) && WarashiNetwork.canSendWeakChunkCorrection(player)) {
                WarashiNetwork.sendWeakChunkCorrection(player, payload);
            }
        }
    }

    /**
     * Copies the entries and sends them in batches of 8, which matches the payload's read limit of
     * 8 chunks. For example, 19 entries go out as 8, 8 and 3, and only the third carries
     * lastSweepBatch. An empty input still sends one empty batch, so the completion flag reaches
     * the client.
     */
    private static void sendEntries(
        List<ServerPlayer> viewers,
        String dimension,
        long generatedAtEpochMillis,
        long sweepId,
        boolean lastSweepBatch,
        Iterable<WeakChunkSnapshot.ChunkEntry> entries
    ) {
        List<WeakChunkSnapshot.ChunkEntry> list = new ArrayList<>();
        entries.forEach(list::add);
        if (list.isEmpty()) {
            sendBatch(viewers, dimension, generatedAtEpochMillis, sweepId, lastSweepBatch, List.of());
            return;
        }
        for (int index = 0; index < list.size();
             index += 8) {
            int end = Math.min(index + 8, list.size());
            sendBatch(
                viewers,
                dimension,
                generatedAtEpochMillis,
                sweepId,
                lastSweepBatch && end == list.size(),
                list.subList(index, end)
            );
        }
    }

    private static void sendBatch(
        List<ServerPlayer> viewers,
        String dimension,
        long generatedAtEpochMillis,
        long sweepId,
        boolean lastSweepBatch,
        List<WeakChunkSnapshot.ChunkEntry> entries
    ) {
        // One snapshot object is built per batch and shared by every recipient.
        WeakChunkSnapshot snapshot = new WeakChunkSnapshot(dimension, generatedAtEpochMillis, entries);
        for (ServerPlayer player : viewers) {
            // Matching on the dimension name stops a player who has just changed level from
            // receiving entries for the old one.
            if (canSend(dimension, player)) {
                WarashiNetwork.sendWeakChunks(player, snapshot, sweepId, lastSweepBatch);
            }
        }
    }

    private static boolean canSend(ServerLevel level, ServerPlayer player) {
        return canSend(dimension(level), player);
    }

    private static boolean canSend(String dimension, ServerPlayer player) {
        return shouldSend(
                   dimension,
                   dimension(player.serverLevel()),
                   PerfReportDelivery.isMapViewer(player.getUUID()),
                   player.hasPermissions(2)
               )
            && WarashiNetwork.canSendWeakChunks(player);
    }

    /**
     * All three conditions must hold: same dimension, subscribed as a map viewer, and operator
     * permission.
     */
    static boolean shouldSend(
        String snapshotDimension,
        String currentDimension,
        boolean mapSubscribed,
        boolean hasOperatorPermission
    ) {
        return snapshotDimension.equals(currentDimension)
            && mapSubscribed && hasOperatorPermission;
    }

    private static void applyCorrection(
        Map<Long, WeakChunkSnapshot.ChunkEntry> entries,
        long chunkPos,
        WeakChunkSnapshot.ChunkEntry entry
    ) {
        // A null entry means the chunk no longer has a warning, so it is removed rather than
        // stored.
        if (entry == null) {
            entries.remove(chunkPos);
            return;
        }
        entries.put(chunkPos, entry);
    }

    private static void merge(
        Map<Long, WeakChunkSnapshot.ChunkEntry> entries,
        List<WeakChunkSnapshot.ChunkEntry> batch
    ) {
        for (WeakChunkSnapshot.ChunkEntry entry : batch) {
            // Keyed by packed chunk position, so a later entry for the same chunk replaces the
            // earlier one and keeps its original insertion position.
            entries.put(ChunkPos.asLong(entry.chunkX(), entry.chunkZ()), entry);
        }
    }

    private static String dimension(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * One instance per loaded level, created in updateLevels and discarded when that level
     * unloads.
     */
    private static final class ScanState {
        private final WeakChunkCollector.ScanCursor cursor = new WeakChunkCollector.ScanCursor();
        private final SweepCache cache = new SweepCache();
        private final ScanThrottle throttle = new ScanThrottle();
        private final List<ServerPlayer> viewers = new ArrayList<>();
    }

    static final class ScanThrottle {
        /**
         * Starts at a full cooldown, so an unwatched level waits 200 calls before its first scan.
         */
        private int cooldownTicks = IDLE_SWEEP_COOLDOWN_TICKS;

        /**
         * With viewers, the cooldown is zeroed, so after they leave, scanning continues until a
         * sweep completes or storage is empty. Without viewers, each call counts down: from 200 it
         * returns false 200 times, then true on every call until a reset.
         */
        boolean shouldScan(boolean hasViewers) {
            if (hasViewers) {
                cooldownTicks = 0;
                return true;
            }
            if (cooldownTicks == 0) {
                return true;
            }
            cooldownTicks--;
            return false;
        }

        /**
         * With viewers present, the cooldown stays zero, so the next sweep starts right away.
         */
        void onSweepComplete(boolean idle) {
            if (idle) {
                cooldownTicks = IDLE_SWEEP_COOLDOWN_TICKS;
            }
        }

        void onEmptyStorage(boolean idle) {
            if (idle) {
                cooldownTicks = IDLE_SWEEP_COOLDOWN_TICKS;
            }
        }

        int cooldownTicks() {
            return cooldownTicks;
        }
    }

    /**
     * current accumulates the sweep in progress; completed holds the last finished sweep, and
     * completedSweepId stays -1 until one finishes.
     */
    static final class SweepCache {
        private final Map<Long, WeakChunkSnapshot.ChunkEntry> current = new LinkedHashMap<>();
        private Map<Long, WeakChunkSnapshot.ChunkEntry> completed = new LinkedHashMap<>();
        private long completedSweepId = -1;
        private long completedGeneratedAt;

        void mergeCurrent(List<WeakChunkSnapshot.ChunkEntry> entries) {
            merge(current, entries);
        }

        void clearCurrent() {
            current.clear();
        }

        void complete(long sweepId, long generatedAtEpochMillis) {
            // Copying into a new map keeps completed intact when current is cleared on the next
            // line.
            completed = new LinkedHashMap<>(current);
            completedSweepId = sweepId;
            completedGeneratedAt = generatedAtEpochMillis;
            current.clear();
        }

        void correct(long chunkPos, WeakChunkSnapshot.ChunkEntry entry) {
            // Both maps are corrected so that both parts of a later initial snapshot reflect the
            // clear.
            applyCorrection(completed, chunkPos, entry);
            applyCorrection(current, chunkPos, entry);
        }

        List<WeakChunkSnapshot.ChunkEntry> currentEntries() {
            // Returns an unmodifiable copy, so callers cannot change the cache through it.
            return List.copyOf(current.values());
        }

        List<WeakChunkSnapshot.ChunkEntry> completedEntries() {
            return List.copyOf(completed.values());
        }

        long completedSweepId() {
            return completedSweepId;
        }

        long completedGeneratedAt() {
            return completedGeneratedAt;
        }
    }
}
