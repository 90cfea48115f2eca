/*
 * Converts sampled tick cost into per-tick sample scales: an average, a burst-scaled estimated
 * maximum, and an effective value that adds a log2 bonus for any burst above the average. Every
 * result lies between 0 and one billion, and non-positive sample or tick counts give 0.
 */
package com.brinemex.serverwarashi.common.modules.performance.report;

public final class ObjectPerformanceScale {
    private static final double LOG_TWO = Math.log(2.0);
    private static final double MAX_SAMPLE_VALUE = 1_000_000_000.0;

    private ObjectPerformanceScale() {
    }

    public static double averageSamples(PerfReportData.Metric metric, long ticks) {
        return metric == null || ticks <= 0 || metric.samples() <= 0
                ? 0.0
                : Math.min(MAX_SAMPLE_VALUE, (double) metric.samples() / (double) ticks);
    }

    public static double estimatedMaxSamples(PerfReportData.Metric metric, long ticks) {
        double average = averageSamples(metric, ticks);
        if (average == 0.0 || metric.mspt() <= 0.0
                || !Double.isFinite(metric.mspt()) || !Double.isFinite(metric.max())
        ) return average;
        // Scales the average by how far the peak exceeds the mean, never by less than 1. For
        // example, mspt 2, max 6 and an average of 4 samples give 12.
        double burstRatio = Math.max(1.0, metric.max() / metric.mspt());
        return Math.min(MAX_SAMPLE_VALUE, average * burstRatio);
    }

    public static double effectiveSamples(PerfReportData.Metric metric, long ticks) {
        double average = averageSamples(metric, ticks);
        return effectiveSamples(average, estimatedMaxSamples(metric, ticks));
    }

    /**
     * Combines the sustained and estimated burst load into one sample scale.
     * The burst contribution grows logarithmically so extreme samples cannot dominate by themselves. The result is
     * clamped to a finite maximum.
     */
    public static double effectiveSamples(double average, double maximum) {
        average = bounded(average);
        maximum = bounded(maximum);
        // For example, average 10 and maximum 17 give a burst of 7, so the result is 10 + log2(8)
        // = 13.
        double burst = Math.max(0.0, maximum - average);
        return Math.min(MAX_SAMPLE_VALUE, average + Math.log1p(burst) / LOG_TWO);
    }

    public static double effectiveSamples(long totalSamples, int maxPerTickQ8, long ticks) {
        if (totalSamples <= 0 || ticks <= 0) return 0.0;
        double average = (double) totalSamples / (double) ticks;
        // maxPerTickQ8 is fixed-point at 256 per sample, so 640 means 2.5 samples.
        double estimatedMaximum = (double) maxPerTickQ8 / PerfWorldHotspotIndex.MAX_SAMPLES_SCALE;
        return effectiveSamples(average, estimatedMaximum);
    }

    private static double bounded(double value) {
        return Double.isFinite(value) && value > 0.0 ? Math.min(MAX_SAMPLE_VALUE, value) : 0.0;
    }
}
