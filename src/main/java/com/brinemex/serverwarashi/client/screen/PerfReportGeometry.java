/*
 * Holds the pixel layout of the performance report panel and derives column widths from the
 * content width. Each column takes a fixed fraction of that width, capped at a maximum and floored
 * at 1, and the label column gets what remains.
 */
package com.brinemex.serverwarashi.client.screen;

record PerfReportGeometry(
        int panelX,
        int panelY,
        int panelWidth,
        int panelHeight,
        int contentX,
        int contentWidth,
        int rowsY,
        int rowsBottom
) {
    private static final int MSPT_MAX_WIDTH = 70;
    private static final int MAX_MAX_WIDTH = 70;
    private static final int SAMPLES_MAX_WIDTH = 68;
    private static final int TYPE_MAX_WIDTH = 68;
    private static final int COUNT_MAX_WIDTH = 34;
    private static final int LAST_LOGIN_MAX_WIDTH = 74;
    private static final int POSITION_MAX_WIDTH = 150;

    int panelRight() {
        return panelX + panelWidth;
    }

    int panelBottom() {
        return panelY + panelHeight;
    }

    int contentRight() {
        return contentX + contentWidth;
    }

    int viewHeight() {
        // Floored at 1 so the view height stays positive even when rowsBottom is at or above
        // rowsY.
        return Math.max(1, rowsBottom - rowsY);
    }

    int labelWidth(int auxiliaryWidth) {
        // Example: contentWidth 700 gives position 140 and numeric columns of 70, 70 and 68, so
        // with auxiliaryWidth 100 the label gets 700-140-208-100 = 252; it stays at least 1 even
        // if the columns overflow.
        return Math.max(1, contentWidth - positionWidth() - msptWidth() - maxWidth() - samplesWidth()
                - auxiliaryWidth);
    }

    int msptWidth() {
        return numericWidth(MSPT_MAX_WIDTH);
    }

    int maxWidth() {
        return numericWidth(MAX_MAX_WIDTH);
    }

    int samplesWidth() {
        return numericWidth(SAMPLES_MAX_WIDTH);
    }

    int typeWidth() {
        return Math.min(TYPE_MAX_WIDTH, Math.max(1, contentWidth / 8));
    }

    int countWidth() {
        return Math.min(COUNT_MAX_WIDTH, Math.max(1, contentWidth / 12));
    }

    int lastLoginWidth() {
        return Math.min(LAST_LOGIN_MAX_WIDTH, Math.max(1, contentWidth / 7));
    }

    int positionWidth() {
        return Math.min(POSITION_MAX_WIDTH, Math.max(1, contentWidth / 5));
    }

    private int numericWidth(int maximum) {
        return Math.min(maximum, Math.max(1, contentWidth / 7));
    }
}
