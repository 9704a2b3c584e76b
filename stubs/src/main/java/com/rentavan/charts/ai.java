package com.rentavan.charts;

import android.util.DisplayMetrics;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the series painter. a(...) gets the size of one pixel in GL units and the display metrics, e()
 * frees it; with no GL drawing here, both do nothing.
 */
class ai {
    void a(float pixelWidth, float pixelHeight, DisplayMetrics metrics) {
    }

    void e() {
    }
}
