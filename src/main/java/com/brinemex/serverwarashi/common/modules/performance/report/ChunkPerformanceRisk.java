package com.brinemex.serverwarashi.common.modules.performance.report;

/**
 * Shared performance severity policy for chunk metrics.
 */
public final class ChunkPerformanceRisk {
    public static final double MSPT_THRESHOLD = 0.5;
    public static final double MAX_THRESHOLD = 3.0;
    public static final double RED_THRESHOLD = 4.0;

    private static final double LOG_TWO = Math.log(2.0);
    private static final double MAX_BURST_CONTRIBUTION = 3.75;

    private ChunkPerformanceRisk() {
    }

    public static boolean isRedOrHotter(PerfReportData.Metric metric) {
        // A null metric is never red.
        return metric != null && severity(metric) >= RED_THRESHOLD;
    }

    /**
     * Returns the average MSPT normalized by its reference, plus a capped logarithmic representation of the burst
     * above the average. The burst contribution alone stays below the red threshold.
     */
    public static double severity(PerfReportData.Metric metric) {
        // Example: mspt 1.0 and max 4.0 give 2.0 for the average. The burst term is log2(1 +
        // 3.0/3.0) = 1.0, so severity is 3.0, below red.
        double mspt = metric.mspt() / MSPT_THRESHOLD;
        double burst = Math.max(0.0, metric.max() - metric.mspt()) / MAX_THRESHOLD;
        // The 3.75 cap keeps the burst alone under RED_THRESHOLD.
        double cappedBurst = Math.min(MAX_BURST_CONTRIBUTION, Math.log1p(burst) / LOG_TWO);
        return mspt + cappedBurst;
    }
}
