package com.brinemex.serverwarashi.common.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Accepted range is 1 second to 24 hours; the default is 900 seconds (15 minutes).
     */
    static final ModConfigSpec.ConfigValue<Integer> PERF_AUTO_STOP_SECONDS = BUILDER
            .comment("Profiler auto-stop duration in seconds when no command duration is supplied.")
            .defineInRange("perf_auto_stop_seconds",
                    TicketPerfConfig.DEFAULT_AUTO_STOP_SECONDS,
                    1,
                    TicketPerfConfig.MAX_ANALYZE_SECONDS);

    /**
     * Accepted range is 100 µs to 100 ms; the default 1000 µs is 1 ms.
     */
    static final ModConfigSpec.ConfigValue<Integer> PERF_SAMPLE_INTERVAL_US = BUILDER
            .comment("Profiler sampling interval in microseconds.")
            .defineInRange("perf_sample_interval_us",
                    1000,
                    100,
                    100000);

    /**
     * Static fields initialize in text order, so this must stay below every define call; moved
     * above them, the spec would be built without those entries.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfig() {
    }
}
