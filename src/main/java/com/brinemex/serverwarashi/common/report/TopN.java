/*
 * Returns the `limit` smallest items under the comparator in ascending order, using a bounded heap
 * so at most `limit` items are held while scanning.
 */
package com.brinemex.serverwarashi.common.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public final class TopN {
    private TopN() {}

    public static <T> List<T> select(Collection<T> items, int limit, Comparator<? super T> comparator) {
        if (limit <= 0 || items.isEmpty()) return List.of();

        // The reversed comparator puts the largest kept item at the head, ready to evict. With
        // limit 2 over 5, 1, 3, the heap keeps {5, 1}, then 3 beats 5, leaving {1, 3}.
        PriorityQueue<T> heap = new PriorityQueue<>(Math.min(limit, items.size()), comparator.reversed());
        for (T item : items) {
            if (heap.size() < limit) {
                heap.add(item);
            } else if (comparator.compare(item, heap.peek()) < 0) {
                heap.poll();
                heap.add(item);
            }
        }

        // Heap iteration order is not sorted, so the kept items are copied and sorted.
        List<T> top = new ArrayList<>(heap);
        top.sort(comparator);
        return top;
    }
}
