package com.rentavan.charts;

import android.view.View;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * a line, text or view placed on the chart at data values of two axes.
 */
public class Annotation {
    private final AnnotationStyle style = new AnnotationStyle();
    /** A horizontal line has only a y value and a thickness; a text has text; a view has view. */
    final Object xValue;
    final Object yValue;
    final float thickness;
    final String text;
    final View view;
    final Axis<?, ?> xAxis;
    final Axis<?, ?> yAxis;

    Annotation(Object xValue, Object yValue, float thickness, String text, View view, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        this.xValue = xValue;
        this.yValue = yValue;
        this.thickness = thickness;
        this.text = text;
        this.view = view;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public AnnotationStyle getStyle() {
        return style;
    }
}
