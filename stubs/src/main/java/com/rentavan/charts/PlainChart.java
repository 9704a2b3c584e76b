package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the chart library com.rentavan.charts (a commercial library that no registry serves):
 * the chart behind ShinobiChart, owned by one ChartView. It keeps the axes, series, style,
 * annotations and listeners it is given and draws them plainly: axes with ticks, labels and
 * titles, series as lines or bars, annotations as lines, texts and child views. No listener fires
 * from the setters, addSeries or redrawChart: OnAxisRangeChangeListener fires only from
 * NumberAxis.requestCurrentDisplayedRange, OnTickMarkUpdateListener while ticks are drawn, and the
 * tooltip listener is only kept, as nothing here tracks touches.
 */
final class PlainChart implements ShinobiChart {
    private final ChartView view;
    private final AnnotationsManager annotationsManager;
    private ChartStyle style = new ChartStyle();
    private Axis<?, ?> xAxis;
    private Axis<?, ?> yAxis;
    private final List<Axis<?, ?>> otherYAxes = new ArrayList<Axis<?, ?>>();
    private final List<Series<?>> series = new ArrayList<Series<?>>();
    private volatile OnAxisRangeChangeListener axisRangeChangeListener;
    private volatile OnTickMarkUpdateListener tickMarkUpdateListener;
    private volatile OnTrackingInfoChangedForTooltipListener trackingInfoChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PlainChart(ChartView view) {
        this.view = view;
        this.annotationsManager = new AnnotationsManager(view);
    }

    @Override
    public void setLicenseKey(String key) {
        // The key is not looked at.
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(ChartStyle style) {
        this.style = style;
    }

    @Override
    public void setXAxis(Axis<?, ?> axis) {
        if (axis != xAxis)
            detach(xAxis);
        xAxis = attach(axis, true);
    }

    @Override
    public void removeXAxis(Axis<?, ?> axis) {
        if (axis == xAxis) {
            detach(xAxis);
            xAxis = null;
        }
    }

    @Override
    public void setYAxis(Axis<?, ?> axis) {
        if (axis != yAxis)
            detach(yAxis);
        yAxis = attach(axis, false);
    }

    @Override
    public void addYAxis(Axis<?, ?> axis) {
        otherYAxes.add(attach(axis, false));
    }

    @Override
    public void removeYAxis(Axis<?, ?> axis) {
        if (axis == yAxis) {
            detach(yAxis);
            yAxis = null;
        } else if (otherYAxes.remove(axis)) {
            detach(axis);
        }
    }

    private Axis<?, ?> attach(Axis<?, ?> axis, boolean isXAxis) {
        axis.chart = this;
        axis.isXAxis = isXAxis;
        return axis;
    }

    private void detach(Axis<?, ?> axis) {
        if (axis != null && axis.chart == this) {
            axis.chart = null;
            annotationsManager.removeOn(axis);
        }
    }

    @Override
    public List<Series<?>> getSeries() {
        return Collections.unmodifiableList(new ArrayList<Series<?>>(series));
    }

    @Override
    public void addSeries(Series<?> s, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        if (s instanceof CartesianSeries)
            ((CartesianSeries<?>) s).setAxes(xAxis, yAxis);
        series.add(s);
    }

    @Override
    public void removeSeries(Series<?> s) {
        series.remove(s);
    }

    @Override
    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    @Override
    public void redrawChart() {
        view.requestLayout();
        view.invalidate();
    }

    @Override
    public void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener) {
        axisRangeChangeListener = listener;
    }

    @Override
    public void setOnTickMarkUpdateListener(OnTickMarkUpdateListener listener) {
        tickMarkUpdateListener = listener;
    }

    @Override
    public void setOnTrackingInfoChangedForTooltipListener(OnTrackingInfoChangedForTooltipListener listener) {
        trackingInfoChangedListener = listener;
    }

    /** Called by an axis of this chart after its displayed range changed. */
    void displayedRangeChanged(Axis<?, ?> axis) {
        OnAxisRangeChangeListener listener = axisRangeChangeListener;
        if (listener != null)
            listener.onAxisRangeChange(axis);
        redrawChart();
    }

    private List<Axis<?, ?>> axes() {
        List<Axis<?, ?>> axes = new ArrayList<Axis<?, ?>>();
        if (xAxis != null)
            axes.add(xAxis);
        if (yAxis != null)
            axes.add(yAxis);
        axes.addAll(otherYAxes);
        return axes;
    }

    // ---- geometry ----

    private float dp(float value) {
        return value * metrics().density;
    }

