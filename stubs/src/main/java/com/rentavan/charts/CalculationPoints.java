package com.rentavan.charts;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the type of w.d (y.java leaves its name open); a() gives the calculation points of a frame.
 */
interface CalculationPoints {
    Iterable<ck> a();
}
