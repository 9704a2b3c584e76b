package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the ticks and tick labels of an axis. Text sizes are in sp, lengths and widths in dp.
 */
public class TickStyle {
    boolean labelsShown = true;
    int labelColor = Color.BLACK;
    float labelTextSize = 12f;
    float tickGap = 0f;
    boolean majorTicksShown = true;
    boolean minorTicksShown = false;
    int lineColor = Color.BLACK;
    float lineLength = 4f;
    float lineWidth = 1f;

    public void setLabelsShown(boolean shown) {
        labelsShown = shown;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public float getLabelTextSize() {
        return labelTextSize;
    }

    public void setLabelTextSize(float size) {
        labelTextSize = size;
    }

    public void setTickGap(float gap) {
        tickGap = gap;
    }

    public void setMajorTicksShown(boolean shown) {
        majorTicksShown = shown;
    }

    public void setMinorTicksShown(boolean shown) {
        minorTicksShown = shown;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineLength(float length) {
        lineLength = length;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
