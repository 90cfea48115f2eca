/*
 * Builds trimmed copies of a PerfReportData for two views. Each copy keeps the header scalars and
 * the chunk list, empties the two following lists, and zeroes the two omitted counts that precede
 * them. The map view keeps the loader sources and their omitted count, while the world view drops
 * both.
 */
package com.brinemex.serverwarashi.common.modules.performance.report;

import java.util.List;

public final class PerfReportProjection {
    private PerfReportProjection() { }

    public static PerfReportData forMap(PerfReportData source) {
        return project(source, source.loaderSources(), true);
    }

    public static PerfReportData forWorld(PerfReportData source) {
        return project(source, List.of(), false);
    }

    private static PerfReportData project(
            PerfReportData source,
            List<PerfReportData.LoaderSourceEntry> loaderSources,
            boolean loaderTotal
    ) {
        // Arguments follow the PerfReportData constructor order, and swapping two adjacent
        // arguments of the same type would still compile.
        return new PerfReportData(
                source.reportId(),
                source.serverMspt(),
                source.elapsedMillis(),
                source.generatedAtEpochMillis(),
                source.tickCount(),
                source.totalSamples(),
                source.intervalMicros(),
                source.sampling(),
                source.omittedChunks(),
                0,
                0,
                loaderTotal ? source.omittedLoaderSources() : 0,
                source.chunks(),
                List.of(),
                List.of(),
                loaderSources
        );
    }
}
