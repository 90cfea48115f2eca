package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.util.List;

/**
 * The retained unknown stacks of a report at one revision. totalObserved counts every unknown
 * sample seen, retained or not.
 */
public record UnknownStackSnapshot(
        long reportId,
        long revision,
        int intervalMicros,
        long completedTicks,
        long totalObserved,
        boolean finalized,
        List<StackTraceElement[]> stacks
) {
    public UnknownStackSnapshot {
        stacks = List.copyOf(stacks);
    }

    public int retainedCount() {
        return stacks.size();
    }
}
