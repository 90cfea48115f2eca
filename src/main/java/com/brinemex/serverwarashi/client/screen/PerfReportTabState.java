/*
 * Keeps one tab's view state: scroll, page, sort key, expanded row keys, the cached row list and a
 * bounded map giving each row key its first-seen position.
 */
package com.brinemex.serverwarashi.client.screen;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class PerfReportTabState {
    private static final int MAX_STABLE_ROWS = 4096;

    int scroll;
    int page;
    int nextOrder;
    boolean stale;
    PerfReportRows.SortKey sort = PerfReportRows.SortKey.MSPT;
    final Set<String> expanded = new HashSet<>();
    final LinkedHashMap<String, Integer> stableOrder = new LinkedHashMap<>();
    List<PerfReportRows.Row> rows;

    void rememberOrder() {
        // Only keys not yet present get the next number, so existing rows keep their position
        // across rebuilds.
        rows.forEach(row -> stableOrder.computeIfAbsent(row.key(), ignored -> nextOrder++));
        // LinkedHashMap keeps insertion order, so the earliest-remembered keys are evicted first
        // once more than 4096 are held.
        while (stableOrder.size() > MAX_STABLE_ROWS) {
            stableOrder.remove(stableOrder.keySet().iterator().next());
        }
    }

    void resort(PerfReportRows.SortKey requested) {
        sort = requested;
        stale = false;
        // A new sort discards the remembered order and returns to the top of the first page.
        stableOrder.clear();
        nextOrder = 0;
        rows = null;
        page = 0;
        scroll = 0;
    }

    void refresh() {
        // Marks the order stale only if one was remembered, and drops rows so the next read
        // rebuilds from the new report.
        stale |= !stableOrder.isEmpty();
        rows = null;
    }
}
