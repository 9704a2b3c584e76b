package com.rentavan.charts;

import java.text.NumberFormat;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * an axis of a chart. The plain chart has no gestures: the panning, zooming, bouncing, double-tap,
 * padding and clipping settings are kept but change nothing.
 */
public abstract class Axis<T extends Comparable<T>, U> {
    public enum DoubleTapBehavior { RESET_TO_DEFAULT_RANGE }

    public enum Position { NORMAL, REVERSE }

    private final AxisStyle style = new AxisStyle();
    String title;
    Position position = Position.NORMAL;
    NumberFormat labelFormat;
    String expectedLongestLabel;

    DoubleTapBehavior doubleTapBehavior;
    boolean gesturePanning;
    boolean momentumPanning;
    boolean gestureZooming;
    boolean momentumZooming;
    boolean bouncingAtLimits;
    boolean panningOutOfDefaultRange;
    boolean panningOutOfMaxRange;
    TickMark.ClippingMode tickMarkClippingModeHigh;
    TickMark.ClippingMode tickMarkClippingModeLow;
    U rangePaddingHigh;
    U rangePaddingLow;

    /** The chart the axis was set on, and whether it is its x axis; null while on none. */
    PlainChart chart;
    boolean isXAxis;

    /** The displayed range as numbers, for drawing. */
    abstract double displayedMinimum();

    abstract double displayedMaximum();

    public AxisStyle getStyle() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setLabelFormat(NumberFormat labelFormat) {
        this.labelFormat = labelFormat;
    }

    public void setExpectedLongestLabel(String label) {
        expectedLongestLabel = label;
    }

    public void setDoubleTapBehavior(DoubleTapBehavior behavior) {
        doubleTapBehavior = behavior;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanning = enable;
    }

    public void enableMomentumPanning(boolean enable) {
        momentumPanning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZooming = enable;
    }

    public void enableMomentumZooming(boolean enable) {
        momentumZooming = enable;
    }

    public void enableBouncingAtLimits(boolean enable) {
        bouncingAtLimits = enable;
    }

    public void allowPanningOutOfDefaultRange(boolean allow) {
        panningOutOfDefaultRange = allow;
    }

    public void allowPanningOutOfMaxRange(boolean allow) {
        panningOutOfMaxRange = allow;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        tickMarkClippingModeHigh = mode;
    }

    public void setTickMarkClippingModeLow(TickMark.ClippingMode mode) {
        tickMarkClippingModeLow = mode;
    }

    public void setRangePaddingHigh(U padding) {
        rangePaddingHigh = padding;
    }

    public void setRangePaddingLow(U padding) {
        rangePaddingLow = padding;
    }
}
