package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the bars of a ColumnSeries. Bars are filled flat with the area colour (the gradient colours are
 * kept but not drawn) and outlined with the line colour.
 */
public class ColumnSeriesStyle extends SeriesStyle {
    private int lineColor = 0xFF2E7D32;
    int lineColorBelowBaseline = 0xFF2E7D32;
    private int areaColor = 0xFF66BB6A;
    int areaColorBelowBaseline = 0xFF66BB6A;
    int areaColorGradient = 0xFF66BB6A;
    int areaColorGradientBelowBaseline = 0xFF66BB6A;

    ColumnSeriesStyle() {
        super(FillStyle.FLAT);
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

    public int getAreaColor() {
        return areaColor;
    }

    public void setAreaColor(int color) {
        areaColor = color;
    }

    public void setAreaColorBelowBaseline(int color) {
        areaColorBelowBaseline = color;
    }

    public void setAreaColorGradient(int color) {
        areaColorGradient = color;
    }

    public void setAreaColorGradientBelowBaseline(int color) {
        areaColorGradientBelowBaseline = color;
    }
}
