/*
 * Loads recorded values for a set of selected measures, groups them by measure family onto at most
 * two vertical ranges, and draws each as a line on a chart with a draggable marker that shows
 * every line's value and the wall-clock time under it. Setting the source or the measures calls
 * showGraph, which runs buildSeries on a background thread to fill dataSerie, xRange, yRange and
 * yRangeSecondary. renderWave then reads those fields on the UI thread, rebuilds the axes, reuses
 * the Series objects and draws the annotation rows. Both methods are synchronized on the fragment,
 * so a render waits for a running build. A second, smaller chart with a range bar mirrors the x
 * axis and is rebuilt 300 ms after the x range stops changing.
 */
package it.sellevan.app;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;
import com.rentavan.charts.Title;
import com.pelsavik.android.DoubleUtils;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.RecordingDataSource;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.ui.RangeSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Rendering needs the views from onCreateView, so a build that finishes while no view exists is
 * dropped and onCreateView starts another.
 */
public class ChartFragment extends Fragment implements IMeasureSelectable {

    /**
     * Key passed to metaProtocol.isFunctionalityEnabled; when it is disabled, the harmonics click
     * action is not attached to TENSIONE or CORRENTE annotation rows.
     */
    public static String FUNCTIONALITY_JUMP = "FUNCTIONALITY_JUMP";

    /**
     * Panel holding both annotation columns; it follows the marker horizontally, and a tap on the
     * seek bar without a drag toggles its visibility.
     */
    private ViewGroup annotationsTable;
    /**
     * Private copy of the caller's list; it stays null until setMeasures gets a non-null list, and
     * while it is null showGraph does nothing.
     */
    private ArrayList<Measure> selectedMeasures;
    private View chartLoader;
    private ViewGroup rangeSeekBarContainer;
    private RangeSeekBar<Double> rangeSeekBar;
    private ViewGroup rangeSeekBarParent;
    /**
     * Pending delayed rebuild of the range bar; each new x-axis range change cancels it and
     * replaces it, so only the last change in a burst rebuilds.
     */
    private AsyncTask<Void, Void, Void> rangeSeekBarBuilderTask;
    /**
     * Marker progress last set by the user's finger; after each render the marker animates back to
     * it, or to the middle while it is null.
     */
    private Integer lastSeekBarPosition;
    private ArrayList<TextView> rangeSeekBarRules = new ArrayList<TextView>();
    /**
     * Series reused across renders by position: item i of dataSerie always goes into
     * seriesList[i]; the list only grows.
     */
    protected ArrayList<Series> seriesList = new ArrayList<Series>();
    /**
     * The two annotation columns, reset and refilled on every onCreateView so that only views of
     * the current layout are kept.
     */
    protected ArrayList<ViewGroup> annotationsContainers = new ArrayList<ViewGroup>();
    /**
     * Sample index under the marker, set by updateTimeAnnotation and clamped by
     * applyOnClickAnnotation; click handlers read it when clicked, so they follow the marker.
     */
    private int integrationInstant;
    /**
     * Gates the more indicator in updateAnnotationText; true when no metaProtocol is given.
     */
    private boolean canRecordAnomalies;

    /**
     * One item per selected measure whose data is not empty, in selection order; replaced as a
     * whole by each buildSeries.
     */
    protected ArrayList<DataSeriesItem> dataSerie;
    /**
     * Vertical marker line; its x pixel is converted to an x-axis value to pick the values to
     * show.
     */
    private View vAnnotation;
    protected TextView timeAnnotation;
    protected ChartView chartView;
    protected ChartView rangeSeekBarChartView;
    protected NumberRange xRange;
    protected NumberRange yRange;
    protected NumberRange yRangeSecondary;
    protected NumberAxis xAxis;
    protected NumberAxis yAxis;
    protected NumberAxis ySecondaryAxis;
    /**
     * Holds the unwrapped data block; most methods cast it to RecordingDataSource.
     */
    protected Object dataSource;
    protected SeekBar markerSeekBar;
    protected MetaProtocol metaProtocol;

    /**
     * Pairs a measure with its raw values, the points built from them, the Series it is drawn with
     * and whether it uses the secondary y axis.
     */
    public static class DataSeriesItem {
        private Measure measure;
        private boolean _isOnSecondaryAxis;
        private ArrayList<Object> values;
        private Series series;
        private ArrayList<DataPoint<Double, Double>> dataPoints;

        public DataSeriesItem(Measure measure, ArrayList<Object> values) {
            this.measure = measure;
            this.values = values;
            this.dataPoints = new ArrayList<DataPoint<Double, Double>>();
        }

        public Measure getMeasure() {
            return measure;
        }

        public ArrayList<Object> getValues() {
            return values;
        }

        /**
         * Inserts the point at position index, so calls must run with index 0, 1, 2… in turn: an
         * index above the current size throws IndexOutOfBoundsException. Values that are not
         * Double throw ClassCastException.
         */
        @SuppressWarnings("unchecked")
        public void setXValue(Integer index, Double xValue) {
            Double val = (Double)(getValues().get(index.intValue()));

            this.dataPoints.add(index.intValue(), new DataPoint<Double, Double>(xValue, val));
        }

        public ArrayList<DataPoint<Double, Double>> getDataPoints() {
            return dataPoints;
        }

        public Series getSeries() {
            return this.series;
        }

        public void setSeries(Series series) {
            this.series = series;
        }

        public boolean isOnSecondaryAxis() {
            return _isOnSecondaryAxis;
        }

        public void setOnSecondaryAxis(boolean isOnSecondaryAxis) {
            this._isOnSecondaryAxis = isOnSecondaryAxis;
        }
    }

    /**
     * Tells a tap from a drag on the marker seek bar: a tap toggles the annotation panel, and any
     * progress change moves the marker line, the panel and the time label, then refreshes the
     * values.
     */
    private class SeekBarListener implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
        /**
         * True between onStartTrackingTouch and onStopTrackingTouch; read on finger release to
         * decide whether the touch was a drag.
         */
        private boolean trackingStarted;
            /**
             * Set after a tap toggles the panel so that following progress changes do not force it
             * visible again; cleared when a drag ends.
             */
            private boolean hiding;
            /**
             * Computed once from the thumb, 72% of its intrinsic width truncated: a 40 px thumb
             * gives 28.8, so 28.
             */
            private Integer offsetMarginLeft;
            private ChartFragment chartFragment;

