package com.rentavan.charts;

/**
 * Stand-in for a package-private part of the chart library com.rentavan.charts (a commercial library that no registry serves), with only what its renderer y.java calls. Nothing in this stand-in creates a y:
 * the running animations, of which this stand-in has none.
 */
class AnimationManager {
}
