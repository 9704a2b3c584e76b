package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the gridlines drawn across the plot area at an axis' ticks. Widths are in dp.
 */
public class GridlineStyle {
    boolean gridlinesShown = false;
    float lineWidth = 1f;
    int lineColor = Color.LTGRAY;

    public void setGridlinesShown(boolean shown) {
        gridlinesShown = shown;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
