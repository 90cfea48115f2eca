package com.brinemex.serverwarashi.client.world;

import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

/**
 * The numbers a flame marker carries to the shader. Flame strength is a hotspot's average samples
 * per tick.
 */
final class WorldOverlayMath {
    /**
     * Matches the shader uniform StrengthWordScale: strength 1.0 is the word 1024.
     */
    static final int STRENGTH_WORD_SCALE = 1_024;
    static final int MAX_STRENGTH_WORD = 32_767;
    /**
     * Matches the shader uniforms LabelWordBase and OverflowValue: a label value is split into two
     * words below 2^15, so each stays exact in a float.
     */
    static final int LABEL_WORD_BASE = 32_768;
    static final long OVERFLOW_MICROS = 1_000_000_000L;
    /**
     * One sample or more per tick: the object alone keeps the server thread busy about one sample
     * interval every tick.
     */
    private static final double HOT_STRENGTH = 1.0;
    /**
     * Green, yellow, orange, red and purple at strengths 0, 1, 3, 7 and 15 (log2 of 1 + strength).
     */
    private static final int[] COLORS = {0x40DC78, 0xFFD640, 0xFF9120, 0xF44336, 0xBE2DDC};

    private WorldOverlayMath() {
    }

    static boolean shouldRender(double flameStrength, ClientConfig.WorldOverlayFilter filter) {
        return switch (filter) {
            case ALL -> flameStrength > 0.0;
            case HOT -> flameStrength >= HOT_STRENGTH;
        };
    }

    static int colorRgb(double flameStrength) {
        double position = Math.min(COLORS.length - 1.0, Math.log1p(Math.max(0.0, flameStrength)) / Math.log(2.0));
        int low = (int) position;
        if (low == COLORS.length - 1) return COLORS[low];
        double t = position - low;
        int from = COLORS[low];
        int to = COLORS[low + 1];
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (from >> shift) & 0xff;
            int b = (to >> shift) & 0xff;
            rgb |= (int) Math.round(a + (b - a) * t) << shift;
        }
        return rgb;
    }

    /**
     * Strength times 1024, rounded and clamped to 0..32767.
     */
    static int packFlameStrength(double flameStrength) {
        if (!(flameStrength > 0.0)) return 0;
        return (int) Math.min(MAX_STRENGTH_WORD, Math.round(flameStrength * STRENGTH_WORD_SCALE));
    }

    /**
     * The metric's MSPT in whole microseconds, capped at the overflow value.
     */
    static long roundedMicros(PerfReportData.Metric metric) {
        double micros = metric.mspt() * 1_000.0;
        if (!(micros > 0.0)) return 0L;
        return Math.min(OVERFLOW_MICROS, Math.round(micros));
    }

    /**
     * micros = (markedHighWord - 32768) * 32768 + lowWord. The high word carries the 32768 mark, so
     * a marker's label word is never 0.
     */
    static PackedLabel packLabel(long micros) {
        long value = Math.max(0L, Math.min(OVERFLOW_MICROS, micros));
        return new PackedLabel((int) (value % LABEL_WORD_BASE), (int) (value / LABEL_WORD_BASE) + LABEL_WORD_BASE);
    }

    /**
     * Label opacity: 0 at no strength, 255 from one sample per tick.
     */
    static int packLabelStrength(double flameStrength) {
        if (!(flameStrength > 0.0)) return 0;
        return (int) Math.round(255.0 * Math.min(1.0, flameStrength / HOT_STRENGTH));
    }

    record PackedLabel(int lowWord, int markedHighWord) {
    }
}
