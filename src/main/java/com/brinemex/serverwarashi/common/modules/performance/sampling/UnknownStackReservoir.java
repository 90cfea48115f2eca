package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.SplittableRandom;

/**
 * A seeded weighted reservoir of stacks that named no tick target. The stacks of one tick share
 * that tick's unknown samples as their weight, so the retained set follows where unknown time went.
 */
final class UnknownStackReservoir {
    private static final int CAPACITY = 256;

    private final SplittableRandom random;
    /**
     * Lowest key at the head, so the head is the one to replace.
     */
    private final PriorityQueue<Retained> retained = new PriorityQueue<>(Comparator.comparingDouble(Retained::key));
    private final List<StackTraceElement[]> tickStacks = new ArrayList<>();
    private long tickStacksId;
    private long totalObserved;

    UnknownStackReservoir(long seed) {
        this.random = new SplittableRandom(seed);
    }

    void record(StackTraceElement[] stack, long tickId) {
        if (tickId != tickStacksId) {
            tickStacks.clear();
            tickStacksId = tickId;
        }
        tickStacks.add(stack);
    }

    /**
     * Weighted sampling with key u^(1/weight): the CAPACITY largest keys stay.
     */
    void completeTick(long tickId, long unknownSamples) {
        totalObserved += unknownSamples;
        if (tickId == tickStacksId && unknownSamples > 0L && !tickStacks.isEmpty()) {
            double weight = (double) unknownSamples / tickStacks.size();
            for (StackTraceElement[] stack : tickStacks) {
                Retained candidate = new Retained(Math.pow(random.nextDouble(), 1.0D / weight), tickId, stack);
                if (retained.size() < CAPACITY) {
                    retained.add(candidate);
                } else if (candidate.key > retained.element().key) {
                    retained.remove();
                    retained.add(candidate);
                }
            }
        }
        tickStacks.clear();
    }

    UnknownStackSnapshot snapshot(SnapshotParameters parameters) {
        List<StackTraceElement[]> stacks = retained.stream()
                .filter(item -> item.tickId >= parameters.minimumTickId())
                .map(Retained::stack)
                .toList();
        return new UnknownStackSnapshot(parameters.reportId(), parameters.revision(), parameters.intervalMicros(),
                parameters.completedTicks(), totalObserved, parameters.finalized(), stacks);
    }

    /**
     * minimumTickId keeps only stacks from that tick on; 0 keeps all.
     */
    record SnapshotParameters(
            long reportId,
            long revision,
            int intervalMicros,
            long completedTicks,
            long minimumTickId,
            boolean finalized
    ) {
    }

    private record Retained(double key, long tickId, StackTraceElement[] stack) {
    }
}