            public SeekBarListener(ChartFragment chartFragment) {
                this.chartFragment = chartFragment;
                this.setTrackingStarted(false);
                this.setHiding(false);
            }

            public synchronized boolean isTrackingStarted() {
                return trackingStarted;
            }

            public synchronized void setTrackingStarted(boolean trackingStarted) {
                this.trackingStarted = trackingStarted;
            }

            public synchronized boolean isHiding() {
                return hiding;
            }

            public synchronized void setHiding(boolean hiding) {
                this.hiding = hiding;
            }

            /**
             * Touch listeners run before the view's own touch handling. Returning false leaves the
             * event to the seek bar, so dragging still works.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With no drag in progress at release, the touch counts as a tap: flip the
                    // panel and mark it as hidden by the user.
                    if (!this.isTrackingStarted()) {
                            this.setHiding(true);
                            if (this.chartFragment.annotationsTable.getVisibility() == View.VISIBLE) {
                                this.chartFragment.annotationsTable.setVisibility(View.GONE);
                            } else {
                                this.chartFragment.annotationsTable.setVisibility(View.VISIBLE);
                            }
                    }
                    this.setTrackingStarted(false);
                }
                return false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unless a tap hid the panel, any progress change, including the one from the
                // post-render animation, shows it.
                if (!this.isHiding()) {
                    chartFragment.annotationsTable.setVisibility(View.VISIBLE);
                }

                ShinobiChart chart = this.chartFragment.chartView.getShinobiChart();
                Rect pixelBounds = chart.getPlotAreaRect();
                Rect seekbarBounds = seekBar.getThumb().getBounds();
                if (this.offsetMarginLeft == null) {
                    this.offsetMarginLeft = new Double(seekBar.getThumb().getIntrinsicWidth() * 0.72).intValue();
                }
                // Line position is the thumb's left edge plus the offset, clamped to the plot
                // area: with plot area 60 to 900, thumb left 20 and offset 28, 48 is raised to 60.
                int newMargin = seekbarBounds.left + this.offsetMarginLeft.intValue();
                if (newMargin < pixelBounds.left) {
                    newMargin = pixelBounds.left;
                } else if (newMargin > pixelBounds.right) {
                    newMargin = pixelBounds.right;
                }

                //line annotation
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.chartFragment.vAnnotation.getLayoutParams();
                params.leftMargin = newMargin;
                this.chartFragment.vAnnotation.setLayoutParams(params);

                //response panel
                params = (ViewGroup.MarginLayoutParams) this.chartFragment.annotationsTable.getLayoutParams();
                int lWidth = this.chartFragment.annotationsTable.getWidth();
                int lParentWidth = ((ViewGroup)this.chartFragment.annotationsTable.getParent()).getWidth();
                int bLeftNewMargin = newMargin - (lWidth/2);
                if (bLeftNewMargin < 0)
                    bLeftNewMargin = 0;
                int bRightNewMargin = bLeftNewMargin + lWidth;
                if (bRightNewMargin > lParentWidth)
                    bLeftNewMargin = lParentWidth - lWidth;
                params.leftMargin = bLeftNewMargin;

                this.chartFragment.annotationsTable.setLayoutParams(params);

                //time annotation
                params = (ViewGroup.MarginLayoutParams) this.chartFragment.timeAnnotation.getLayoutParams();
                // The time label is centred on the line and is not clamped.
                params.leftMargin = newMargin - (this.chartFragment.timeAnnotation.getWidth()/2);
                this.chartFragment.timeAnnotation.setLayoutParams(params);

                // Only finger moves are remembered, so the animation started in showGraph does not
                // overwrite the saved position.
                if (fromUser) {
                    this.chartFragment.lastSeekBarPosition = new Integer(seekBar.getProgress());
                }

                this.chartFragment.updateAnnotations();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                this.setTrackingStarted(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                this.setTrackingStarted(false);
                this.setHiding(false);
            }
        }

    /**
     * A ModuleConfigurator is replaced by its data block via readDataBlock before storing; a null
     * source is stored and makes showGraph do nothing.
     */
    public void setDataSource(Object dataSource) {
        if (dataSource instanceof ModuleConfigurator) {
            dataSource = this.readDataBlock((ModuleConfigurator) dataSource);
        }

        this.dataSource = dataSource;
        this.showGraph();
    }

    /**
     * A null list keeps the previous selection; a non-null one is copied, so later changes to the
     * caller's list have no effect.
     */
    public void setMeasures(ArrayList<Measure> measureList) {
        if (measureList != null)
            this.selectedMeasures = new ArrayList<Measure>(measureList);
        this.showGraph();
    }

    protected ArrayList<Measure> getSelectedMeasures() { return this.selectedMeasures; }
    protected void setSelectedMeasures(ArrayList<Measure> selectedMeasures) { this.selectedMeasures = selectedMeasures; }

    /**
     * Stores the protocol and reads the anomaly permission, then sets measures and source in an
     * order that starts only one build.
     */
    public synchronized void setData(MetaProtocol metaProtocol, Object dataSource, ArrayList<Measure> measureList) {
        this.metaProtocol = metaProtocol;
        this.canRecordAnomalies = this.metaProtocol == null ? true : this.metaProtocol.isFunctionalityEnabled("FUNCTIONALITY_CANRECORDANOMALIES");
        // Clearing the source first makes both setMeasures calls skip the build, because showGraph
        // needs a non-null source; the build starts once the source is set.
        this.setDataSource(null);
        this.setMeasures(null);
        this.setMeasures(measureList);
        this.setDataSource(dataSource);
    }

