/*
 * Holds recent block placements per dimension and position, with block id, player and creation
 * tick, until take claims one or it expires. Expiry is checked only during put and take, against
 * the tick the caller passes. The map keeps insertion order: put moves a key to the end, then
 * evicts the oldest entries, first over the per-dimension limit and then over the global limit,
 * counting each eviction in overflowCount. Every non-private method is synchronized on the
 * instance.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

final class PendingPlacementStore {
    private final int perDimensionLimit;
    private final int globalLimit;
    private final int ttlTicks;
    private final LinkedHashMap<Key, Candidate> candidates = new LinkedHashMap<>();

    private long overflowCount;

    /**
     * All limits must be at least 1 and the global limit at least the per-dimension one, otherwise
     * IllegalArgumentException.
     */
    PendingPlacementStore(int perDimensionLimit, int globalLimit, int ttlTicks) {
        if (perDimensionLimit < 1 || globalLimit < perDimensionLimit || ttlTicks < 1) {
            throw new IllegalArgumentException("invalid pending placement limits");
        }
        this.perDimensionLimit = perDimensionLimit;
        this.globalLimit = globalLimit;
        this.ttlTicks = ttlTicks;
    }

    synchronized void put(Placement placement) {
        // Pruning first stops expired entries from counting toward the limits and being tallied as
        // overflow.
        pruneExpired(placement.createdTick());
        Key key = new Key(placement.dimension(), placement.pos().immutable());
        // Removing before putting moves an existing key to the end; a plain put on an existing key
        // would keep its old position.
        candidates.remove(key);
        candidates.put(key, new Candidate(placement.blockId(), placement.playerId(), placement.createdTick()));
        evictDimensionOverflow(placement.dimension());
        evictGlobalOverflow();
    }

    /**
     * Removes the candidate so each placement can be claimed at most once; empty when absent or
     * already expired.
     */
    synchronized Optional<Candidate> take(ResourceKey<Level> dimension, BlockPos pos, int currentTick) {
        pruneExpired(currentTick);
        return Optional.ofNullable(candidates.remove(new Key(dimension, pos)));
    }

    synchronized int size() {
        return candidates.size();
    }

    synchronized int size(ResourceKey<Level> dimension) {
        return (int) candidates.keySet().stream().filter(key -> key.dimension().equals(dimension)).count();
    }

    synchronized long overflowCount() {
        return overflowCount;
    }

    /**
     * Also resets the overflow counter.
     */
    synchronized void clear() {
        candidates.clear();
        overflowCount = 0L;
    }

    private void pruneExpired(int currentTick) {
        // An entry expires once elapsed time exceeds ttlTicks: created at 100 with ttl 20, it
        // survives at tick 120 and is dropped at 121.
        candidates.values().removeIf(candidate -> elapsedTicks(currentTick, candidate.createdTick()) > ttlTicks);
    }

    // Unsigned difference, so a wrapped tick counter still yields a positive elapsed time.
    private static long elapsedTicks(int currentTick, int createdTick) {
        return Integer.toUnsignedLong(currentTick - createdTick);
    }

    /**
     * Each pass rescans from the oldest entry and removes the first one in this dimension,
     * repeating until the dimension is within its limit.
     */
    private void evictDimensionOverflow(ResourceKey<Level> dimension) {
        while (size(dimension) > perDimensionLimit) {
            Iterator<Map.Entry<Key, Candidate>> iterator = candidates.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getKey().dimension().equals(dimension)) {
                    iterator.remove();
                    overflowCount++;
                    break;
                }
            }
        }
    }

    /**
     * Removes the oldest entries of any dimension until the global limit holds.
     */
    private void evictGlobalOverflow() {
        while (candidates.size() > globalLimit) {
            Iterator<Key> iterator = candidates.keySet().iterator();
            iterator.next();
            iterator.remove();
            overflowCount++;
        }
    }

    record Placement(
        ResourceKey<Level> dimension,
        BlockPos pos,
        ResourceLocation blockId,
        UUID playerId,
        int createdTick
    ) {
    }

    /**
     * Returned by take; createdTick is the tick passed with the original placement.
     */
    record Candidate(ResourceLocation blockId, UUID playerId, int createdTick) {
    }

    /**
     * put stores an immutable copy of the position in the key.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
