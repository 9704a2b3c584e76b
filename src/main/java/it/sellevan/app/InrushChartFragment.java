/*
 * Plots the series of one inrush event, picked by index, on a chart whose X value is each sample's
 * position and whose Y axes are titled from the series' measures. readDataBlock stores the
 * header's high limit, divided by 1000, as a threshold and returns the inrush data block.
 * renderWave then draws that threshold as a white horizontal line over what the base class
 * rendered. A receiver registered in onCreate switches the event index when an
 * InrushEventSelectedIntent names a different event, then reloads and redraws. onDestroy runs
 * queued cleanup actions, which unregister that receiver, before the base teardown.
 */
package it.sellevan.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rentavan.charts.Annotation;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.ShinobiChart;

import it.sellevan.app.core.InrushDataSource;
import it.sellevan.app.core.InrushHeader;
import it.sellevan.app.core.Measure;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.events.InrushEventSelectedIntent;
import it.sellevan.app.events.LocalBroadcastReceiver;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class InrushChartFragment extends ChartFragment {
    /**
     * Event whose series readDataFromDataSource requests; starts at the first event and changes
     * only through setInrushEventIndex.
     */
    private int inrushEventIndex = 0;

    /**
     * Written only by readDataBlock, so renderWave draws the line at 0 if it runs before any block
     * has been read.
     */
    private double threshold;
    /**
     * Cleanup actions that onDestroy runs in insertion order, before super.onDestroy.
     */
    private ArrayList<Runnable> onDestroyListeners = new ArrayList<>();

    public InrushChartFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final InrushChartFragment fragment = this;
        // The receiver is registered in onCreate and unregistered from onDestroy through
        // onDestroyListeners.
        final LocalBroadcastReceiver<InrushEventSelectedIntent> inrushEventSelectedReceiver = InrushEventSelectedIntent.registerLocalReceiver(getActivity(), new LocalBroadcastReceiver<InrushEventSelectedIntent>() {
            @Override
            public void onReceiveIntent(Context context, InrushEventSelectedIntent intent) {
                int idx = intent.getEventIndex();
                // Skips the reload and redraw when the broadcast names the event already shown.
                if (idx != fragment.inrushEventIndex) {
                    fragment.setInrushEventIndex(intent.getEventIndex());
                    // Calls setData again with the fragment's current protocol, data source and
                    // selected measures, so only the event index differs from the previous load.
                    fragment.setData(fragment.metaProtocol, fragment.dataSource, fragment.getSelectedMeasures());
                    fragment.showGraph();
                }
            }
        });

        onDestroyListeners.add(new Runnable() {
            @Override
            public void run() {
                // getActivity is evaluated when the action runs in onDestroy, not when it is
                // queued.
                InrushEventSelectedIntent.unregisterLocalReceiver(getActivity(), inrushEventSelectedReceiver);
            }
        });
    }

    public void setInrushEventIndex(int inrushEventIndex) {
        this.inrushEventIndex = inrushEventIndex;
    }

    @Override
    public String getXAxisTitle() {
        return getResources().getString(R.string.tempo);
    }

    @Override
    protected String getYAxisTitle() {
        // With no series there is no measure to name, so the axis gets no title.
        if (dataSerie.size() <= 0) return null;
        else {
            DataSeriesItem dati = dataSerie.get(0);
            Measure mis = dati.getMeasure();
            return String.format("%s [%s]", mis.getName(), mis.getMeasureunit());

        }
    }

    @Override
    protected String getYSecondaryAxisTitle() {
        if (dataSerie.size() <= 0) return null;
        else if (yRangeSecondary == null) {
            return getYAxisTitle();

        } else {
            ArrayList<String> misureStrings = new ArrayList<>();
            ArrayList<String> unitaStrings = new ArrayList<>();

            // Starts at 1 because series 0 titles the primary axis. Names and units are
            // de-duplicated separately and keep first-seen order: series 1 I1 [A] and series 2 I2
            // [A] give "I1,I2 [A]".
            for (int i = 1; i < dataSerie.size(); i++) {
                DataSeriesItem dati = dataSerie.get(i);
                Measure mis = dati.getMeasure();
                if (!misureStrings.contains(mis.getName()))
                    misureStrings.add(mis.getName());
                if (!unitaStrings.contains(mis.getMeasureunit()))
                    unitaStrings.add(mis.getMeasureunit());
            }
            return String.format("%s [%s]", StringUtils.join(misureStrings, ","), StringUtils.join(unitaStrings, ","));
        }
    }

    @Override
    public Object readDataBlock(ModuleConfigurator modulConfig) {
        InrushHeader inrushhist = modulConfig.getInrushheader();
        // Integer division is avoided by the 1000.0 literal, so a limit of 25500 becomes 25.5
        // rather than 25.
        double highLimitA = inrushhist.getInrushHighLimit() / 1000.0;
        threshold = highLimitA;

        return modulConfig.getInrushdatablock();
    }

    @Override
    protected NumberRange buildXRange() {
        // The X range spans the longest series: lengths 200 and 180 give 0 to 200, and no series
        // gives 0 to 0.
        int maxLength = 0;
        for (DataSeriesItem item : dataSerie) {
            if (maxLength < item.getValues().size())
                maxLength = item.getValues().size();
        }

        return new NumberRange(0.0, (double) maxLength);
    }

    @Override
    protected ArrayList readDataFromDataSource(Measure mis) {
        // Assumes setData was given an InrushDataSource; any other type throws ClassCastException
        // here.
        InrushDataSource rds = (InrushDataSource) dataSource;
        return rds.dataForVariable(mis.getName(), inrushEventIndex);
    }

    @Override
    protected Double buildSeriesValue(int dataIndex, DataSeriesItem dati) {
        // The X value is the sample index, which matches the 0-to-length range from buildXRange.
        return (double) dataIndex;
    }

    @Override
    protected boolean hasRangeSeekBar() {
        return false;
    }

    @Override
    protected void applyOnClickAnnotation(ViewGroup annotationView, DataSeriesItem dati) {

    }

    @Override
    protected void updateTimeAnnotation(long seconds) {
        // Shows the seconds as a bare integer with no unit or formatting.
        timeAnnotation.setText(String.format("%d", seconds));
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver while the activity is still reachable, before the base class
        // tears the fragment down.
        for (Runnable runnable : onDestroyListeners) {
            runnable.run();
        }

        super.onDestroy();
    }

    @Override
    protected synchronized void renderWave() {

        // The base render runs first, so the threshold line is added on top of the freshly built
        // chart.
        super.renderWave();
        ShinobiChart chart = chartView.getShinobiChart();

        Annotation line = chart.getAnnotationsManager().addHorizontalLineAnnotation(threshold, 1, xAxis, yAxis);
        line.getStyle().setBackgroundColor(Color.parseColor("#FFFFFF"));

    }
}
