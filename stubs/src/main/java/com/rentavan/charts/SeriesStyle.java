package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * what the line and column styles share.
 */
public abstract class SeriesStyle {
    public enum FillStyle { NONE, FLAT }

    FillStyle fillStyle;

    SeriesStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }
}
