/*
 * Declares the server-side config spec for the profiler, the entity load guard, the watchdog
 * ticket report and the weak chunk scan. Every value is appended to one shared builder, and the
 * spec is built from it last.
 */
package com.brinemex.serverwarashi.common.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    /**
     * Each define call below appends to this builder in declaration order.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Allowed range is 1 second to one day (86,400); the default is 900 seconds, 15 minutes.
     */
    static final ModConfigSpec.ConfigValue<Integer> PERF_AUTO_STOP_SECONDS = BUILDER
            .comment("Profiler auto-stop duration in seconds when no command duration is supplied.")
            .defineInRange("perf_auto_stop_seconds",
                    TicketPerfConfig.DEFAULT_AUTO_STOP_SECONDS,
                    1,
                    TicketPerfConfig.MAX_ANALYZE_SECONDS);

    /**
     * Allowed range is 100 µs to 100 ms; the default, 1000, is one millisecond.
     */
    static final ModConfigSpec.ConfigValue<Integer> PERF_SAMPLE_INTERVAL_US = BUILDER
            .comment("Profiler sampling interval in microseconds.")
            .defineInRange("perf_sample_interval_us",
                    1000,
                    100,
                    100000);

    /**
     * At most the entries one hotspot payload holds.
     */
    static final ModConfigSpec.ConfigValue<Integer> PERF_WORLD_HOTSPOT_LIMIT = BUILDER
            .comment("Most hot block entities and entities sent to one player's in-world overlay (0 sends none).")
            .defineInRange("perf_world_hotspot_limit", 256, 0, 16384);

    static final ModConfigSpec.BooleanValue ENTITY_LOAD_GUARD_ENABLED = BUILDER
            .comment("Trims oversized entity batches as they load into a level.")
            .define("entity_load_guard_enabled", true);

    /**
     * Only strictly larger batches are trimmed: with the default, a batch of exactly 5000 entities
     * stays whole.
     */
    static final ModConfigSpec.ConfigValue<Integer> ENTITY_LOAD_GUARD_BATCH_THRESHOLD = BUILDER
            .comment("Entity load batches larger than this many entities are trimmed.")
            .defineInRange("entity_load_guard_batch_threshold", 5000, 1, Integer.MAX_VALUE);

    /**
     * Example: with the default 3, only the three most common types in a trimmed batch are cut;
     * less common types are left alone.
     */
    static final ModConfigSpec.ConfigValue<Integer> ENTITY_LOAD_GUARD_TOP_TYPE_LIMIT = BUILDER
            .comment("How many of the most frequent entity types of a trimmed batch lose their surplus.")
            .defineInRange("entity_load_guard_top_type_limit", 3, 1, 64);

    /**
     * Zero keeps none of a trimmed type; the upper bound is the full int range.
     */
    static final ModConfigSpec.ConfigValue<Integer> ENTITY_LOAD_GUARD_RETAIN_PER_TYPE = BUILDER
            .comment("Entities kept of each trimmed type.")
            .defineInRange("entity_load_guard_retain_per_type", 100, 0, Integer.MAX_VALUE);

    static final ModConfigSpec.BooleanValue ENTITY_LOAD_GUARD_BROADCAST = BUILDER
            .comment("Tells ops what the entity load guard deleted.")
            .define("entity_load_guard_broadcast", true);

    static final ModConfigSpec.BooleanValue WATCHDOG_TICKET_REPORT_ENABLED = BUILDER
            .comment("Adds the ticket owners of each dimension to the watchdog crash report.")
            .define("watchdog_ticket_report_enabled", true);

    static final ModConfigSpec.BooleanValue WEAK_CHUNK_SCAN_ENABLED = BUILDER
            .comment("Scans loaded chunks that hold entities without ticking them, for map viewers.")
            .define("weak_chunk_scan_enabled", true);

    /**
     * Static initialisers run in textual order, so this must stay after every define; a value
     * declared below it would not be part of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfig() {
    }
}
