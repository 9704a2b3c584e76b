package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * an immutable [minimum, maximum] pair of an axis.
 */
public class NumberRange {
    private final Double minimum;
    private final Double maximum;

    public NumberRange(Double minimum, Double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }
}
