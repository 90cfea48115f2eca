package com.brinemex.serverwarashi.common.modules.performance.sampling;

/**
 * What every metric of one report build is measured against: the aggregator's tick count at the
 * build and the nanoseconds one primary sample stands for.
 */
record SampleMetricContext(long currentTick, double nanosPerSample) {
}
