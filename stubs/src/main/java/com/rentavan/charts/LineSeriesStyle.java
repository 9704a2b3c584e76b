package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the line of a LineSeries; the width is in dp. A line series is drawn as a line only, whatever
 * its fill style.
 */
public class LineSeriesStyle extends SeriesStyle {
    private int lineColor = 0xFF1565C0;
    int lineColorBelowBaseline = 0xFF1565C0;
    float lineWidth = 2f;

    LineSeriesStyle() {
        super(FillStyle.NONE);
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineColorBelowBaseline(int color) {
        lineColorBelowBaseline = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
