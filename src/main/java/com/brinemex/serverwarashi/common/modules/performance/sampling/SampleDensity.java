package com.brinemex.serverwarashi.common.modules.performance.sampling;

final class SampleDensity {
    private SampleDensity() {
    }

    /**
     * The running time one primary sample attempt stands for, e.g. 10 s over 9,500 attempts gives
     * about 1,052,632 ns. Without attempts or time it falls back to the requested interval.
     */
    static double nanosPerAttempt(long elapsedNanos, long attempts, int intervalMicros) {
        if (elapsedNanos <= 0L || attempts <= 0L) {
            return intervalMicros * 1_000.0D;
        }
        return (double) elapsedNanos / attempts;
    }
}
