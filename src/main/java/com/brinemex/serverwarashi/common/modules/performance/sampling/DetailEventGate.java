/*
 * Rate-limits events by timestamp: the first event after reset passes, then only events at least
 * the spacing in nanoseconds after the last accepted one.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

final class DetailEventGate {
    private long minimumSpacingNanos;
    private long lastAcceptedNanos = Long.MIN_VALUE;

    void reset(long spacingNanos) {
        this.minimumSpacingNanos = spacingNanos;
        this.lastAcceptedNanos = Long.MIN_VALUE;
    }

    boolean accept(long timestampNanos) {
        if (lastAcceptedNanos != Long.MIN_VALUE && timestampNanos - lastAcceptedNanos < minimumSpacingNanos) {
            return false;
        }
        lastAcceptedNanos = timestampNanos;
        return true;
    }
}