    /**
     * Subclasses overriding this must keep a SimpleDataAdapter of Double pairs, because renderWave
     * and updateAnnotations cast the adapter to that type.
     */
    protected Series buildNewSeries() {
        SimpleDataAdapter<Double, Double> dataAdapter = new SimpleDataAdapter<Double, Double>();
        Series series = new LineSeries();
        series.setDataAdapter(dataAdapter);
        ((LineSeriesStyle) series.getStyle()).setLineWidth(3.0f);
        series.setCrosshairEnabled(false);

        return series;
    }

    /**
     * Hook that turns a configurator into the object used as data source.
     */
    public Object readDataBlock(ModuleConfigurator modulConfig) {
        return modulConfig.getDatablock();
    }

    /**
     * Each call starts a new task on the thread pool without cancelling earlier ones; buildSeries
     * is synchronized, so those builds run one at a time, each replacing the built fields.
     */
    protected void showGraph() {
        if (this.dataSource != null && this.getSelectedMeasures() != null) {
            if (this.chartLoader != null)
                this.chartLoader.setVisibility(View.VISIBLE);

            final ChartFragment fragment = this;
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    fragment.buildSeries();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Built before the view exists (or after it is gone): onCreateView builds again.
                    if (fragment.getView() == null)
                        return;
                    fragment.renderWave();

                    if (fragment.chartLoader != null)
                        fragment.chartLoader.setVisibility(View.GONE);

                    // Default marker position is the middle of the seek bar: with max 35400 it is
                    // 17700.
                    int currentPosition = fragment.markerSeekBar.getMax() / 2;
                    if (lastSeekBarPosition != null)
                        currentPosition = lastSeekBarPosition.intValue();
                    // Animates progress from its current value to the target over 500 ms with
                    // deceleration; each step calls onProgressChanged with fromUser false.
                    ObjectAnimator animation = ObjectAnimator.ofInt(fragment.markerSeekBar, "progress", fragment.markerSeekBar.getProgress(), currentPosition);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setDuration(500);
                    animation.start();
                    fragment.updateAnnotations();
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The x axis holds seconds from the recording start: the time shown is the begin date plus
     * 1000 × axisValue ms, formatted dd/MM/yyyy HH:mm:ss in the Italian locale. The sample index
     * is floor(axisValue / integration period): 125 s with a 60 s period gives 2, and a begin time
     * of 10:00:00 shows 10:02:05.
     */
    protected void updateTimeAnnotation(long axisValue) {
        RecordingDataSource rds = (RecordingDataSource)this.dataSource;
        this.integrationInstant = (int) Math.floor(Math.floor(axisValue) / rds.getHeader().getIntegrationPeriod());
        Date date = rds.getHeader().getRecordingDateBegin();
        date = new Date(date.getTime() + (1000 * axisValue));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
        this.timeAnnotation.setText(format.format(date));
    }

    /**
     * The marker's pixel x is converted to an x value and rounded. For each annotation row, the
     * item stored in its tag gives the series, and the row shows the y of a displayed point with
     * rounded x at or after the marker. With points at 0, 60, 120 and the marker at 70, the row
     * shows the point at 120. Past the last point the text is left unchanged.
     */
    protected void updateAnnotations() {
        long axisValue = Math.round((double)this.xAxis.getUserValueForPixelValue(this.vAnnotation.getX()));
        this.updateTimeAnnotation(axisValue);

        for (ViewGroup annotationsContainer : annotationsContainers) {
        for (int index = 0; index < annotationsContainer.getChildCount(); index++) {
                ViewGroup annotationView = (ViewGroup)annotationsContainer.getChildAt(index);
                DataSeriesItem dataItem = (DataSeriesItem)annotationView.getTag();
                Series series = dataItem.getSeries();
                Measure measure = dataItem.getMeasure();

                if (series == null || measure == null)
                    continue;

                SimpleDataAdapter<Double, Double> dataAdapter = (SimpleDataAdapter<Double, Double>)series.getDataAdapter();
                // When the order check is false the scan does not stop, so each later point at or
                // after the marker rewrites the text and the last such point wins.
                boolean isInAscendingOrder = isInAscendingOrder(dataAdapter);
                for (Data<Double, Double> data : dataAdapter.getDataPointsForDisplay()) {
                    long xData = Math.round(data.getX());
                    if (xData >= axisValue) {
                        this.updateAnnotationText(dataItem, (Double) data.getY(), annotationView);
                        if (isInAscendingOrder)
                            break;
                    }
                }

            }
        }
    }

    /**
     * prevXData is set only from the first point and never updated, so each point is compared with
     * the first one, and the last point that differs from it decides the result: x values 10, 5,
     * 20 give true. An empty adapter also gives true.
     */
    private boolean isInAscendingOrder(SimpleDataAdapter<Double, Double> dataAdapter) {
        long prevXData = Long.MIN_VALUE;
        boolean isInAscendingOrder = true;
        for (Data<Double, Double> data : dataAdapter.getDataPointsForDisplay()) {
            long newXData = Math.round(data.getX());

            if (prevXData == Long.MIN_VALUE)
                prevXData = newXData;

            if (newXData > prevXData) {
                isInAscendingOrder = true;
            } else if (newXData < prevXData) {
                isInAscendingOrder = false;
            }
        }

        return isInAscendingOrder;
    }


    /**
     * Only rows that already have a click listener and belong to family TENSIONE or CORRENTE
     * switch the more indicator and clickability; it is shown when anomalies can be recorded and
     * the value is non-null and not zero to two decimals. The text is the value to two decimals in
     * the default locale followed by the unit, so 230.456 and V give 230.46V; a null value prints
     * as null.
     */
    protected void updateAnnotationText(DataSeriesItem dataItem, Double val, View annotationView) {
        if (annotationView.hasOnClickListeners()
                && (dataItem.getMeasure().getFamily().equals("TENSIONE") || dataItem.getMeasure().getFamily().equals("CORRENTE"))
                ) {

            if (this.canRecordAnomalies && val != null && !DoubleUtils.isZeroByPrecision(val, 2)) {
                annotationView.findViewById(R.id.chart_annotation_more).setVisibility(View.VISIBLE);
                annotationView.setClickable(true);
            } else {
                annotationView.findViewById(R.id.chart_annotation_more).setVisibility(View.GONE);
                annotationView.setClickable(false);
            }
        }
        String text = String.format("%.2f%s", val, dataItem.getMeasure().getMeasureunit());
        ((TextView) annotationView.findViewById(R.id.chart_annotation_value)).setText(text);
    }


    /**
     * Inflates the chart layout, wires the chart, marker and range bar, and starts a build if
     * source and measures are already set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shinobi_chart_container, container, false);

        this.chartLoader = rootView.findViewById(R.id.chart_loader);
        this.chartLoader.setVisibility(View.VISIBLE);

        this.chartView = (ChartView)rootView.findViewById(R.id.shinobichart);
        this.chartView.setVisibility(View.VISIBLE);

        this.rangeSeekBarChartView = (ChartView)rootView.findViewById(R.id.shinobichart_range_seekbar);

        ShinobiChart shinobiChart = this.chartView.getShinobiChart();
        shinobiChart.setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");
        final ChartFragment fragment = this;
        // Every axis change refreshes the values under the marker; x-axis changes also schedule a
        // rebuild of the range bar.
        shinobiChart.setOnAxisRangeChangeListener(new ShinobiChart.OnAxisRangeChangeListener() {
            @Override
            public void onAxisRangeChange(Axis<?, ?> axis) {
                fragment.updateAnnotations();
                // While the user drags the range bar, that drag is the source of the change, and
                // rebuilding would remove the bar being dragged.
                if (axis == fragment.xAxis && !fragment.rangeSeekBar.isDragging()) {
                    if (fragment.rangeSeekBarBuilderTask != null)
                        fragment.rangeSeekBarBuilderTask.cancel(true);

                    // The 300 ms sleep debounces bursts of range changes; cancel(true) interrupts
                    // it, the empty catch lets the task end, and a cancelled task never reaches
                    // onPostExecute.
                    fragment.rangeSeekBarBuilderTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            fragment.buildRangeSeekBar();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        this.setChartStyle(shinobiChart);
        this.vAnnotation = rootView.findViewById(R.id.chart_vAnnotation);
        this.timeAnnotation = (TextView)rootView.findViewById(R.id.chart_time_annotation);
        this.annotationsTable = (ViewGroup)rootView.findViewById(R.id.chart_annotation_container);

        // Clearing first keeps the columns from an earlier view out of the list when the view is
        // recreated.
        this.annotationsContainers.clear();
        this.annotationsContainers.add((ViewGroup)rootView.findViewById(R.id.chart_annotation_container_column1));
        this.annotationsContainers.add((ViewGroup)rootView.findViewById(R.id.chart_annotation_container_column2));

        this.markerSeekBar = (SeekBar)rootView.findViewById(R.id.chart_seekBar);
        // Starting at 0 makes the post-render animation move the marker in from the left edge.
        this.markerSeekBar.setProgress(0);
        SeekBarListener seekBarListener = new SeekBarListener(this);
        this.markerSeekBar.setOnTouchListener(seekBarListener);
        this.markerSeekBar.setOnSeekBarChangeListener(seekBarListener);

        this.rangeSeekBarContainer = (ViewGroup) rootView.findViewById(R.id.range_seekbar_container);
        this.rangeSeekBarParent = (ViewGroup)rootView.findViewById(R.id.range_seekbar_parent);

        // Subclasses turn the range bar off through hasRangeSeekBar.
        if (!this.hasRangeSeekBar())
            this.rangeSeekBarParent.setVisibility(View.GONE);
        else
            this.rangeSeekBarParent.setVisibility(View.VISIBLE);

        this.showGraph();

        return rootView;
    }

    protected boolean hasRangeSeekBar() { return true; }

    /**
     * A null range, or one with both ends zero to two decimals such as 0.001 to 0.004, is replaced
     * by -100 to 100 so the axis is never empty.
     */
    protected NumberRange parseRange(NumberRange range) {
        if (range == null || (DoubleUtils.isZeroByPrecision(range.getMinimum(), 2) && DoubleUtils.isZeroByPrecision(range.getMaximum(), 2))) {
            range = new NumberRange(new Double(-100), new Double(100));
        }

        return range;
    }

    /**
     * Replaces the x axis with one on the parsed range. The parsed range is local; the xRange
     * field keeps its value.
     */
    protected void reloadXAxisWithRange(NumberRange xRange) {
        xRange = parseRange(xRange);
        ShinobiChart shinobiChart = this.chartView.getShinobiChart();

        if (this.xAxis != null)
            shinobiChart.removeXAxis(this.xAxis);

        this.xAxis = new NumberAxis(xRange);
        this.xAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        this.setChartAxisStyle(this.xAxis);
        String title = this.getXAxisTitle();
        if (title != null && !title.isEmpty())
            this.xAxis.setTitle(title);
        shinobiChart.setXAxis(this.xAxis);

        // The marker gets ten steps per x unit, truncated: a maximum of 3540 gives setMax(35400).
        Double deltaSeek = xRange.getMaximum();
        deltaSeek *= 10;
        this.markerSeekBar.setMax(deltaSeek.intValue());

        // Must follow setXAxis, because buildRangeSeekBar reads the new axis's displayed range.
        this.buildRangeSeekBar();
    }

    /**
     * Returns at once when the fragment has no activity. Otherwise replaces the range bar with one
     * whose limits are the unparsed xRange and whose selection is the range the x axis now shows.
     * Dragging it asks the x axis to show the chosen range; the resulting axis change skips a
     * rebuild because the bar reports it is dragging.
     */
    protected void buildRangeSeekBar() {
        if (this.getActivity() == null)
            return;

        if (this.rangeSeekBar != null)
            this.rangeSeekBarContainer.removeView(this.rangeSeekBar);
        Double xMinimum = this.xRange.getMinimum();
        Double xMaximum = this.xRange.getMaximum();
        this.rangeSeekBar = new RangeSeekBar<Double>(xMinimum, xMaximum, this.getActivity());
        NumberRange displayedRange = (NumberRange)this.xAxis.getCurrentDisplayedRange();
        this.rangeSeekBar.setSelectedMinValue(displayedRange.getMinimum());
        this.rangeSeekBar.setSelectedMaxValue(displayedRange.getMaximum());
        this.rangeSeekBar.setNotifyWhileDragging(true);
        final ChartFragment _thisFragment = this;
        this.rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                _thisFragment.xAxis.requestCurrentDisplayedRange(minValue, maxValue);
            }
        });
        this.rangeSeekBarContainer.addView(this.rangeSeekBar);

