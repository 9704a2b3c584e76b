package com.rentavan.charts;

import android.graphics.Color;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the title of an axis. The text size is in sp, margin and padding in dp.
 */
public class AxisTitleStyle {
    Title.Position position = Title.Position.CENTER;
    float margin = 0f;
    float padding = 0f;
    float textSize = 14f;
    int textColor = Color.BLACK;

    public void setPosition(Title.Position position) {
        this.position = position;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