    private float sp(float value) {
        return value * metrics().scaledDensity;
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    /** Which edge of the plot area an axis sits on. */
    private static boolean onFarSide(Axis<?, ?> axis) {
        return axis.position == Axis.Position.REVERSE;
    }

    /** The room an axis takes outside the plot area: ticks, labels and title. */
    private float axisSize(Axis<?, ?> axis) {
        TickStyle ticks = axis.getStyle().getTickStyle();
        String expected = axis.expectedLongestLabel != null ? axis.expectedLongestLabel : "-0000.0";
        String[] lines = expected.split("\n");
        paint.setTextSize(sp(ticks.labelTextSize));
        float labels;
        if (axis.isXAxis) {
            labels = lines.length * paint.getFontSpacing();
        } else {
            labels = 0;
            for (String line : lines)
                labels = Math.max(labels, paint.measureText(line));
        }
        float size = dp(ticks.lineLength + ticks.tickGap + 4);
        if (ticks.labelsShown)
            size += labels;
        if (axis.title != null && !axis.title.isEmpty()) {
            AxisTitleStyle titleStyle = axis.getStyle().getTitleStyle();
            paint.setTextSize(sp(titleStyle.textSize));
            size += paint.getFontSpacing() + dp(titleStyle.margin + titleStyle.padding);
        }
        return size;
    }

    @Override
    public Rect getPlotAreaRect() {
        float[] sides = {dp(8), dp(8), dp(8), dp(8)}; // left, top, right, bottom
        for (Axis<?, ?> axis : axes()) {
            int side = axis.isXAxis ? (onFarSide(axis) ? 1 : 3) : (onFarSide(axis) ? 2 : 0);
            sides[side] = Math.max(sides[side], axisSize(axis));
        }
        int left = Math.round(sides[0]);
        int top = Math.round(sides[1]);
        int right = Math.max(left, view.getWidth() - Math.round(sides[2]));
        int bottom = Math.max(top, view.getHeight() - Math.round(sides[3]));
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return new Rect(0, 0, 0, 0);
        return new Rect(left, top, right, bottom);
    }

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private static float toPixel(Axis<?, ?> axis, double value, Rect plot) {
        double min = axis.displayedMinimum();
        double fraction = (value - min) / (axis.displayedMaximum() - min);
        if (axis.isXAxis)
            return (float) (plot.left + fraction * plot.width());
        return (float) (plot.bottom - fraction * plot.height());
    }

    /** Tick values: steps of 1, 2 or 5 times a power of ten, about five over the range. */
    private static List<Double> tickValues(Axis<?, ?> axis) {
        List<Double> values = new ArrayList<Double>();
        double min = axis.displayedMinimum();
        double max = axis.displayedMaximum();
        if (!(max > min) || Double.isInfinite(max - min))
            return values;
        double step = tickStep(axis);
        for (long i = (long) Math.ceil(min / step); i * step <= max; i++)
            values.add(i * step);
        return values;
    }

    private static double tickStep(Axis<?, ?> axis) {
        double rough = (axis.displayedMaximum() - axis.displayedMinimum()) / 5;
        double power = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / power;
        return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
    }

    /** The label format's text, or the value with as many decimals as the tick step has. */
    private static String labelText(Axis<?, ?> axis, double value) {
        if (axis.labelFormat != null)
            return axis.labelFormat.format(value);
        int decimals = (int) Math.max(0, -Math.floor(Math.log10(tickStep(axis))));
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }

    // ---- drawing ----

    void draw(Canvas canvas) {
        Rect plot = getPlotAreaRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.backgroundColor);
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
        paint.setColor(style.canvasBackgroundColor);
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
        paint.setColor(style.plotAreaBackgroundColor);
        canvas.drawRect(plot, paint);
        if (plot.isEmpty())
            return;

        for (Axis<?, ?> axis : axes())
            drawGridlines(canvas, axis, plot);

        canvas.save();
        canvas.clipRect(plot);
        drawColumns(canvas, plot);
        for (Series<?> s : series) {
            if (s instanceof LineSeries && drawable((LineSeries) s))
                drawLine(canvas, (LineSeries) s, plot);
        }
        for (Annotation annotation : annotationsManager.annotations)
            drawAnnotation(canvas, annotation, plot);
        canvas.restore();

        for (Axis<?, ?> axis : axes())
            drawAxis(canvas, axis, plot);
    }

    private boolean drawable(CartesianSeries<?> s) {
        return s.getDataAdapter() != null && s.getXAxis() != null && s.getXAxis().chart == this
                && s.getYAxis() != null && s.getYAxis().chart == this;
    }

    private void drawGridlines(Canvas canvas, Axis<?, ?> axis, Rect plot) {
        GridlineStyle gridlines = axis.getStyle().getGridlineStyle();
        if (!gridlines.gridlinesShown)
            return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(gridlines.lineColor);
        paint.setStrokeWidth(dp(gridlines.lineWidth));
        for (double value : tickValues(axis)) {
            float at = toPixel(axis, value, plot);
            if (axis.isXAxis)
                canvas.drawLine(at, plot.top, at, plot.bottom, paint);
            else
                canvas.drawLine(plot.left, at, plot.right, at, paint);
        }
    }

