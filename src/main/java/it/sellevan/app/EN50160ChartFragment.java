/*
 * Plots one column per measure from an EN50160 evaluation of a recording, with each column's
 * height set to that result's ratio. buildSeries asks EN50160Utils.getResults for two lists and
 * keeps the second as the chart data, placing item i at x = i on a fixed 0–110 y range. While that
 * runs, the marker seek bar, time annotation and annotation containers are hidden and a progress
 * view is shown; the progress view is hidden again at the end. The tooltip and the x-axis tick
 * labels both map an integer x back into worstResults to show a name and ratio, so they depend on
 * buildSeries having filled that list. setData clears the started flag, and until it does,
 * repeated buildSeries calls do nothing.
 */
package it.sellevan.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.DefaultTooltipView;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;
import com.rentavan.charts.Title;
import com.rentavan.charts.Tooltip;
import com.pelsavik.android.IntegerUtils;

import it.sellevan.app.core.EN50160Utils;
import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.RecordingDataSource;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EN50160ChartFragment extends ChartFragment {

    /**
     * First of the two lists returned by EN50160Utils.getResults; the whole pair also goes to the
     * right drawer.
     */
    private ArrayList<EN50160Utils.Result> allResults;
    /**
     * Second list from getResults; its order fixes each column's x position, and the tooltip and
     * tick-label listeners index it by x.
     */
    private ArrayList<EN50160Utils.Result> worstResults;

    /**
     * Lets the body of buildSeries run once per setData call; setData resets it to false.
     */
    private boolean buildSeriesAlreadyStarted = false;

    @Override
    public String getXAxisTitle() {
        // An empty title makes reloadXAxisWithRange skip setTitle, because it only applies
        // non-empty titles; the tick labels carry the names instead.
        return "";
    }

    @Override
         public Object readDataBlock(ModuleConfigurator modulConfig) {
        return modulConfig.getDatablock();
    }

    @Override
    protected Series buildNewSeries() {
        SimpleDataAdapter<Double, Double> dataAdapter = new SimpleDataAdapter<>();

        ColumnSeries cs = new ColumnSeries();
        cs.setSelectionMode(Series.SelectionMode.NONE);
        cs.setDataAdapter(dataAdapter);
        // Every series built here shares stack id 1.
        cs.setStackId(1);
        cs.setCrosshairEnabled(true);

        return cs;
    }

    @Override
    protected synchronized void buildSeries() {
        // Together with synchronized, a second call before the next setData returns at once
        // instead of recomputing.
        if (!buildSeriesAlreadyStarted) {
            buildSeriesAlreadyStarted = true;

            final RecordingDataSource rds = (RecordingDataSource) dataSource;

            dataSerie = new ArrayList<>();

            // Needs the fragment's view to exist, since getView() is dereferenced directly.
            final View progressDiag = getView().findViewById(R.id.chart_progress_dialog);
            final Activity a = getActivity();
            // Visibility changes go through runOnUiThread, so they reach the views on the UI
            // thread whatever thread calls buildSeries.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    markerSeekBar.setVisibility(View.GONE);
                    timeAnnotation.setVisibility(View.GONE);

                    for (ViewGroup vg : annotationsContainers)
                        vg.setVisibility(View.GONE);

                    progressDiag.setVisibility(View.VISIBLE);
                }
            });
            final TextView pdTitle = (TextView)progressDiag.findViewById(R.id.chart_progress_dialog_description);
            // Index 0 must hold all results and index 1 the worst ones; a list with fewer than two
            // elements makes the get calls below throw.
            final ArrayList<ArrayList<EN50160Utils.Result>> results = EN50160Utils.getResults(rds, pdTitle, a);

            allResults = results.get(0);
            worstResults = results.get(1);


            // One unit of margin on each side, e.g. 5 worst results give -1..5, so columns at 0..4
            // sit fully inside.
            xRange = new NumberRange(-1d, (double) worstResults.size());
            // Fixed scale that leaves headroom above 100% ratios.
            yRange = new NumberRange(0.0d, 110.0d);

            yRangeSecondary = null;

            // Each item holds a single value, the ratio, paired with the result's measure.
            for (EN50160Utils.Result r : worstResults) {
                ArrayList<Object> values = new ArrayList<>();
                values.add(r.getRatio());
                dataSerie.add(new DataSeriesItem(r.getMeasure(), values));
            }

            // Items without values are skipped; each item built above has one value, so its x is
            // simply its position i.
            for (int i = 0; i < dataSerie.size(); i++) {
                DataSeriesItem dsi = dataSerie.get(i);

                if (dsi.getValues() == null || dsi.getValues().isEmpty())
                    continue;

                dsi.setXValue(0, (double) i);
            }

            // The listeners read worstResults through this reference at call time, so they see
            // whatever the latest buildSeries stored.
            final EN50160ChartFragment fakeThis = this;

            chartView.getShinobiChart().setOnTrackingInfoChangedForTooltipListener(new ShinobiChart.OnTrackingInfoChangedForTooltipListener() {
                @Override
                public void onTrackingInfoChanged(Tooltip tooltip, DataPoint trackedDataPoint,
                                                  DataPoint trackedSeriesPosition,
                                                  DataPoint interpolatedPixelPosition) {
                    // Anchors the tooltip on the tracked series point rather than the touch
                    // position.
                    tooltip.setCenter(trackedSeriesPosition);


                    DefaultTooltipView tooltipView = (DefaultTooltipView) tooltip.getView();

                    CartesianSeries<?> series = (CartesianSeries<?>) tooltip.getTrackedSeries();
                    NumberAxis xaxis = (NumberAxis) series.getXAxis();
                    NumberAxis yaxis = (NumberAxis) series.getYAxis();




                    StringBuilder sb = new StringBuilder();
                    sb.setLength(0);

                    // Truncating the tracked x gives the index into worstResults; an out-of-range
                    // index drops the name line and shows only the value.
                    int i = ((Double)trackedDataPoint.getX()).intValue();
                    if (fakeThis.worstResults != null && i >= 0 && i < fakeThis.worstResults.size()) {
                        sb.append(fakeThis.worstResults.get(i).getMeasure().getName());
                        sb.append("\n");
                    }

                    Double yValue = (Double)trackedDataPoint.getY();
                    // Rounds to one decimal, e.g. 97.46 becomes 974.6, rounds to 975, then 97.5.
                    yValue = Math.round(yValue * 10d) / 10d;

                    sb.append(String.format(Locale.getDefault(), "%1$.1f%%", yValue));
                    tooltipView.setText(sb.toString());
                }
            });

            ((MainActivity)getActivity()).loadSubDataInRightDrawer(getString(R.string.en50160), results);
            // Progress view is hidden only after the drawer has been given the results.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDiag.setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    protected void styleSeries(final DataSeriesItem dataItem) {
        final Series series = dataItem.getSeries();

        if (series != null) {
            ColumnSeriesStyle style = (ColumnSeriesStyle) series.getStyle();

            if (dataItem.getMeasure() != null && dataItem.getMeasure().getColor() != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                int color = Color.parseColor(dataItem.getMeasure().getColor());

                // readSeriesColor later reads this line color, so annotation swatches match the
                // columns.
                style.setLineColor(color);

                // Fill, gradient and below-baseline colors are all set to the same value so the
                // column is one solid color.
                style.setAreaColor(color);
                style.setAreaColorGradient(color);
                style.setAreaColorGradientBelowBaseline(color);
                style.setAreaColorBelowBaseline(color);

                style.setLineColorBelowBaseline(color);
            }
        }
    }

    @Override
    protected void updateTimeAnnotation(long x) {
        // Nothing to annotate without a fragment host or with no items.
        if (getActivity() == null || dataSerie.size() <= 0)
            return;

        // Clamps x into [0, size-1], e.g. with 4 items x = 7 becomes 3 and x = -2 becomes 0.
        if (x < 0)
            x = 0l;

        if (x >= dataSerie.size())
            x = dataSerie.size() - 1;

        DataSeriesItem item = dataSerie.get((int)x);
        Series s = item.getSeries();

        Double y = null;
        Measure m = item.getMeasure();

        if (item.getValues() != null && !item.getValues().isEmpty()) {

            y = (Double) item.getValues().get(0);
        }

        timeAnnotation.setText(m.getName());

        for (ViewGroup vg : annotationsContainers) {
            vg.removeAllViews();
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // An annotation is added only when the item has a measure and a series with data, and the
        // measure allows its value to be shown.
        if (m != null && s != null && !s.getDataAdapter().isEmpty() && !m.hideValueInAnnotation()) {
            int maxMeasureSelectable = ((MainActivity)getActivity()).getMaxMeasureSelectable();
            // maxMeasureSelectable / size is integer division before ceil, e.g. 8 / 3 gives 2, and
            // an empty container list throws here.
            double r0 = Math.ceil(maxMeasureSelectable / annotationsContainers.size());
            // The numerator is 0.0, so r1 is 0, or NaN when r0 is 0, which intValue also turns
            // into 0; with at least one container, idx is 0 and the annotation goes into the first
            // container.
            double r1 = Math.floor(0.0 / r0);
            int idx = Math.min(new Double(r1).intValue(), annotationsContainers.size() - 1);

            ViewGroup vg = annotationsContainers.get(idx);

            inflater.inflate(R.layout.chart_annotation, vg);

            // inflate appends to vg, so the newly added annotation is its last child.
            ViewGroup annotationView = (ViewGroup) vg.getChildAt(vg.getChildCount() - 1);
            annotationView.setTag(item);

            int color = readSeriesColor(s);
            annotationView.findViewById(R.id.chart_annotation_color).setBackgroundColor(color);

            ((TextView)annotationView.findViewById(R.id.chart_annotation_title)).setText(buildAnnotationTitle(item));

            if (y != null) {
                String text = "---";

                // Double.equals treats NaN as equal to NaN, so this check does catch NaN values,
                // which are shown as "---".
                if (!y.equals(Double.NaN))
                    text = String.format(Locale.getDefault(), "%.1f%%", y);

                ((TextView)annotationView.findViewById(R.id.chart_annotation_value)).setText(text);
            }

            applyOnClickAnnotation(annotationView, item);
        }

    }

    @Override
    protected int readSeriesColor(Series s) {
        // Assumes column series styles, as built by buildNewSeries.
        return ((ColumnSeriesStyle) s.getStyle()).getLineColor();
    }

    @Override
    protected void applyOnClickAnnotation(final ViewGroup annotationView, DataSeriesItem dataItem) {
    }

    @Override
    protected void updateAnnotationText(DataSeriesItem dataItem, Double y, View annotationView) {

    }

    @Override
    protected boolean hasRangeSeekBar() {
        return false;
    }

    @Override
    public synchronized void setData(MetaProtocol mp, Object dataSource, ArrayList<Measure> selectedMeasures) {
        // Cleared before super.setData so the next buildSeries recomputes for the new data instead
        // of returning early.
        buildSeriesAlreadyStarted = false;
        super.setData(mp, dataSource, selectedMeasures);
    }

    @Override
    protected void drawAnnotations() {
    }

    @Override
    protected void reloadXAxisWithRange(NumberRange nr) {
        nr = parseRange(nr);

        final ShinobiChart sc = chartView.getShinobiChart();
        if (xAxis != null)
            sc.removeXAxis(xAxis);

        xAxis = new NumberAxis(nr);
        xAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);

        // The x axis cannot be panned or zoomed, keeping every column in view.
        xAxis.enableGesturePanning(false);
        xAxis.enableMomentumPanning(false);
        xAxis.enableGestureZooming(false);

        xAxis.allowPanningOutOfDefaultRange(false);
        xAxis.allowPanningOutOfMaxRange(false);

        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        // Sizes labels for the two-line "name\nratio" text that the tick listener writes.
        xAxis.setExpectedLongestLabel("XXX 100%\n100%");

        AxisStyle axis = xAxis.getStyle();

        GridlineStyle gridlinestyle = axis.getGridlineStyle();
        gridlinestyle.setGridlinesShown(true);
        gridlinestyle.setLineWidth(1f);
        gridlinestyle.setLineColor(getResources().getColor(R.color.shinobi_chart_gridline_color));

        axis.setLineColor(getResources().getColor(R.color.shinobi_chart_axis_line_color));

        TickStyle tickstyle = axis.getTickStyle();
        tickstyle.setLabelsShown(true);
        tickstyle.setLabelTextSize(10f);
        tickstyle.setLabelColor(getResources().getColor(R.color.shinobi_chart_tick_label_color));
        tickstyle.setMajorTicksShown(true);
        tickstyle.setMinorTicksShown(false);
        tickstyle.setLineColor(getResources().getColor(R.color.shinobi_chart_tick_line_color));
        tickstyle.setLineLength(5f);
        tickstyle.setLineWidth(1f);

        axis.setTickStyle(tickstyle);

        AxisTitleStyle titlestyle = axis.getTitleStyle();
        titlestyle.setPosition(Title.Position.CENTER);

        titlestyle.setPosition(Title.Position.TOP_OR_RIGHT);
        titlestyle.setMargin(0);
        titlestyle.setPadding(0);
        titlestyle.setTextSize(tickstyle.getLabelTextSize() * 1.5f);
        titlestyle.setTextColor(getResources().getColor(R.color.shinobi_chart_title_color));

        String ttl = getXAxisTitle();
        if (ttl != null && !ttl.isEmpty())
            xAxis.setTitle(ttl);

        sc.setXAxis(xAxis);

        // Marker seek bar steps are tenths of an x unit, e.g. a range maximum of 5 gives a seek
        // bar max of 50.
        Double maxX = nr.getMaximum();
        maxX = maxX * 10d;
        markerSeekBar.setMax(maxX.intValue());

        buildRangeSeekBar();

        final EN50160ChartFragment fakeThis = this;
        // Rewrites x-axis labels: a label that parses as an integer inside worstResults becomes
        // the measure name and ratio; an out-of-range integer such as -1 becomes blank; other
        // labels are left unchanged.
        sc.setOnTickMarkUpdateListener(new ShinobiChart.OnTickMarkUpdateListener() {
            @Override
            public void onUpdateTickMark(TickMark tickMark, Axis<?,?> nbAxis) {
                if (tickMark == null || tickMark.getLabelText() == null)
                    return;

                String s = tickMark.getLabelText();

                // Compares by reference with the current xAxis, which is replaced on each reload,
                // so labels on any other axis are left untouched.
                if (nbAxis == xAxis) {
                    Integer firstGroupAsInt = IntegerUtils.tryParse(s);
                    if ( (firstGroupAsInt != null) && (fakeThis.worstResults != null) ) {
                        int index = firstGroupAsInt.intValue();

                        if (index >= 0 && index < fakeThis.worstResults.size()) {
                            EN50160Utils.Result r = fakeThis.worstResults.get(firstGroupAsInt);
                            String groupName = r.getMeasure().getName();
                            // A NaN ratio is shown as "---"; otherwise one decimal with a percent
                            // sign, e.g. 97.46 shows as 97.5%.
                            String ratio = (!r.getRatio().equals(Double.NaN)) ? String.format(Locale.getDefault(), "%.1f%%", r.getRatio()) : "---";
                            tickMark.setLabelText(String.format(Locale.getDefault(), "%1$s\n%2$s", groupName, ratio));
                        } else {
                            tickMark.setLabelText("");
                        }
                    }
                }
            }
        });

    }

    @Override
    protected void reloadYAxisWithRange(NumberRange nr) {
        nr = parseRange(nr);

        ShinobiChart sc = chartView.getShinobiChart();
        if (yAxis != null)
            sc.removeYAxis(yAxis);

        yAxis = new NumberAxis(nr);
        yAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);

        String ttl = getYAxisTitle();
        if (ttl != null && !ttl.isEmpty())
            yAxis.setTitle(ttl);

        setChartAxisStyle(yAxis);
        // Appends a percent sign to each label, e.g. 50 becomes "50%".
        DecimalFormat df = new DecimalFormat();
        df.setPositiveSuffix("%");
        df.setNegativeSuffix("%");
        yAxis.setLabelFormat(df);

        sc.setYAxis(yAxis);
    }

    @Override
    protected void reloadYSecondaryAxisWithRange(NumberRange nr) {
        nr = parseRange(nr);

        ShinobiChart sc = chartView.getShinobiChart();
        if (ySecondaryAxis != null)
            sc.removeYAxis(ySecondaryAxis);

        ySecondaryAxis = new NumberAxis(nr);
        ySecondaryAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        // Secondary axis is placed on the opposite side and added with addYAxis, so it sits beside
        // the primary y axis rather than replacing it.
        ySecondaryAxis.setPosition(Axis.Position.REVERSE);

        String ttl = getYSecondaryAxisTitle();
        if (ttl != null && !ttl.isEmpty())
            ySecondaryAxis.setTitle(ttl);

        setChartAxisStyle(ySecondaryAxis, false);
        DecimalFormat df = new DecimalFormat();
        df.setPositiveSuffix("%");
        df.setNegativeSuffix("%");
        ySecondaryAxis.setLabelFormat(df);

        sc.addYAxis(ySecondaryAxis);
    }
}
