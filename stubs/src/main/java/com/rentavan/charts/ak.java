package com.rentavan.charts;

import android.opengl.GLSurfaceView;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the renderer type y implements.
 */
interface ak extends GLSurfaceView.Renderer {
}
