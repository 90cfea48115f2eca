/*
 * Defines a logarithmic risk color scale: position = log2(contribution), spread over four stops
 * from YELLOW to PURPLE. Entity counts map linearly onto that position range, from 50 entities at
 * position 0 to 500 at position 3. The red and purple contribution thresholds are derived from it:
 * 350 entities gives position 2, so contribution 4, and 500 gives position 3, so contribution 8.
 */
package com.brinemex.serverwarashi.client.heatmap;

final class HeatmapRiskScale {
    static final HeatmapColorStop GREEN = HeatmapColorStop.rgb(64, 220, 120);
    static final HeatmapColorStop YELLOW = HeatmapColorStop.rgb(255, 214, 64);
    static final HeatmapColorStop ORANGE = HeatmapColorStop.rgb(255, 145, 32);
    static final HeatmapColorStop RED = HeatmapColorStop.rgb(244, 67, 54);
    private static final HeatmapColorStop PURPLE = HeatmapColorStop.rgb(190, 45, 220);

    private static final HeatmapColorStop[] HEATMAP_COLORS = new HeatmapColorStop[] {
        YELLOW.withAlpha(96),
        ORANGE.withAlpha(112),
        RED.withAlpha(136),
        PURPLE.withAlpha(160)
    };
    static final double RED_CONTRIBUTION = contributionAtPosition(weakPosition(350));
    static final double PURPLE_CONTRIBUTION = contributionAtPosition(weakPosition(500));

    private static final double LOG_TWO = Math.log(2.0);

    private HeatmapRiskScale() {}

    /**
     * Contributions below 1 are raised to 1, so they sit at position 0, the YELLOW stop.
     * Contribution 4 gives position 2, the RED stop.
     */
    static int colorForContribution(double contribution) {
        return colorForPosition(Math.log(Math.max(1.0, contribution)) / LOG_TWO);
    }

    static int colorForPosition(double position) {
        return HeatmapColorStop.interpolate(HEATMAP_COLORS, position);
    }

    static double contributionAtPosition(double position) {
        return Math.pow(2.0, position);
    }

    /**
     * Clamped to [0, 3]. For example, 200 entities gives (150/450) × 3 = 1.0, the ORANGE stop.
     */
    static double weakPosition(int entityCount) {
        double span = 450.0;
        return Math.max(
            0.0,
            Math.min(
                HEATMAP_COLORS.length - 1.0,
                (entityCount - 50) / span * (HEATMAP_COLORS.length - 1)));
    }
}
