package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the look of an annotation. The background colour fills a text's box and is the colour of a
 * line annotation; the text size is in sp.
 */
public class AnnotationStyle {
    int backgroundColor = Color.GRAY;
    int textColor = Color.BLACK;
    private float textSize = 12f;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
