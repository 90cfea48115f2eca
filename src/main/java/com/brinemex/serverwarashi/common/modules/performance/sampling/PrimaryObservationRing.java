package com.brinemex.serverwarashi.common.modules.performance.sampling;

/**
 * The primary sampler's recent observations of the server thread: when it looked and what coarse
 * state it saw, so stack samples that arrive later can be classified by their timestamp. One
 * thread writes; readers see every slot below the published count.
 */
final class PrimaryObservationRing {
    private static final int CAPACITY = 1 << 16;
    private static final CoarseState[] STATES = CoarseState.values();

    private final long[] timestamps = new long[CAPACITY];
    private final byte[] states = new byte[CAPACITY];
    private volatile long count;

    void record(long timestampNanos, CoarseState state) {
        int slot = (int) (count & (CAPACITY - 1));
        timestamps[slot] = timestampNanos;
        states[slot] = (byte) state.ordinal();
        count = count + 1;
    }

    /**
     * The state of the observation nearest to the timestamp among those made within one tick's
     * span [fromNanos, toNanos); IDLE when the primary sampler looked at that tick not once.
     */
    CoarseState stateAt(long timestampNanos, long fromNanos, long toNanos) {
        long end = count;
        // The slot the writer fills next is left out, as it may be overwritten while read.
        long oldest = Math.max(0L, end - CAPACITY + 1);
        long low = oldest;
        long high = end - 1;
        long before = oldest - 1;
        while (low <= high) {
            long middle = (low + high) >>> 1;
            if (timestamp(middle) <= timestampNanos) {
                before = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        long nearest = -1L;
        for (long index = before; index <= before + 1; index++) {
            if (index < oldest || index >= end || timestamp(index) < fromNanos || timestamp(index) >= toNanos) {
                continue;
            }
            if (nearest < 0L || Math.abs(timestamp(index) - timestampNanos) < Math.abs(timestamp(nearest) - timestampNanos)) {
                nearest = index;
            }
        }
        return nearest < 0L ? CoarseState.IDLE : STATES[states[(int) (nearest & (CAPACITY - 1))]];
    }

    private long timestamp(long index) {
        return timestamps[(int) (index & (CAPACITY - 1))];
    }

    /**
     * IDLE: no tick open. Inside a tick the open work unit decides; UNKNOWN when there is none.
     * CHUNK stands for every unit other than a handler (chunk, entity, block entity): its stacks
     * are not needed.
     */
    enum CoarseState {
        IDLE,
        CHUNK,
        HANDLER,
        UNKNOWN;

        static CoarseState of(PerfWorkTracker.Snapshot unit) {
            if (unit == null) {
                return UNKNOWN;
            }
            return unit.type() == TickType.HANDLER ? HANDLER : CHUNK;
        }
    }
}