        //Style the range slider
        ShinobiChart chart = this.rangeSeekBarChartView.getShinobiChart();
        chart.setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");
        this.setChartStyle(chart);

        NumberAxis xAxis = new NumberAxis(parseRange(this.xRange));
        xAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        this.setChartAxisStyle(xAxis, false);
        chart.setXAxis(xAxis);
        chart.redrawChart();
    }

    /**
     * Replaces the main y axis with one on the parsed range, titled only when getYAxisTitle gives
     * a non-empty text.
     */
    protected void reloadYAxisWithRange(NumberRange yRange) {
        yRange = parseRange(yRange);
        ShinobiChart shinobiChart = this.chartView.getShinobiChart();

        if (this.yAxis != null)
            shinobiChart.removeYAxis(this.yAxis);

        this.yAxis = new NumberAxis(yRange);
        this.yAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        if (this.getYAxisTitle() != null && !this.getYAxisTitle().isEmpty())
            this.yAxis.setTitle(this.getYAxisTitle());
        this.setChartAxisStyle(this.yAxis);
        shinobiChart.setYAxis(this.yAxis);
    }

    /**
     * The secondary y axis sits on the opposite side, has no gridlines and is added next to the
     * main one.
     */
    protected void reloadYSecondaryAxisWithRange(NumberRange yRange) {
        yRange = parseRange(yRange);
        ShinobiChart shinobiChart = this.chartView.getShinobiChart();

        if (this.ySecondaryAxis != null)
            shinobiChart.removeYAxis(this.ySecondaryAxis);

        this.ySecondaryAxis = new NumberAxis(yRange);
        this.ySecondaryAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        this.ySecondaryAxis.setPosition(Axis.Position.REVERSE);
        if (this.getYSecondaryAxisTitle() != null && !this.getYSecondaryAxisTitle().isEmpty())
            this.ySecondaryAxis.setTitle(this.getYSecondaryAxisTitle());
        this.setChartAxisStyle(this.ySecondaryAxis, false);
        shinobiChart.addYAxis(this.ySecondaryAxis);
    }

    /**
     * Picks a range for a third or later family whose [min, max] is in axisRange; needs both
     * yRange and yRangeSecondary set. If the values fit inside the primary it is used, else if
     * they fit inside the secondary that is used. Otherwise the overshoot past each range's ends
     * is summed and the range needing less growth is widened to cover the values, with ties going
     * to the primary. Example: primary 0..10, secondary 100..200, values 5..15: growth 5 against
     * 95, so the primary becomes 0..15.
     */
    private NumberRange adjustYRange(double[] axisRange) {
        NumberRange range;

        if (axisRange[0] < this.yRange.getMinimum() || axisRange[1] > this.yRange.getMaximum()) { //check for new range 1
            if (axisRange[0] < this.yRangeSecondary.getMinimum() || axisRange[1] > this.yRangeSecondary.getMaximum()) { //check for new range 2
                //check for range1 new delta
                double deltaMax = Math.max((axisRange[1] - this.yRange.getMaximum()), 0);
                double deltaMin = Math.max((this.yRange.getMinimum() - axisRange[0]), 0);
                double delta1 = deltaMax + deltaMin;

                //check for range2 new delta
                deltaMax = Math.max((axisRange[1] - this.yRangeSecondary.getMaximum()), 0);
                deltaMin = Math.max((this.yRangeSecondary.getMinimum() - axisRange[0]), 0);
                double delta2 = deltaMax + deltaMin;

                if (delta2 < delta1) {
                    double minValue = Math.min(axisRange[0], this.yRangeSecondary.getMinimum());
                    double maxValue = Math.max(axisRange[1], this.yRangeSecondary.getMaximum());
                    // A new object replaces the field, so callers matching families by identity
                    // must re-point them to it.
                    this.yRangeSecondary = new NumberRange(minValue, maxValue);
                    range = this.yRangeSecondary;
                } else {
                    double minValue = Math.min(axisRange[0], this.yRange.getMinimum());
                    double maxValue = Math.max(axisRange[1], this.yRange.getMaximum());
                    this.yRange = new NumberRange(minValue, maxValue);
                    range = this.yRange;
                }
            } else { //it falls in range2 but not range1
                range = this.yRangeSecondary;
            }
        } else { //it falls in range1
            range = this.yRange;
        }

        return range;
    }

    /**
     * Runs from 0 to period × (periods − 1), the x of the last sample: period 60 and 60 periods
     * give 0..3540.
     */
    protected NumberRange buildXRange() {
        RecordingDataSource rds = (RecordingDataSource)this.dataSource;
        RecordingHeader header = rds.getHeader();
        Integer upperBound = header.getIntegrationPeriod() * (header.getIntegrationPeriodsNumber() - 1);
        return new NumberRange(0.0, upperBound.doubleValue());
    }

    /**
     * Sample index times the integration period, so index 59 with period 60 gives 3540, the end of
     * buildXRange; dataItem is not read here.
     */
    protected Double buildSeriesValue(int index, DataSeriesItem dataItem) {
        int frameSize = ((RecordingDataSource)this.dataSource).getHeader().getIntegrationPeriod();
        return (double)(frameSize * index);
    }

    @SuppressWarnings("unchecked")
    protected ArrayList readDataFromDataSource(Measure variable) {
        RecordingDataSource rds = (RecordingDataSource)this.dataSource;
        return rds.dataForVariable(variable.getName());
    }

    @SuppressWarnings("unchecked")
    protected synchronized void buildSeries() {
        this.dataSerie = new ArrayList<DataSeriesItem>();
        ArrayList<String> yAxises = new ArrayList<String>();
        HashMap<String, double[]> familyYAxis = new HashMap<String, double[]>();
        for (Measure measure : this.getSelectedMeasures()) {
            ArrayList tempData = this.readDataFromDataSource(measure);

            if (tempData.size() > 0) {
                if (!familyYAxis.containsKey(measure.getFamily())) {
                    yAxises.add(measure.getFamily());
                    familyYAxis.put(measure.getFamily(), new double[]{Double.MAX_VALUE, -Double.MAX_VALUE});
                }
                double[] yMinMax = familyYAxis.get(measure.getFamily());
                for (Object tmp : tempData) {
                    Double tmpDouble = (Double) tmp;
                    if (tmpDouble > yMinMax[1]) {
                        yMinMax[1] = tmpDouble;
                    }
                    if (tmpDouble < yMinMax[0])
                        yMinMax[0] = tmpDouble;
                }

                this.dataSerie.add(new DataSeriesItem(measure, tempData));
            }
        }

        // The first family gets the primary range and the second the secondary; later families
        // share one of them through adjustYRange. Families are mapped to range objects by
        // identity.
        this.xRange = this.buildXRange();
        this.yRange = null;
        this.yRangeSecondary = null;
        HashMap<String, NumberRange> yRangeMap = new HashMap<String, NumberRange>();
        if (yAxises.size() > 0) {
            int index = 0;
            for (String family : yAxises) {
                double yaxisVal[] = familyYAxis.get(family);
                Double yMin = yaxisVal[0];
                Double yMax = yaxisVal[1];
                // An all-zero family gets -1..1, because enlarging 0..0 below would leave it 0..0.
                if (DoubleUtils.areEqualsByPrecision(yMin, 0, 2) && DoubleUtils.areEqualsByPrecision(yMax, 0, 2)) {
                    yMin = -1.0;
                    yMax = 1.0;
                }

                if (index == 0) {
                    this.yRange = new NumberRange(yMin, yMax);
                    yRangeMap.put(family, this.yRange);
                } else if (index == 1) {
                    this.yRangeSecondary = new NumberRange(yMin, yMax);
                    yRangeMap.put(family, this.yRangeSecondary);
                } else {
                    NumberRange oldYRange = this.yRange;
                    NumberRange oldYRangeSecondary = this.yRangeSecondary;
                    yRangeMap.put(family, this.adjustYRange(yaxisVal));
                    // adjustYRange may have replaced a range object, so families still mapped to
                    // the old one are moved to its replacement.
                    for (String familyKey : yRangeMap.keySet()) {
                        if (yRangeMap.get(familyKey) == oldYRange)
                            yRangeMap.put(familyKey, this.yRange);
                        else if (yRangeMap.get(familyKey) == oldYRangeSecondary)
                            yRangeMap.put(familyKey, this.yRangeSecondary);
                    }
                }

                index++;
            }
        }
        // Each range grows by 10% away from zero and is rounded outward: 2.5..230 becomes 2..253,
        // -50..-10 becomes -55..-9, and -1..1 becomes -2..2. Families mapped to the old object are
        // moved to the enlarged one.
        for (NumberRange range : new NumberRange[]{this.yRange, this.yRangeSecondary}) {
            if (range == null)
                continue;

            //enlarge the range by 10% on each side
            Double minValue = Math.floor(range.getMinimum() * (range.getMinimum() < 0 ? 1.1 : 0.9));
            Double maxValue = Math.ceil(range.getMaximum() * (range.getMaximum() < 0 ? .9 : 1.1));
            NumberRange enlargedRange = new NumberRange(minValue, maxValue);

            for (String familyKey : yRangeMap.keySet()) {
                NumberRange tmpRange = yRangeMap.get(familyKey);
                if (tmpRange == range)
                    yRangeMap.put(familyKey, enlargedRange);
            }

            if (range == this.yRange)
                this.yRange = enlargedRange;
            else if (range == this.yRangeSecondary)
                this.yRangeSecondary = enlargedRange;
        }

        // An item goes on the secondary axis only when its family maps to the final secondary
        // object. With no families at all, yRange stays null and renderWave turns it into
        // -100..100.
        for (DataSeriesItem dataSeriesItem : this.dataSerie) {
            if (yRangeMap.get(dataSeriesItem.getMeasure().getFamily()) == yRangeSecondary)
                dataSeriesItem.setOnSecondaryAxis(true);
            else
                dataSeriesItem.setOnSecondaryAxis(false);

            for (int index = 0; index < dataSeriesItem.getValues().size(); index++) {
                Double xValue = buildSeriesValue(index, dataSeriesItem);
                dataSeriesItem.setXValue(index, xValue);
            }
        }
    }

    /**
     * Line colour of the series, used for the row's colour swatch.
     */
    protected int readSeriesColor(Series series) {
        return ((LineSeriesStyle)series.getStyle()).getLineColor();
    }

    /**
     * Only for a RecordingDataSource. First clamps the shared sample index into the item's values;
     * an empty list gives -1 and then 0, which fails the bounds check below. TENSIONE or CORRENTE
     * rows with a non-zero value at that index, the jump functionality enabled and a data type
     * other than 29 or 30 open the harmonics view on click. POTENZA rows whose name contains avg
     * show the energy in an alert instead.
     */
    protected void applyOnClickAnnotation(ViewGroup annotationView, final DataSeriesItem dataSeriesItem) {
        if (this.dataSource instanceof RecordingDataSource) {
            final ChartFragment fragment = this;
            if (this.integrationInstant >= dataSeriesItem.getValues().size())
                this.integrationInstant = dataSeriesItem.getValues().size() - 1;
            if (this.integrationInstant < 0)
                this.integrationInstant = 0;
            boolean JUMP_HARMONICS_IS_DISABLED = !this.metaProtocol.isFunctionalityEnabled(FUNCTIONALITY_JUMP);
            int dataType = ((RecordingDataSource) this.dataSource).getHeader().getDatatype();
            if ((dataSeriesItem.measure.family.equals("TENSIONE") || dataSeriesItem.measure.family.equals("CORRENTE"))
                    && (this.integrationInstant >= 0 && this.integrationInstant < dataSeriesItem.getValues().size() && ((Double) dataSeriesItem.getValues().get(this.integrationInstant)) != 0)
                    && !(JUMP_HARMONICS_IS_DISABLED)
                    && dataType != 29
                    && dataType != 30) {
                annotationView.findViewById(R.id.chart_annotation_more).setVisibility(View.VISIBLE);
                annotationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment.dataSource instanceof RecordingDataSource) {
                            RecordingDataSource rds = (RecordingDataSource) fragment.dataSource;
                            // The harmonics at the index read at click time go to the activity
                            // with the measure and, when the time label exists, its text as title;
                            // the activity must be a MainActivity.
                            ArrayList<Double> harmonics = rds.harmonicsAtIndex(fragment.integrationInstant, dataSeriesItem.measure);
                            String mainTitle = null;
                            if (fragment.timeAnnotation != null) {
                                mainTitle = fragment.timeAnnotation.getText().toString();
                            }
                            ((MainActivity) fragment.getActivity()).showAnnotationHarmonicsChartFragments(fragment.metaProtocol,
                                    dataSeriesItem.measure, harmonics, mainTitle);
                        }
                    }
                });
            } else if (dataSeriesItem.measure.family.equals("POTENZA") && dataSeriesItem.measure.getName().indexOf("avg") >= 0) {
                annotationView.findViewById(R.id.chart_annotation_more).setVisibility(View.VISIBLE);
                annotationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecordingDataSource rds = (RecordingDataSource) fragment.dataSource;
                        // The energy is printed with six decimals and the unit followed by h: 12.5
                        // with W shows 12.500000 Wh.
                        double energy = rds.energyAtIndex(fragment.integrationInstant, dataSeriesItem.measure);
                        ((MainActivity) fragment.getActivity()).showAlert(R.string.energia, String.format("%f %sh", energy, dataSeriesItem.measure.getMeasureunit()));
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the annotation rows, one per item with a non-empty series and a value not marked
     * hidden. Rows fill the columns in blocks of ceil(max selectable / columns): with 8 and two
     * columns, rows 0 to 3 go in the first and 4 to 7 in the second, and any later row is clamped
     * into the last column.
     */
    protected void drawAnnotations() {
        if (this.getActivity() == null)
            return;

        for (ViewGroup annotationsContainer : this.annotationsContainers) {
            annotationsContainer.removeAllViews();
        }

        int counter = 0;
        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        for (DataSeriesItem dataItem : this.dataSerie) {
            Series series = dataItem.getSeries();
            Measure measure = dataItem.getMeasure();

            if (measure == null || series == null || series.getDataAdapter().isEmpty())
                continue;

            if (measure.hideValueInAnnotation())
                continue;

            int maxMeasureSelectable = ((MainActivity)this.getActivity()).getMaxMeasureSelectable();
            int containerIndex = Math.min(Double.valueOf(Math.floor(counter / Math.ceil((double) maxMeasureSelectable / this.annotationsContainers.size()))).intValue(), this.annotationsContainers.size() - 1);
            ViewGroup annotationsContainer = this.annotationsContainers.get(containerIndex);

            // Inflating with the container as parent attaches the row at the end, so it is read
            // back as the container's last child.
            layoutInflater.inflate(R.layout.chart_annotation, annotationsContainer);

            ViewGroup annotationView = (ViewGroup)annotationsContainer.getChildAt(annotationsContainer.getChildCount() - 1);
            // updateAnnotations reads this tag to find the row's series and measure.
            annotationView.setTag(dataItem);

            int color = this.readSeriesColor(series);

            View v = annotationView.findViewById(R.id.chart_annotation_color);
            v.setBackgroundColor(color);
            ((TextView)annotationView.findViewById(R.id.chart_annotation_title)).setText(this.buildAnnotationTitle(dataItem));
            this.applyOnClickAnnotation(annotationView, dataItem);

            counter++;
        }
    }

    /**
     * A label with a line break uses only its first line. For data type 29 the first
     * space-separated word is replaced by AUX, so a name such as L1 avg becomes AUX avg.
     */
    protected String buildAnnotationTitle(DataSeriesItem dataItem) {
        String name = null;
        Measure measure = dataItem.getMeasure();

        if (measure.getLabel().contains("\n")) {
            String[] tmp = measure.getLabel().split("\\n");
            name = tmp[0];
            String measureunit = tmp[1];

            if (this.dataSource instanceof RecordingDataSource) {
                int dataType = ((RecordingDataSource) this.dataSource).getHeader().getDatatype();
                if (dataType == 29) {
                    String[] measureNameParts = name.split(" ");
                    measureNameParts[0]="AUX";
                    name = StringUtils.join(measureNameParts, " ");
                }
            }
        } else {
            name = dataItem.getMeasure().getLabel();

            if (this.dataSource instanceof RecordingDataSource) {
                int dataType = ((RecordingDataSource) this.dataSource).getHeader().getDatatype();
                if (dataType == 29) {
                    String[] measureNameParts = name.split(" ");
                    measureNameParts[0]="AUX";
                    name = StringUtils.join(measureNameParts, " ");
                }
            }
        }

        return name;
    }

    /**
     * Reads a string resource, so the fragment must be attached to an activity.
     */
    public String getXAxisTitle() {
        return this.getResources().getString(R.string.secondi);
    }
    /**
     * Hooks: null or empty titles leave the y axes untitled.
     */
    protected String getYAxisTitle() { return null; }
    protected String getYSecondaryAxisTitle() { return null; }

    /**
     * The measure's colour string is parsed with Color.parseColor, which throws
     * IllegalArgumentException on an unknown format; lines above and below the baseline use the
     * same colour.
     */
    protected void styleSeries(DataSeriesItem dataItem) {
        Series series = dataItem.getSeries();
        if (series != null) {
            LineSeriesStyle lineStyle = (LineSeriesStyle)series.getStyle();
            lineStyle.setLineColor(Color.parseColor(dataItem.getMeasure().color));
            lineStyle.setLineColorBelowBaseline(Color.parseColor(dataItem.getMeasure().color));
        }
    }

    /**
     * Empty hook, called once per drawn item with its x axis and its chosen y axis.
     */
    protected void addMaxPointAnnotation(DataSeriesItem dataItem, NumberAxis xAxis, NumberAxis yAxis) {

    }

    /**
     * Runs on the UI thread after a build. Removes every series, rebuilds the axes and refills the
     * reused series with the built points. The secondary axis is always added and takes the
     * primary range when there is no second family.
     */
    protected synchronized void renderWave() {
        if (this.chartView == null)
            return;

        ShinobiChart shinobiChart = this.chartView.getShinobiChart();

        // Iterates over a copy because removeSeries changes the chart's own list.
        for (Object seriesObject : new ArrayList<Series>(shinobiChart.getSeries())) {
            Series series = (Series)seriesObject;
            shinobiChart.removeSeries(series);
        }

        this.reloadXAxisWithRange(this.xRange);
        this.reloadYAxisWithRange(this.yRange);

        if (this.yRangeSecondary != null)
            this.reloadYSecondaryAxisWithRange(this.yRangeSecondary);
        else
            this.reloadYSecondaryAxisWithRange(this.yRange);

        // Series left over from a render with more items are cleared here and stay empty.
        for (Object seriesObject : this.seriesList) {
                Series series = (Series)seriesObject;
                DataAdapter dataAdapter = series.getDataAdapter();
                dataAdapter.clear();
        }

        int i = 0;
        HashMap<Series, NumberAxis> seriesAxis = new HashMap<Series, NumberAxis>();
        for (DataSeriesItem dataItem : this.dataSerie) {
            Series series;
            if (this.seriesList.size() > i) {
                series = this.seriesList.get(i);
            } else {
                series = this.buildNewSeries();
                this.seriesList.add(series);
            }

            SimpleDataAdapter<Double, Double> dataAdapter = (SimpleDataAdapter<Double, Double>)series.getDataAdapter();
            dataAdapter.addAll(dataItem.getDataPoints());
            dataItem.setSeries(series);

            NumberAxis yAxis = this.yAxis;
            if (dataItem.isOnSecondaryAxis())
                    yAxis = this.ySecondaryAxis;
            seriesAxis.put(series, yAxis);
            this.styleSeries(dataItem);

            this.addMaxPointAnnotation(dataItem, this.xAxis, yAxis);

            i++;
        }

        // Only filled series are added, each with the y axis chosen for its item; empty leftovers
        // are skipped.
        for (Object seriesObject : this.seriesList) {
            Series series = (Series)seriesObject;
            if (!series.getDataAdapter().isEmpty()) {
                NumberAxis xAxis = this.xAxis;
                NumberAxis yAxis = seriesAxis.get(series);
                shinobiChart.addSeries(series, xAxis, yAxis);
            }
        }


        // Rows must exist before updateAnnotations fills in their values.
        this.drawAnnotations();
        shinobiChart.redrawChart();
        this.updateAnnotations();
    }

    /**
     * Plot area and canvas share one background colour.
     */
    private void setChartStyle(ShinobiChart chart) {
        ChartStyle style = chart.getStyle();
        style.setPlotAreaBackgroundColor(getResources().getColor(R.color.shinobi_chart_plot_area_color));
        style.setCanvasBackgroundColor(getResources().getColor(R.color.shinobi_chart_plot_area_color));
        chart.setStyle(style);
    }

    protected void setChartAxisStyle(NumberAxis axis) {
        this.setChartAxisStyle(axis, true);
    }

    /**
     * Enables pan, momentum and pinch zoom without leaving the axis's ranges and keeps edge ticks
     * and labels visible. The title is centred except on the main x axis, detected by identity
     * with the field, whose title goes to the top or right; title text is 1.5 times the tick label
     * size.
     */
    protected void setChartAxisStyle(NumberAxis axis, boolean showGridlines) {
        axis.enableGesturePanning(true);
        axis.enableMomentumPanning(true);
        axis.enableGestureZooming(true);

        axis.allowPanningOutOfDefaultRange(false);
        axis.allowPanningOutOfMaxRange(false);

        axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        axis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        AxisStyle axisStyle = axis.getStyle();

        GridlineStyle gridlineStyle = axisStyle.getGridlineStyle();
        gridlineStyle.setGridlinesShown(showGridlines);
        gridlineStyle.setLineWidth(1);
        gridlineStyle.setLineColor(getResources().getColor(R.color.shinobi_chart_gridline_color));

        axisStyle.setLineColor(getResources().getColor(R.color.shinobi_chart_axis_line_color));

        TickStyle tickStyle = axisStyle.getTickStyle();
        tickStyle.setLabelsShown(true);
        tickStyle.setLabelColor(getResources().getColor(R.color.shinobi_chart_tick_label_color));
        tickStyle.setTickGap(0);
        tickStyle.setMajorTicksShown(true);
        tickStyle.setMinorTicksShown(true);
        tickStyle.setLineColor(getResources().getColor(R.color.shinobi_chart_tick_line_color));
        tickStyle.setLineLength(5);
        tickStyle.setLineWidth(1);

        axisStyle.setTickStyle(tickStyle);

        AxisTitleStyle titleStyle = axisStyle.getTitleStyle();
        titleStyle.setPosition(Title.Position.CENTER);
        if (axis == this.xAxis) {
            titleStyle.setPosition(Title.Position.TOP_OR_RIGHT);
        }
        titleStyle.setMargin(0);
        titleStyle.setPadding(0);
        titleStyle.setTextSize(tickStyle.getLabelTextSize() * 1.5f);
        titleStyle.setTextColor(getResources().getColor(R.color.shinobi_chart_title_color));
    }

    /**
     * Selection callback; starts a reload through setData.
     */
    @Override
    public void measureSelected(MetaProtocol metaProtocol, Object dataSource, ArrayList<Measure> measureList) {
        this.setData(metaProtocol, dataSource, measureList);
    }

    /**
     * Does nothing before onCreateView has found the loader view.
     */
    public void showLoader() {
        if (this.chartLoader != null)
            this.chartLoader.setVisibility(View.VISIBLE);
    }
}
