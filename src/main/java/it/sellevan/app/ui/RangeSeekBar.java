/*
 * Draws a two-thumb range selector and turns touches into a selected sub-range. The two selections
 * live only as fractions in 0..1, with normalizedMinValue never above normalizedMaxValue.
 * normalizedToScreen maps them to pixels for drawing and hit tests, screenToNormalized maps a
 * finger back while dragging, and normalizedToValue turns them into the caller's number type for
 * the listener. A touch-down picks a thumb through evalPressedThumb and moves update it through
 * trackTouchEvent. The listener hears on lift, and on every move too when notifyWhileDragging is
 * set; the setters change the fractions silently.
 */
package it.sellevan.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select [min, max] inside [absoluteMin, absoluteMax].
 * Values are kept normalized to 0..1 and converted back to T for the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * The listener gets values rebuilt from fractions; at either end it gets the very absolute
     * objects passed to the constructor.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private enum Thumb {
        MIN,
        MAX
    }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * Kept as doubles so that all arithmetic runs in double whatever T is.
     */
    private final double absoluteMin;
    private final double absoluteMax;

    /**
     * Both start at the ends, so a new bar selects the whole range.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    /**
     * Also decides which thumb onDraw fills as pressed.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final int barHeight;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();

        float density = context.getResources().getDisplayMetrics().density;
        // The radius also insets the track at each end, so a thumb at 0 or 1 is drawn whole.
        this.thumbRadius = 12 * density;
        this.lineHeight = 4 * density;
        this.barHeight = (int) (40 * density);
    }

    /**
     * Clamped to the absolute range and to the selected max. Does not notify the listener.
     */
    public void setSelectedMinValue(T value) {
        // Example: range 0..100 with max at 0.6; a value of 80 gives 0.8, cut to 0.6 so min meets
        // max; a value below 0 gives a negative fraction, raised to 0.
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    /**
     * Clamped to the absolute range and to the selected min. Does not notify the listener.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * True from the touch that grabs a thumb until the finger is lifted or the gesture is cancelled.
     */
    public boolean isDragging() {
        return pressedThumb != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is whatever the parent offers; height is barHeight unless the parent caps it, e.g.
        // a limit of 30 with an 80 px bar gives 30.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = barHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;

        // the whole range
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        // The track spans thumbRadius to width minus thumbRadius, the same span that
        // normalizedToScreen maps 0..1 onto.
        canvas.drawRect(thumbRadius, cy - lineHeight / 2, getWidth() - thumbRadius, cy + lineHeight / 2, paint);

        // the selected range
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);

        // Thumbs come after both bars so they sit on top.
        drawThumb(canvas, minX, cy, pressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, cy, pressedThumb == Thumb.MAX);
    }

    /**
     * Style and color are set on every call because the one Paint is shared with onDraw and with
     * the other thumb's stroke pass.
     */
    private void drawThumb(Canvas canvas, float x, float cy, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? Color.rgb(0x33, 0xB5, 0xE5) : Color.WHITE);
        canvas.drawCircle(x, cy, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, cy, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false and takes no part in the gesture.
        if (!isEnabled())
            return false;

        // Masking drops the pointer-index bits; secondary-pointer actions then match no case and
        // are only consumed.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only x counts, so a touch anywhere in the bar's height can grab a thumb.
                pressedThumb = evalPressedThumb(event.getX());
                // With no thumb under the finger, the event gets View's default handling and its
                // return value.
                if (pressedThumb == null)
                    return super.onTouchEvent(event);
                setPressed(true);
                // keeps a scrolling parent from taking the drag away
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event.getX());
                    if (notifyWhileDragging)
                        notifyListener();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    // The lift position is applied before the thumb is released, and the listener
                    // then hears once with the settled values, even if it already heard during the
                    // drag.
                    trackTouchEvent(event.getX());
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the values reached while dragging but does not notify.
                pressedThumb = null;
                setPressed(false);
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * The thumb under x, or null. When both are within reach, the nearer one wins, and on a tie
     * the one that can still move towards x.
     */
    private Thumb evalPressedThumb(float x) {
        // Reach is two radii from a thumb's center. Example: radius 24, min at 100 and max at 130;
        // a touch at 110 is 10 and 20 away, so MIN. With both stacked at 100, a touch at 90 picks
        // MIN and one at 110 picks MAX.
        float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        boolean minInReach = minDistance <= 2 * thumbRadius;
        boolean maxInReach = maxDistance <= 2 * thumbRadius;
        if (minInReach && maxInReach) {
            if (minDistance == maxDistance)
                return x < normalizedToScreen(normalizedMinValue) ? Thumb.MIN : Thumb.MAX;
            return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
        } else if (minInReach) {
            return Thumb.MIN;
        } else if (maxInReach) {
            return Thumb.MAX;
        }
        return null;
    }

    private void trackTouchEvent(float x) {
        // A finger past either end is clamped to 0 or 1 here.
        double value = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            // Each thumb stops at the other instead of crossing it.
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else if (pressedThumb == Thumb.MAX) {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
    }

    private float normalizedToScreen(double normalized) {
        // Example: width 548 and radius 24 give 0 → 24, 0.5 → 274 and 1 → 524.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or when narrower than two thumbs, the span is not positive; returning 0
        // avoids dividing by it.
        if (width <= 0)
            return 0d;
        // Example with the numbers above: x 274 gives 250 / 500 = 0.5, and x 10 gives a negative
        // fraction raised to 0.
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    private double valueToNormalized(T value) {
        // Equal bounds would divide by zero, so every value maps to 0; other results are not
        // clamped here, the setters clamp them.
        if (absoluteMax == absoluteMin)
            return 0d;
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * Converts back to the boxed type of the absolute values.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Example: Integer range 0..100 at 0.333 gives 33.3, rounded to 33.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (normalized <= 0d)
            return absoluteMinValue;
        if (normalized >= 1d)
            return absoluteMaxValue;
        if (absoluteMinValue instanceof Double)
            return (T) Double.valueOf(v);
        if (absoluteMinValue instanceof Float)
            return (T) Float.valueOf((float) v);
        // Integral types round to the nearest whole number, with Short and Byte narrowed by a
        // cast.
        if (absoluteMinValue instanceof Long)
            return (T) Long.valueOf(Math.round(v));
        if (absoluteMinValue instanceof Integer)
            return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMinValue instanceof Short)
            return (T) Short.valueOf((short) Math.round(v));
        if (absoluteMinValue instanceof Byte)
            return (T) Byte.valueOf((byte) Math.round(v));
        // Any other Number type fails here, which is only reached when the listener is notified.
        throw new IllegalArgumentException("Number class " + absoluteMinValue.getClass().getName() + " is not supported");
    }

}
