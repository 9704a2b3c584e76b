package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the view that shows one chart, inflated from layouts. It draws the chart plainly on a Canvas
 * (no OpenGL, no gestures); view annotations are its children.
 */
public class ChartView extends FrameLayout {
    private final PlainChart chart;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        chart = new PlainChart(this);
    }

    /** The same chart for the life of the view. */
    public ShinobiChart getShinobiChart() {
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        chart.layoutViewAnnotations();
    }
}
