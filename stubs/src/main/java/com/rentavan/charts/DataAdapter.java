package com.rentavan.charts;

import java.util.List;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the data source of a series.
 */
public abstract class DataAdapter<Tx, Ty> {
    /** The points in the order they were added: the same objects, in a copy of the list. */
    public abstract List<Data<Tx, Ty>> getDataPointsForDisplay();

    public abstract boolean isEmpty();

    public abstract void clear();
}
