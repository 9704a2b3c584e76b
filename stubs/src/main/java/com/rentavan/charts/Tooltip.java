package com.rentavan.charts;

import android.view.View;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the tooltip of a tracked series, handed to ShinobiChart.OnTrackingInfoChangedForTooltipListener.
 * This plain chart tracks no touches, so it makes none; the type is here for the app's listener.
 */
public class Tooltip {
    private final DefaultTooltipView view;
    private final Series<?> trackedSeries;
    DataPoint<?, ?> center;

    Tooltip(DefaultTooltipView view, Series<?> trackedSeries) {
        this.view = view;
        this.trackedSeries = trackedSeries;
    }

    public View getView() {
        return view;
    }

    public Series<?> getTrackedSeries() {
        return trackedSeries;
    }

    public void setCenter(DataPoint<?, ?> center) {
        this.center = center;
    }
}
