/*
 * Shared size caps for performance reports, plus a helper that trims a list to its top entries by
 * mspt and by max and reports how many it dropped.
 */
package com.brinemex.serverwarashi.common.modules.performance.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

public final class PerfReportLimits {
    public static final int MAX_ENTRIES = 4096;
    public static final int MAX_LOADER_SOURCES = 4096;
    public static final int MAX_LOADER_REGIONS = 4096;
    /**
     * Upper bound on a LoaderRegion's width and height, enforced in its constructor.
     */
    public static final int MAX_LOADER_REGION_SPAN = 4096;
    public static final int MAX_CODEC_ENTRIES = 32768;
    public static final int MAX_STRING_LENGTH = 1024;
    public static final int MAX_CODEC_STRING_CHARS = 1048576;

    private PerfReportLimits() {
    }

    /**
     * Keeps up to perMetricLimit entries ranked by descending mspt, plus up to perMetricLimit
     * ranked by descending max. The result therefore holds between perMetricLimit and twice that
     * many entries.
     */
    public static <T> Limited<T> topMetricUnion(
            List<T> entries,
            int perMetricLimit,
            Function<T, PerfReportData.Metric> metric
    ) {
        // At or under the limit, entries are returned in their original order with 0 omitted.
        if (entries.size() <= perMetricLimit) {
            return new Limited<>(List.copyOf(entries), 0);
        }
        Comparator<T> byMspt = Comparator.<T>comparingDouble(value -> metric.apply(value).mspt()).reversed();
        Comparator<T> byMax = Comparator.<T>comparingDouble(value -> metric.apply(value).max()).reversed();
        // The set merges entries found in both rankings, compared by equals. For example, with 10
        // entries and a limit of 3, top lists sharing one entry give 5 kept and 5 omitted.
        LinkedHashSet<T> selected = new LinkedHashSet<>();
        entries.stream().sorted(byMspt).limit(perMetricLimit).forEach(selected::add);
        entries.stream().sorted(byMax).limit(perMetricLimit).forEach(selected::add);
        List<T> result = new ArrayList<>(selected);
        // The merged entries are re-sorted by descending mspt, whichever ranking selected them.
        result.sort(byMspt);
        return new Limited<>(List.copyOf(result), entries.size() - result.size());
    }

    public record Limited<T>(List<T> entries, int omitted) {
    }
}
