package com.rentavan.charts;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the chart a ChartView shows (see PlainChart).
 */
public interface ShinobiChart {
    interface OnAxisRangeChangeListener {
        void onAxisRangeChange(Axis<?, ?> axis);
    }

    interface OnTickMarkUpdateListener {
        void onUpdateTickMark(TickMark tickMark, Axis<?, ?> axis);
    }

    interface OnTrackingInfoChangedForTooltipListener {
        void onTrackingInfoChanged(Tooltip tooltip, DataPoint<?, ?> dataPoint, DataPoint<?, ?> seriesPosition, DataPoint<?, ?> pixelPosition);
    }

    void setLicenseKey(String key);

    ChartStyle getStyle();

    void setStyle(ChartStyle style);

    /** The plot area in the chart view's pixels; empty while the view has no size. */
    Rect getPlotAreaRect();

    void setXAxis(Axis<?, ?> axis);

    void removeXAxis(Axis<?, ?> axis);

    /** Sets the primary y axis. */
    void setYAxis(Axis<?, ?> axis);

    /** Adds a further y axis beside the primary one. */
    void addYAxis(Axis<?, ?> axis);

    void removeYAxis(Axis<?, ?> axis);

    List<Series<?>> getSeries();

    void addSeries(Series<?> series, Axis<?, ?> xAxis, Axis<?, ?> yAxis);

    void removeSeries(Series<?> series);

    AnnotationsManager getAnnotationsManager();

    void redrawChart();

    void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener);

    void setOnTickMarkUpdateListener(OnTickMarkUpdateListener listener);

    void setOnTrackingInfoChangedForTooltipListener(OnTrackingInfoChangedForTooltipListener listener);
}
