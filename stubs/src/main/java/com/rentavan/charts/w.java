package com.rentavan.charts;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the chart model y draws: c the series, d the calculation points, a(Bitmap) takes a screenshot.
 */
abstract class w {
    List<Series<?>> c;
    CalculationPoints d;

    abstract void a(Bitmap screenshot);

    abstract Context getContext();
}
