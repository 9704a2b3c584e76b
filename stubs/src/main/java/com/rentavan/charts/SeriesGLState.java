package com.rentavan.charts;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the type of Series.p (y.java leaves its name open): b() tells whether the series needs new
 * calculations, a(...) draws it and c() ends its frame.
 */
interface SeriesGLState {
    boolean b();

    void a(ai painter, SChartGLDrawer drawer);

    void c();
}
