/*
 * Computes, from the per-entry types of a load batch, which positions to drop and how many to drop
 * per type. plan counts each type, picks the most frequent types up to a limit, and marks each
 * occurrence of a picked type beyond the retained allowance, in batch order. The result is an
 * immutable Plan holding a removal bitset indexed like the input list, plus per-type removal
 * counts.
 */
package com.brinemex.serverwarashi.common.modules.entityload;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans which entries of an oversized load batch to drop so that the most common types keep
 * at most a fixed number of entries each.
 */
final class EntityLoadBatchPlanner {
    private EntityLoadBatchPlanner() {
    }

    /**
     * Example: types [A, A, A, B, B, C], batchThreshold 3, topLimit 1, retainedPerType 1. The size
     * of 6 exceeds 3, and the counts are A=3, B=2, C=1. Only A is picked, indexes 1 and 2 are
     * marked, and removals is [A, 2].
     */
    static <K extends Comparable<? super K>> Plan<K> plan(List<K> types, int batchThreshold,
                                                          int topLimit, int retainedPerType) {
        if (types.size() <= batchThreshold) {
            return Plan.empty();
        }

        Map<K, Integer> counts = new HashMap<>();
        types.forEach(type -> counts.merge(type, 1, Integer::sum));
        // limit runs before filter, so topLimit caps how many of the most frequent types are
        // considered. Any of those at or below retainedPerType are dropped, not replaced by the
        // next type down.
        List<K> targets = counts.entrySet().stream()
                .sorted((left, right) -> compareCounts(left, right))
                .limit(topLimit)
                .filter(entry -> entry.getValue() > retainedPerType)
                .map(Map.Entry::getKey)
                .toList();
        if (targets.isEmpty()) {
            return Plan.empty();
        }

        Map<K, Integer> retained = new HashMap<>();
        Map<K, Integer> removed = new HashMap<>();
        BitSet removalIndexes = new BitSet(types.size());
        for (int index = 0; index < types.size(); index++) {
            K type = types.get(index);
            // targets is a List, so each membership check scans it; it holds at most topLimit
            // entries.
            if (!targets.contains(type)) {
                continue;
            }
            // The first retainedPerType occurrences of a target type, in batch order, are kept;
            // each later one is marked for removal.
            int retainedCount = retained.merge(type, 1, Integer::sum);
            if (retainedCount <= retainedPerType) {
                continue;
            }
            removalIndexes.set(index);
            removed.merge(type, 1, Integer::sum);
        }

        List<Removal<K>> removals = new ArrayList<>(targets.size());
        // Every target gets a Removal, and its count is positive because targets holds only types
        // whose count exceeds retainedPerType.
        targets.forEach(type -> removals.add(new Removal<>(type, removed.getOrDefault(type, 0))));
        return new Plan<>(removalIndexes, removals);
    }

    private static <K extends Comparable<? super K>> int compareCounts(Map.Entry<K, Integer> left,
                                                                         Map.Entry<K, Integer> right) {
        // Sorts by descending count and breaks ties by ascending type order, so the selection does
        // not depend on HashMap iteration order.
        int countComparison = Integer.compare(right.getValue(), left.getValue());
        return countComparison != 0 ? countComparison : left.getKey().compareTo(right.getKey());
    }

    record Removal<K>(K type, int count) {
    }

    static final class Plan<K> {
        private final BitSet removalIndexes;
        private final List<Removal<K>> removals;

        private Plan(BitSet removalIndexes, List<Removal<K>> removals) {
            // Copies both inputs so the plan cannot change after construction.
            this.removalIndexes = (BitSet) removalIndexes.clone();
            this.removals = List.copyOf(removals);
        }

        private static <K> Plan<K> empty() {
            return new Plan<>(new BitSet(), List.of());
        }

        boolean removes(int index) {
            return removalIndexes.get(index);
        }

        int removalCount() {
            return removalIndexes.cardinality();
        }

        List<Removal<K>> removals() {
            return removals;
        }
    }
}
