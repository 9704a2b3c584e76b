package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * a series drawn against an x and a y axis, the ones given to ShinobiChart.addSeries.
 */
public abstract class CartesianSeries<T extends SeriesStyle> extends Series<T> {
    private Axis<?, ?> xAxis;
    private Axis<?, ?> yAxis;

    CartesianSeries(T style) {
        super(style);
    }

    void setAxes(Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    public Axis<?, ?> getYAxis() {
        return yAxis;
    }
}
