package com.rentavan.charts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the annotations of one chart. Each call adds one; an annotation leaves the chart with either of
 * its axes (its view too), as the app makes new axes and adds its annotations again at each render.
 */
public class AnnotationsManager {
    private final ChartView chartView;
    final List<Annotation> annotations = new ArrayList<Annotation>();

    AnnotationsManager(ChartView chartView) {
        this.chartView = chartView;
    }

    /** A line across the plot area at yValue; thickness is in dp. */
    public Annotation addHorizontalLineAnnotation(Object yValue, float thickness, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        return add(new Annotation(null, yValue, thickness, null, null, xAxis, yAxis));
    }

    public Annotation addTextAnnotation(String text, Object xValue, Object yValue, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        return add(new Annotation(xValue, yValue, 0f, text, null, xAxis, yAxis));
    }

    /** The view becomes a child of the chart view, centred on (xValue, yValue). */
    public Annotation addViewAnnotation(View view, Object xValue, Object yValue, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation annotation = add(new Annotation(xValue, yValue, 0f, null, view, xAxis, yAxis));
        chartView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return annotation;
    }

    /** Drops the annotations placed on an axis that has left the chart, with their views. */
    void removeOn(Axis<?, ?> axis) {
        for (Iterator<Annotation> it = annotations.iterator(); it.hasNext(); ) {
            Annotation annotation = it.next();
            if (annotation.xAxis == axis || annotation.yAxis == axis) {
                if (annotation.view != null)
                    chartView.removeView(annotation.view);
                it.remove();
                chartView.invalidate();
            }
        }
    }

    private Annotation add(Annotation annotation) {
        annotations.add(annotation);
        chartView.invalidate();
        return annotation;
    }
}
