/*
 * Declares the client-side NeoForge config: how perf reports are shown and the on/off switch,
 * filter and marker cap for the world overlay. The static fields register the entries on one
 * shared builder in declaration order, and SPEC is built last from them. Static getters read the
 * current values for the rest of the client code.
 */
package com.brinemex.serverwarashi.client.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    /**
     * Each entry must be defined on this builder before SPEC is built below; an entry declared
     * after SPEC would not be part of the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Defaults to SCREEN, so reports go to the screen and not to chat until this is changed.
     */
    private static final ModConfigSpec.EnumValue<OutputMode> PERF_OUTPUT_MODE = BUILDER
            .comment("Controls how client-side structured perf reports are displayed: SCREEN, CHAT, or BOTH.")
            .defineEnum("perf_output_mode", OutputMode.SCREEN);

    /**
     * Off by default, so the world overlay draws nothing until it is enabled.
     */
    private static final ModConfigSpec.BooleanValue WORLD_OVERLAY_ENABLED = BUILDER
            .comment("Draws flame markers over hot block entities and entities, and beams over dangerous chunks, in the world.")
            .define("world_overlay_enabled", false);

    private static final ModConfigSpec.EnumValue<WorldOverlayFilter> WORLD_OVERLAY_FILTER = BUILDER
            .comment("Which hot objects get a world overlay marker: ALL sampled ones, or only HOT ones (one sample or more per tick).")
            .defineEnum("world_overlay_filter", WorldOverlayFilter.ALL);

    /**
     * The upper bound is the most markers the overlay's GPU buffers take.
     */
    private static final ModConfigSpec.IntValue WORLD_OVERLAY_MARKER_LIMIT = BUILDER
            .comment("Most hot objects marked in the world at once.")
            .defineInRange("world_overlay_marker_limit", 256, 1, 16384);

    /**
     * Built after every define above, because static initialisers run in textual order.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {}

    public static OutputMode perfOutputMode() {
        return PERF_OUTPUT_MODE.get();
    }

    /**
     * Callers can use this to check whether the spec has been loaded before they read any value.
     */
    public static boolean isLoaded() {
        return SPEC.isLoaded();
    }

    public static boolean worldOverlayEnabled() {
        return WORLD_OVERLAY_ENABLED.get();
    }

    public static WorldOverlayFilter worldOverlayFilter() {
        return WORLD_OVERLAY_FILTER.get();
    }

    /**
     * The limit read here is declared within 1 to 16384.
     */
    public static int worldOverlayMarkerLimit() {
        return WORLD_OVERLAY_MARKER_LIMIT.get();
    }

    public enum OutputMode {
        SCREEN,
        CHAT,
        BOTH
    }

    public enum WorldOverlayFilter {
        ALL,
        HOT
    }
}
