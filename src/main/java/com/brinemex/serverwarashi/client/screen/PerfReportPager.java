/*
 * Splits report rows into pages of 30, clamping out-of-range page numbers so that an empty list
 * still has one empty page.
 */
package com.brinemex.serverwarashi.client.screen;

import java.util.List;

final class PerfReportPager {
    static final int PAGE_SIZE = 30;

    private PerfReportPager() {
    }

    static int pageCount(int rowCount) {
        return Math.max(1, (rowCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static int clampPage(int page, int rowCount) {
        return Math.max(0, Math.min(page, pageCount(rowCount) - 1));
    }

    static <T> List<T> page(List<T> rows, int page) {
        // Example: 65 rows give 3 pages; page 5 clamps to 2, which returns rows 60 to 64.
        int first = clampPage(page, rows.size()) * PAGE_SIZE;
        int end = Math.min(rows.size(), first + PAGE_SIZE);
        return rows.subList(first, end);
    }
}
