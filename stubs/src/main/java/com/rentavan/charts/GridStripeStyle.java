package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the stripes between gridlines, which this plain stand-in does not draw.
 */
public class GridStripeStyle {
    boolean gridStripesShown = false;

    public void setGridStripesShown(boolean shown) {
        gridStripesShown = shown;
    }
}
