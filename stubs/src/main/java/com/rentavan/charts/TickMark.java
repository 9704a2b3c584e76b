package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * one labelled tick of an axis, handed to ShinobiChart.OnTickMarkUpdateListener before it is drawn.
 */
public class TickMark {
    public enum ClippingMode { TICKS_AND_LABELS_PERSIST }

    private String labelText;

    TickMark(String labelText) {
        this.labelText = labelText;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }
}
