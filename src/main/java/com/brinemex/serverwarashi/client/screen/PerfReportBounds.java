package com.brinemex.serverwarashi.client.screen;

/**
 * A screen rectangle; contains the left and top edges, not the right and bottom ones.
 */
record PerfReportBounds(int x, int y, int width, int height) {
    int right() {
        return x + width;
    }

    int bottom() {
        return y + height;
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
    }
}
