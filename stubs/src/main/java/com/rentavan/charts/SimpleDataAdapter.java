package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * a data adapter that keeps the points it is given, in order.
 */
public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
    private final List<Data<Tx, Ty>> points = new ArrayList<Data<Tx, Ty>>();

    public void add(Data<Tx, Ty> point) {
        points.add(point);
    }

    public void addAll(Collection<? extends Data<Tx, Ty>> newPoints) {
        points.addAll(newPoints);
    }

    @Override
    public List<Data<Tx, Ty>> getDataPointsForDisplay() {
        return new ArrayList<Data<Tx, Ty>>(points);
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public void clear() {
        points.clear();
    }
}
