package com.rentavan.charts;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the text view a Tooltip shows.
 */
public class DefaultTooltipView extends TextView {
    DefaultTooltipView(Context context) {
        super(context);
    }
}
