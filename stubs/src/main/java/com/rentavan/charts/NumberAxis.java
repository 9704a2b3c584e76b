package com.rentavan.charts;

import android.graphics.Rect;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * an axis of numbers. The displayed range starts as the default range and changes only through
 * setDefaultRange and requestCurrentDisplayedRange; only the latter tells the chart's
 * OnAxisRangeChangeListener, with this very axis.
 */
public class NumberAxis extends Axis<Double, Double> {
    private NumberRange currentRange;

    public NumberAxis(NumberRange defaultRange) {
        setDefaultRange(defaultRange);
    }

    public void setDefaultRange(NumberRange defaultRange) {
        this.currentRange = defaultRange;
    }

    public NumberRange getCurrentDisplayedRange() {
        return currentRange;
    }

    /** Shows [min, max] if min is below max; returns whether it did. */
    public boolean requestCurrentDisplayedRange(Double min, Double max) {
        if (min == null || max == null || !(min < max))
            return false;
        currentRange = new NumberRange(min, max);
        PlainChart owner = chart;
        if (owner != null)
            owner.displayedRangeChanged(this);
        return true;
    }

    /**
     * The value at a pixel of the chart view, mapped over the plot area; the range's minimum while
     * the axis is on no chart or the view has no size yet.
     */
    public Double getUserValueForPixelValue(float pixel) {
        double min = displayedMinimum();
        double max = displayedMaximum();
        PlainChart owner = chart;
        if (owner == null)
            return min;
        Rect plot = owner.getPlotAreaRect();
        if (isXAxis)
            return plot.width() > 0 ? min + (pixel - plot.left) * (max - min) / plot.width() : min;
        return plot.height() > 0 ? min + (plot.bottom - pixel) * (max - min) / plot.height() : min;
    }

    @Override
    double displayedMinimum() {
        return currentRange.getMinimum();
    }

    @Override
    double displayedMaximum() {
        return currentRange.getMaximum();
    }
}
