package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the colours behind a chart.
 */
public class ChartStyle {
    int backgroundColor = Color.TRANSPARENT;
    int canvasBackgroundColor = Color.WHITE;
    int plotAreaBackgroundColor = Color.WHITE;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasBackgroundColor = color;
    }

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }
}