    private void drawAxis(Canvas canvas, Axis<?, ?> axis, Rect plot) {
        AxisStyle axisStyle = axis.getStyle();
        TickStyle ticks = axisStyle.getTickStyle();
        boolean far = onFarSide(axis);
        // edge: where the axis line is; out: +1 or -1, the direction away from the plot area
        float edge = axis.isXAxis ? (far ? plot.top : plot.bottom) : (far ? plot.right : plot.left);
        int out = axis.isXAxis ? (far ? -1 : 1) : (far ? 1 : -1);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axisStyle.lineColor);
        paint.setStrokeWidth(dp(1));
        if (axis.isXAxis)
            canvas.drawLine(plot.left, edge, plot.right, edge, paint);
        else
            canvas.drawLine(edge, plot.top, edge, plot.bottom, paint);

        float tickEnd = edge + out * dp(ticks.lineLength);
        float labelStart = tickEnd + out * dp(ticks.tickGap + 2);
        float outermost = labelStart;
        for (double value : tickValues(axis)) {
            float at = toPixel(axis, value, plot);
            if (ticks.majorTicksShown) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ticks.lineColor);
                paint.setStrokeWidth(dp(ticks.lineWidth));
                if (axis.isXAxis)
                    canvas.drawLine(at, edge, at, tickEnd, paint);
                else
                    canvas.drawLine(edge, at, tickEnd, at, paint);
            }
            if (!ticks.labelsShown)
                continue;
            TickMark tickMark = new TickMark(labelText(axis, value));
            OnTickMarkUpdateListener listener = tickMarkUpdateListener;
            if (listener != null)
                listener.onUpdateTickMark(tickMark, axis);
            String text = tickMark.getLabelText() != null ? tickMark.getLabelText() : "";
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ticks.labelColor);
            paint.setTextSize(sp(ticks.labelTextSize));
            outermost = out > 0 ? Math.max(outermost, drawLabel(canvas, text, axis.isXAxis, at, labelStart, out))
                    : Math.min(outermost, drawLabel(canvas, text, axis.isXAxis, at, labelStart, out));
        }

        if (axis.title == null || axis.title.isEmpty())
            return;
        AxisTitleStyle titleStyle = axisStyle.getTitleStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(titleStyle.textColor);
        paint.setTextSize(sp(titleStyle.textSize));
        boolean atEnd = titleStyle.position == Title.Position.TOP_OR_RIGHT;
        float across = outermost + out * (dp(titleStyle.margin + titleStyle.padding) + paint.getFontSpacing() / 2);
        float baselineOffset = -(paint.ascent() + paint.descent()) / 2;
        if (axis.isXAxis) {
            paint.setTextAlign(atEnd ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(axis.title, atEnd ? plot.right : plot.exactCenterX(), across + baselineOffset, paint);
        } else {
            canvas.save();
            canvas.rotate(-90, across, plot.exactCenterY());
            // rotated, the plot's top is to the right of the rotation centre
            paint.setTextAlign(atEnd ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(axis.title, atEnd ? across + plot.height() / 2f : across,
                    plot.exactCenterY() + baselineOffset, paint);
            canvas.restore();
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Draws a label of one or more lines outside the axis; returns its outer edge. */
    private float drawLabel(Canvas canvas, String text, boolean isXAxis, float at, float start, int out) {
        String[] lines = text.split("\n");
        float spacing = paint.getFontSpacing();
        if (isXAxis) {
            paint.setTextAlign(Paint.Align.CENTER);
            float top = out > 0 ? start : start - lines.length * spacing;
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], at, top + i * spacing - paint.ascent(), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return out > 0 ? top + lines.length * spacing : top;
        }
        paint.setTextAlign(out > 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float top = at - lines.length * spacing / 2;
        float widest = 0;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], start, top + i * spacing - paint.ascent(), paint);
            widest = Math.max(widest, paint.measureText(lines[i]));
        }
        paint.setTextAlign(Paint.Align.LEFT);
        return start + out * widest;
    }

    private void drawLine(Canvas canvas, LineSeries s, Rect plot) {
        Path path = new Path();
        boolean first = true;
        for (Data<?, ?> point : s.getDataAdapter().getDataPointsForDisplay()) {
            if (point.getX() == null || point.getY() == null)
                continue;
            float x = toPixel(s.getXAxis(), number(point.getX()), plot);
            float y = toPixel(s.getYAxis(), number(point.getY()), plot);
            if (first)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
            first = false;
        }
        LineSeriesStyle lineStyle = s.getStyle();
        float baseline = Math.max(plot.top, Math.min(plot.bottom, toPixel(s.getYAxis(), 0, plot)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(lineStyle.lineWidth));
        canvas.save();
        canvas.clipRect(plot.left, plot.top, plot.right, baseline);
        paint.setColor(lineStyle.getLineColor());
        canvas.drawPath(path, paint);
        canvas.restore();
        canvas.save();
        canvas.clipRect(plot.left, baseline, plot.right, plot.bottom);
        paint.setColor(lineStyle.lineColorBelowBaseline);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Bars of all column series: each x slot (the smallest gap between x values, or 1) is shared
     * side by side by the series, those with the same stack id taking one place and piling up.
     */
    private void drawColumns(Canvas canvas, Rect plot) {
        List<ColumnSeries> columns = new ArrayList<ColumnSeries>();
        List<Object> places = new ArrayList<Object>();
        List<Double> xs = new ArrayList<Double>();
        for (Series<?> s : series) {
            if (!(s instanceof ColumnSeries) || !drawable((ColumnSeries) s))
                continue;
            ColumnSeries column = (ColumnSeries) s;
            columns.add(column);
            Object place = column.stackId != null ? column.stackId : column;
            if (!places.contains(place))
                places.add(place);
            for (Data<?, ?> point : column.getDataAdapter().getDataPointsForDisplay()) {
                if (point.getX() != null)
                    xs.add(number(point.getX()));
            }
        }
        Collections.sort(xs);
        double slot = 1;
        boolean found = false;
        for (int i = 1; i < xs.size(); i++) {
            double gap = xs.get(i) - xs.get(i - 1);
            if (gap > 0 && (!found || gap < slot)) {
                slot = gap;
                found = true;
            }
        }
        double width = slot * 0.8 / Math.max(1, places.size());
        Map<String, double[]> piles = new HashMap<String, double[]>();
        for (ColumnSeries column : columns) {
            Object place = column.stackId != null ? column.stackId : column;
            int index = places.indexOf(place);
            ColumnSeriesStyle columnStyle = column.getStyle();
            for (Data<?, ?> point : column.getDataAdapter().getDataPointsForDisplay()) {
                if (point.getX() == null || point.getY() == null)
                    continue;
                double x = number(point.getX());
                double y = number(point.getY());
                String key = index + "@" + x;
                double[] pile = piles.get(key); // tops above and below 0
                if (pile == null) {
                    pile = new double[2];
                    piles.put(key, pile);
                }
                int side = y >= 0 ? 0 : 1;
                double base = pile[side];
                pile[side] = base + y;
                double left = x - slot * 0.4 + index * width;
                float l = toPixel(column.getXAxis(), left, plot);
                float r = toPixel(column.getXAxis(), left + width, plot);
                float from = toPixel(column.getYAxis(), base, plot);
                float to = toPixel(column.getYAxis(), base + y, plot);
                if (columnStyle.fillStyle == SeriesStyle.FillStyle.FLAT) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(y >= 0 ? columnStyle.getAreaColor() : columnStyle.areaColorBelowBaseline);
                    canvas.drawRect(l, Math.min(from, to), r, Math.max(from, to), paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(y >= 0 ? columnStyle.getLineColor() : columnStyle.lineColorBelowBaseline);
                canvas.drawRect(l, Math.min(from, to), r, Math.max(from, to), paint);
            }
        }
    }

    private void drawAnnotation(Canvas canvas, Annotation annotation, Rect plot) {
        AnnotationStyle annotationStyle = annotation.getStyle();
        if (annotation.view != null)
            return;
        float y = toPixel(annotation.yAxis, number(annotation.yValue), plot);
        if (annotation.text == null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(annotationStyle.backgroundColor);
            paint.setStrokeWidth(dp(annotation.thickness));
            canvas.drawLine(plot.left, y, plot.right, y, paint);
            return;
        }
        float x = toPixel(annotation.xAxis, number(annotation.xValue), plot);
        paint.setTextSize(sp(annotationStyle.getTextSize()));
        float halfWidth = paint.measureText(annotation.text) / 2 + dp(2);
        float halfHeight = paint.getFontSpacing() / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(annotationStyle.backgroundColor);
        canvas.drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, paint);
        paint.setColor(annotationStyle.textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(annotation.text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Centres each view annotation on its point; called when the chart view lays out. */
    void layoutViewAnnotations() {
        Rect plot = getPlotAreaRect();
        for (Annotation annotation : annotationsManager.annotations) {
            View child = annotation.view;
            if (child == null || plot.isEmpty())
                continue;
            int x = Math.round(toPixel(annotation.xAxis, number(annotation.xValue), plot));
            int y = Math.round(toPixel(annotation.yAxis, number(annotation.yValue), plot));
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            child.layout(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);
        }
    }
}
