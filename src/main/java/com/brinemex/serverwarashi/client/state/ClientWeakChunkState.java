/*
 * Keeps the client's copy of weak-load chunk entries for one dimension at a time, keyed by packed
 * chunk position. update merges sweep payloads and, once a sweep completes, drops the chunks that
 * sweep did not report; correct patches or removes a single chunk. Changes only set renderDirty,
 * and tick turns that flag into one revision bump, so many payloads between two ticks cost a
 * single revision. snapshot builds an immutable copy lazily and reuses it until an update,
 * correction, tick or clear discards it.
 */
package com.brinemex.serverwarashi.client.state;

import com.brinemex.serverwarashi.common.modules.weakload.WeakChunkSnapshot;
import com.brinemex.serverwarashi.common.network.WeakChunkCorrectionPayload;
import com.brinemex.serverwarashi.common.network.WeakChunkPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.world.level.ChunkPos;

/**
 * Client-side copy of the weak-load chunk entries sent by the server.
 */
public final class ClientWeakChunkState {
    /**
     * Keyed by ChunkPos.asLong, so snapshot lists chunks in ascending packed-key order.
     */
    private static final TreeMap<Long, WeakChunkSnapshot.ChunkEntry> ENTRIES = new TreeMap<>();
    /**
     * Keys reported in the active sweep or by corrections; when a sweep completes, only entries
     * whose key is in this set survive.
     */
    private static final Set<Long> SWEEP_SEEN = new TreeSet<>();

    private static String dimension;
    private static long generatedAt;
    /**
     * -1 until a sweep is seen; a payload whose sweep id is lower than this is treated as stale.
     */
    private static long activeSweep = -1;
    private static long revision;
    private static Snapshot cachedSnapshot;
    private static boolean renderDirty;

    private ClientWeakChunkState() {
    }

    public static void update(WeakChunkPayload payload) {
        WeakChunkSnapshot snapshot = payload.snapshot();
        boolean changed = false;
        boolean snapshotChanged = false;
        // A different dimension, including the first payload when dimension is still null, wipes
        // all state. changed is true only if entries were actually lost, but the cached snapshot
        // is always discarded so its dimension is refreshed.
        if (!snapshot.dimension().equals(dimension)) {
            changed = !ENTRIES.isEmpty();
            snapshotChanged = true;
            ENTRIES.clear();
            SWEEP_SEEN.clear();
            dimension = snapshot.dimension();
            generatedAt = 0;
            activeSweep = -1;
        }
        // Runs after the dimension check, so the first payload in a new dimension is compared
        // against -1.
        if (payload.sweepId() < activeSweep) {
            return;
        }
        // A newer sweep id starts a fresh seen set; further payloads with the same id add to it.
        if (payload.sweepId() != activeSweep) {
            activeSweep = payload.sweepId();
            SWEEP_SEEN.clear();
        }
        for (WeakChunkSnapshot.ChunkEntry chunk : snapshot.chunks()) {
            long key = ChunkPos.asLong(chunk.chunkX(), chunk.chunkZ());
            WeakChunkSnapshot.ChunkEntry previous = ENTRIES.put(key, chunk);
            changed |= !chunk.equals(previous);
            SWEEP_SEEN.add(key);
        }
        // Taking the max keeps the timestamp from moving backwards when payloads arrive out of
        // order.
        generatedAt = Math.max(generatedAt, snapshot.generatedAtEpochMillis());
        // A finished sweep drops every chunk the sweep did not report.
        if (payload.sweepComplete()) {
            changed |= ENTRIES.keySet().removeIf(key -> !SWEEP_SEEN.contains(key));
        }
        snapshotChanged |= changed;
        if (snapshotChanged) {
            // The cache is dropped right away, but the revision waits for tick.
            cachedSnapshot = null;
        }
        if (changed) {
            renderDirty = true;
        }
    }

    public static void tick() {
        if (renderDirty) {
            renderDirty = false;
            revision++;
            cachedSnapshot = null;
        }
    }

    public static void correct(WeakChunkCorrectionPayload payload) {
        // Corrections aimed at a dimension other than the held one are ignored.
        if (!Objects.equals(dimension, payload.dimension())) {
            return;
        }
        long key = ChunkPos.asLong(payload.chunkX(), payload.chunkZ());
        boolean changed;
        if (payload.entry().isPresent()) {
            WeakChunkSnapshot.ChunkEntry entry = payload.entry().orElseThrow();
            WeakChunkSnapshot.ChunkEntry previous = ENTRIES.put(key, entry);
            // Marking the key as seen keeps a corrected chunk from being pruned when the current
            // sweep completes.
            SWEEP_SEEN.add(key);
            changed = !entry.equals(previous);
        } else {
            WeakChunkSnapshot.ChunkEntry previous = ENTRIES.remove(key);
            SWEEP_SEEN.remove(key);
            changed = previous != null;
        }
        generatedAt = Math.max(generatedAt, payload.generatedAtEpochMillis());
        if (changed) {
            renderDirty = true;
            cachedSnapshot = null;
        }
    }

    public static Snapshot snapshot() {
        if (cachedSnapshot != null) {
            return cachedSnapshot;
        }
        // Copies the values so the snapshot does not follow later changes to ENTRIES.
        ArrayList<WeakChunkSnapshot.ChunkEntry> chunks = new ArrayList<>(ENTRIES.size());
        chunks.addAll(ENTRIES.values());
        cachedSnapshot = new Snapshot(dimension, generatedAt, chunks, revision);
        return cachedSnapshot;
    }

    /**
     * Returns null when the dimension differs or the chunk has no entry.
     */
    public static WeakChunkSnapshot.ChunkEntry chunk(String requestedDimension, int chunkX, int chunkZ) {
        if (!Objects.equals(dimension, requestedDimension)) {
            return null;
        }
        return ENTRIES.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public static void clear() {
        ENTRIES.clear();
        SWEEP_SEEN.clear();
        dimension = null;
        generatedAt = 0;
        activeSweep = -1;
        renderDirty = false;
        // Raises the revision right away instead of through tick, because renderDirty was just
        // reset.
        revision++;
        cachedSnapshot = null;
    }

    public static void clearIfDimensionMismatch(String currentDimension) {
        if (dimension != null && !dimension.equals(currentDimension)) {
            clear();
        }
    }

    public record Snapshot(
            String dimension,
            long generatedAtEpochMillis,
            List<WeakChunkSnapshot.ChunkEntry> chunks,
            long revision) {
        public Snapshot {
            // List.copyOf makes the chunk list unmodifiable and rejects null elements.
            chunks = List.copyOf(chunks);
        }
    }
}
