package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * a series drawn as a line through its points in the order they were added.
 */
public class LineSeries extends CartesianSeries<LineSeriesStyle> {
    public LineSeries() {
        super(new LineSeriesStyle());
    }
}
