package com.rentavan.charts;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * here only the holder of the title positions the app picks in AxisTitleStyle.
 */
public class Title {
    public enum Position { CENTER, TOP_OR_RIGHT }

    private Title() {
    }
}
