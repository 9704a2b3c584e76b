package com.pelsavik.android;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view: no line beyond getMaxLines(), no word
 * wider than the content width, and all lines within the content height. The text never grows
 * beyond its own size (from the layout or setTextSize) times the size adjustment. The fit runs on
 * size change, text change and setTextSizeAdjust.
 */
public class AutoResizeTextView extends TextView {
    /** The smallest size the text is shrunk to, in sp. */
    private static final float MIN_TEXT_SIZE_SP = 6f;

    /** The size the text has before fitting, in pixels. */
    private float maxTextSize;
    private float textSizeAdjust = 1f;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    /** Scales the size the text starts from before it is fitted: 0.5f halves it. */
    public void setTextSizeAdjust(float textSizeAdjust) {
        this.textSizeAdjust = textSizeAdjust;
        fit(getWidth(), getHeight());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fit(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth(), getHeight());
    }

    private void fit(int width, int height) {
        final CharSequence text = getText();
        final int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0 || text == null || text.length() == 0)
            return;

        float high = maxTextSize * textSizeAdjust;
        float low = Math.min(high, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        if (!fits(text, high, availableWidth, availableHeight)) {
            // binary search to half a pixel; low is the largest size known to fit (or the minimum)
            while (high - low > 0.5f) {
                final float middle = (low + high) / 2;
                if (fits(text, middle, availableWidth, availableHeight))
                    low = middle;
                else
                    high = middle;
            }
            high = low;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, high);
    }

    @SuppressWarnings("deprecation")
    private boolean fits(CharSequence text, float size, int width, int height) {
        final TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width)
                return false;
        }
        final StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        final int maxLines = getMaxLines();
        return (maxLines < 0 || layout.getLineCount() <= maxLines) && layout.getHeight() <= height;
    }
}
