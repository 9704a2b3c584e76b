package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * a colour split into the red (b), green (c), blue (d) and alpha (e) parts, 0 to 1, that y passes
 * to glClearColor.
 */
class ah {
    final float b;
    final float c;
    final float d;
    final float e;

    ah(int color) {
        b = Color.red(color) / 255f;
        c = Color.green(color) / 255f;
        d = Color.blue(color) / 255f;
        e = Color.alpha(color) / 255f;
    }
}
