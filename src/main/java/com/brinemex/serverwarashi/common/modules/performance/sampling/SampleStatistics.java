package com.brinemex.serverwarashi.common.modules.performance.sampling;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfWorldHotspotIndex;

/**
 * Samples of one key across ticks: the total and the largest amount any single tick received.
 * Records for the same tick index add up before they count towards that maximum.
 */
final class SampleStatistics {
    private double totalWeight;
    private double maxTickWeight;
    private double currentTickWeight;
    private long currentTick = Long.MIN_VALUE;

    void record(double samples, long tickIndex) {
        if (tickIndex != currentTick) {
            currentTick = tickIndex;
            currentTickWeight = 0.0D;
        }
        currentTickWeight += samples;
        totalWeight += samples;
        maxTickWeight = Math.max(maxTickWeight, currentTickWeight);
    }

    double totalWeight() {
        return totalWeight;
    }

    /**
     * Example: 40 samples of 500,000 ns over 10 ticks give 2.0 MSPT; a tick with 6 samples gives a
     * max of 3.0 ms.
     */
    PerfReportData.Metric metric(long tickCount, double nanosPerSample) {
        double millisPerSample = nanosPerSample / 1_000_000.0D;
        double mspt = tickCount <= 0L ? 0.0D : totalWeight * millisPerSample / tickCount;
        return new PerfReportData.Metric(mspt, maxTickWeight * millisPerSample, Math.round(totalWeight));
    }

    /**
     * The hotspot wire form: whole samples, and the per-tick maximum in Q8 (one sample is 256).
     */
    PerfWorldHotspotIndex.Cost hotspotCost(long tickCount) {
        double maxQ8 = maxTickWeight * PerfWorldHotspotIndex.MAX_SAMPLES_SCALE;
        return new PerfWorldHotspotIndex.Cost(Math.round(totalWeight), (int) Math.min(Integer.MAX_VALUE, Math.round(maxQ8)));
    }
}
