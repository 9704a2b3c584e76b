/*
 * Checks with Robolectric and native graphics, so text is measured with real fonts, that
 * AutoResizeTextView shrinks a long line to fit a 200 × 60 px layout and returns to its set size
 * for a short one.
 */
package com.pelsavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A display label: a one-line text that must fit the label's width. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoResizeTextViewTest {

    @Test
    public void shrinksALongTextToFitItsWidthAndGrowsBackForAShortOne() {
        AutoResizeTextView label = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        label.setSingleLine(true);
        // Set in pixels so density does not scale it; 40 is the size the label must come back to.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f);
        label.setText("Insulation resistance 550 MOhm");
        // An exact measure followed by layout is what lets the label fit its text.
        label.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        label.layout(0, 0, 200, 60);

        assertTrue(label.getTextSize() < 40f);
        // The room for the text is the width less the compound padding on both sides.
        int width = 200 - label.getCompoundPaddingLeft() - label.getCompoundPaddingRight();
        assertTrue(label.getPaint().measureText(label.getText().toString()) <= width);

        label.setText("OK");
        // A delta of 0 demands the exact set size back, not just a larger one.
        assertEquals(40f, label.getTextSize(), 0f);
    }
}
