package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the look of one axis: its line, ticks, gridlines and title.
 */
public class AxisStyle {
    private final GridlineStyle gridlineStyle = new GridlineStyle();
    private final GridStripeStyle gridStripeStyle = new GridStripeStyle();
    private final AxisTitleStyle titleStyle = new AxisTitleStyle();
    private TickStyle tickStyle = new TickStyle();
    int lineColor = Color.BLACK;

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    public GridStripeStyle getGridStripeStyle() {
        return gridStripeStyle;
    }

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public void setTickStyle(TickStyle tickStyle) {
        this.tickStyle = tickStyle;
    }

    public AxisTitleStyle getTitleStyle() {
        return titleStyle;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
