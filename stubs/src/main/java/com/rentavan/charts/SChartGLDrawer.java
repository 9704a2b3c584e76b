package com.rentavan.charts;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the GL drawer. It draws nothing here, and endRender asks for no further frame, as there are no
 * animations.
 */
class SChartGLDrawer {
    SChartGLDrawer(boolean antiAliased, SChartGLErrorHandler errorHandler) {
    }

    /** Frees the drawer. */
    void a() {
    }

    void setPerformCalculations(boolean performCalculations) {
    }

    void beginRender(boolean clear) {
    }

    boolean endRender(AnimationManager animations) {
        return false;
    }

    void setFrameBufferSize(int width, int height) {
    }
}
