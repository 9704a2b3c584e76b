package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * one x/y value of a series, as the app reads it back from a data adapter.
 */
public interface Data<Tx, Ty> {
    Tx getX();

    Ty getY();
}
