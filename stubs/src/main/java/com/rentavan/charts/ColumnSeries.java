package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * a series drawn as bars from 0 to each point. Column series of the same chart share each x slot
 * side by side; series with the same stack id share one place in it, their bars piled up.
 */
public class ColumnSeries extends CartesianSeries<ColumnSeriesStyle> {
    Integer stackId;

    public ColumnSeries() {
        super(new ColumnSeriesStyle());
    }

    public void setStackId(Integer stackId) {
        this.stackId = stackId;
    }
}
