package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * a series of data points drawn with a style.
 */
public abstract class Series<T extends SeriesStyle> {
    public enum SelectionMode { NONE }

    private final T style;
    private DataAdapter<?, ?> dataAdapter;
    SelectionMode selectionMode;
    boolean crosshairEnabled;

    /** What the renderer y.java drives for this series. This stand-in draws without y, so it stays null. */
    SeriesGLState p;

    Series(T style) {
        this.style = style;
    }

    public T getStyle() {
        return style;
    }

    public DataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(DataAdapter<?, ?> dataAdapter) {
        this.dataAdapter = dataAdapter;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }
}
