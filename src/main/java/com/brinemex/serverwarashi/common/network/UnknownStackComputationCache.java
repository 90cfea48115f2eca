/*
 * Lets callers share asynchronous preparation of unknown-stack details, keyed by report id,
 * revision and finalized flag. acquire returns the computation for the exact key if there is one.
 * Otherwise it returns any computation for the same report and flag, even at another revision.
 * Failing that, it starts a new one on the executor unless the cap is reached, in which case it
 * returns null. Entries stay until released or cleared, and every public method synchronizes on
 * the cache.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.sampling.UnknownStackSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Bounded cache of asynchronous unknown-stack detail preparations. */
final class UnknownStackComputationCache {
    /**
     * Counts held entries, including ones whose future has already completed.
     */
    static final int MAX_IN_FLIGHT = 4;

    record Key(long reportId, long revision, boolean finalized) {
    }

    record Computation(Key key, CompletableFuture<UnknownStackPreparedDetails> future) {
    }

    private final Map<Key, Computation> computations = new HashMap<>();
    private final Executor executor;

    UnknownStackComputationCache(Executor executor) {
        this.executor = executor;
    }

    synchronized Computation acquire(UnknownStackSnapshot snapshot) {
        Key key = new Key(snapshot.reportId(), snapshot.revision(), snapshot.finalized());
        Computation computation = computations.get(key);
        if (computation == null) {
            // A newer revision gets the older computation until that one is released.
            Computation reportComputation = computationForReport(snapshot.reportId(), snapshot.finalized());
            if (reportComputation != null) {
                return reportComputation;
            }
        }
        if (computation == null && computations.size() >= MAX_IN_FLIGHT) {
            return null;
        }
        if (computation == null) {
            CompletableFuture<UnknownStackPreparedDetails> future =
                    CompletableFuture.supplyAsync(() -> UnknownStackPreparedDetails.prepare(snapshot), executor);
            computation = new Computation(key, future);
            computations.put(key, computation);
        }
        return computation;
    }

    synchronized Computation current(long reportId, boolean finalized) {
        return computationForReport(reportId, finalized);
    }

    /**
     * The caller must hold the lock. HashMap order is unspecified, so if several revisions of one
     * report are held, which one is returned is not fixed.
     */
    private Computation computationForReport(long reportId, boolean finalized) {
        for (Map.Entry<Key, Computation> entry : computations.entrySet()) {
            if (entry.getKey().reportId == reportId && entry.getKey().finalized == finalized) {
                return entry.getValue();
            }
        }
        return null;
    }

    synchronized void release(Computation computation) {
        // Two-argument remove drops the mapping only if it still holds this computation, so
        // releasing an older computation cannot remove a newer one stored under the same key.
        computations.remove(computation.key, computation);
    }

    synchronized void clear() {
        // Forgets the entries without cancelling their futures.
        computations.clear();
    }
}
