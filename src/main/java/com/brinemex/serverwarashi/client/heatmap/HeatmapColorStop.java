/*
 * Represents one ARGB color stop for heatmap gradients and blends stops channel by channel,
 * returning a packed ARGB int.
 */
package com.brinemex.serverwarashi.client.heatmap;

record HeatmapColorStop(int alpha, int red, int green, int blue) {
    static HeatmapColorStop rgb(int red, int green, int blue) {
        return new HeatmapColorStop(255, red, green, blue);
    }

    HeatmapColorStop withAlpha(int alpha) {
        return new HeatmapColorStop(alpha, red, green, blue);
    }

    int interpolate(HeatmapColorStop other, double amount) {
        // Amounts outside 0..1 are clamped, so the result always lies between the two stops.
        double t = Math.max(0.0, Math.min(1.0, amount));
        return pack(
            lerp(alpha, other.alpha, t),
            lerp(red, other.red, t),
            lerp(green, other.green, t),
            lerp(blue, other.blue, t)
        );
    }

    static int interpolate(HeatmapColorStop[] stops, double value) {
        // value indexes into the stops: with three stops, 1.25 blends stops 1 and 2 at 0.25, and 5
        // clamps to 2, giving the last stop unchanged; the array must not be empty.
        double clamped = Math.max(0.0, Math.min(stops.length - 1.0, value));
        int low = Math.min((int) Math.floor(clamped), stops.length - 1);
        int high = Math.min(low + 1, stops.length - 1);
        return stops[low].interpolate(stops[high], clamped - low);
    }

    private static int lerp(int start, int end, double amount) {
        // Rounds to the nearest integer.
        return (int) Math.round(start + (end - start) * amount);
    }

    private static int pack(int alpha, int red, int green, int blue) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
