package com.rentavan.charts;

import android.util.Log;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the library's log; c(...) logs an error.
 */
class cp {
    static void c(String message) {
        Log.e("charts", message);
    }
}
