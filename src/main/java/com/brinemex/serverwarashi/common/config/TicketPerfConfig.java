/*
 * Holds the profiler's duration bounds and exposes its tuning values from the server config. Each
 * getter reads the current config value on every call instead of caching it.
 */
package com.brinemex.serverwarashi.common.config;

public final class TicketPerfConfig {
    /**
     * 900 seconds; also the config default for auto-stop.
     */
    public static final int DEFAULT_AUTO_STOP_SECONDS = 15 * 60;
    /**
     * 86,400 seconds, one day; the config's upper bound for auto-stop.
     */
    public static final int MAX_ANALYZE_SECONDS = 24 * 60 * 60;

    private TicketPerfConfig() {
    }

    public static int autoStopSeconds() {
        return ServerConfig.PERF_AUTO_STOP_SECONDS.get();
    }

    public static int sampleIntervalMicros() {
        return ServerConfig.PERF_SAMPLE_INTERVAL_US.get();
    }

    public static int worldHotspotLimit() {
        return ServerConfig.PERF_WORLD_HOTSPOT_LIMIT.get();
    }
}
