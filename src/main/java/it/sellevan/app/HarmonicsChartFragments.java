/*
 * Plots harmonic spectra as columns, one series per selected measure, with the value at list index
 * i placed at x = i. buildSeries gets one value list per measure, either from a
 * SnapshotFourierDataSource by measure name or by treating dataSource itself as a list of lists.
 * It then sets the x range from the longest list and the y range from the overall minimum and
 * maximum plus 10% headroom. fundamentalIndex, set from outside, decides how a position is named
 * in the time annotation (DC, fundamental or harmonic number) and which value the annotation
 * percentage is relative to. readDataBlock records whether the module has implicit harmonics data,
 * and that hides the absolute value text in annotations.
 */
package it.sellevan.app;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.SimpleDataAdapter;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.SnapshotFourierDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HarmonicsChartFragments extends ChartFragment {

    /**
     * List index of the fundamental; updateAnnotationText reads the value at this index, so it
     * must be inside every plotted list.
     */
    private int fundamentalIndex;
    /**
     * Set by readDataBlock from the module data; when true, the absolute value text is hidden.
     */
    private boolean hideModuleValue = false;

    @Override
    public String getXAxisTitle() {
        return getResources().getString(R.string.armoniche);
    }

    @Override
         public Object readDataBlock(ModuleConfigurator modulConfig) {
        if (modulConfig.getModuleData().hasHarmonicsImplicitData()) {
            hideModuleValue = true;
        }else {
            hideModuleValue = false;
        }
        return modulConfig.getSnapshotfourierdatablock();
    }

    @Override
    protected Series buildNewSeries() {
        SimpleDataAdapter<Double, Double> dataAdapter = new SimpleDataAdapter<>();
        ColumnSeries cs = new ColumnSeries();
        cs.setSelectionMode(Series.SelectionMode.NONE);
        cs.setDataAdapter(dataAdapter);
        return cs;
    }

    @Override
    protected synchronized void buildSeries() {
        ArrayList<ArrayList<Object>> allValues;
        if (dataSource instanceof SnapshotFourierDataSource) {
            SnapshotFourierDataSource sfds = (SnapshotFourierDataSource) dataSource;
            allValues = new ArrayList<>();

            for (final Measure m : getSelectedMeasures()) {
                ArrayList<Object> values = sfds.dataForVariable(m.getName());
                allValues.add(values);
            }
        } else {
            // Unchecked cast: any other kind of data source throws ClassCastException when its
            // elements are used.
            allValues = (ArrayList<ArrayList<Object>>) dataSource;
        }

        ArrayList<Object> allUniqueValues = new ArrayList<>();
        int count0 = 0;
        // count0 ends as the longest list's length; allUniqueValues gathers every value from every
        // list, duplicates included.
        for (ArrayList<Object> list : allValues) {
            if (count0 < list.size()) {
                count0 = list.size();
            }

            allUniqueValues.addAll(list);
        }

        // With no values at all, the x range defaults to -1..200.
        if (allUniqueValues.size() <= 0) {
            count0 = 200;
        }

        Double min = new Double(0.0d);
        Double max = new Double(100.0d);

        if (allUniqueValues.size() > 0) {
            // The comparators cast each element to double, so every value must be a non-null
            // Double.
            min = (Double)Collections.min(allUniqueValues, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return Double.compare((double) lhs, (double) rhs);
                }
            });

            max = (Double)Collections.max(allUniqueValues, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return Double.compare((double) lhs, (double) rhs);
                }
            });
        }

        // Adds 10% of the magnitude as headroom, e.g. 50 becomes 55 and -20 becomes -18; min is
        // left unchanged.
        max = max + Math.abs(max) * 0.1d;

        // Equal bounds widen to one unit, e.g. all-zero data gives -0.5..0.5, so the axis range is
        // never empty.
        if (min.equals(max)) {
            min = min - 0.5d;
            max = max + 0.5d;
        }

        xRange = new NumberRange(-1d, (double)count0);
        yRange = new NumberRange(min, max);
        yRangeSecondary = null;

        dataSerie = new ArrayList<>();

        // Measures and lists are paired by position; any extra on either side is ignored.
        for (int i = 0; i < Math.min(getSelectedMeasures().size(), allValues.size()); i++)
            dataSerie.add(new DataSeriesItem(getSelectedMeasures().get(i), allValues.get(i)));

        for (DataSeriesItem dsi : dataSerie) {
            for (int i = 0; i < dsi.getValues().size(); i++) {
                dsi.setXValue(i, (double) i);
            }
        }
    }

    @Override
    protected void styleSeries(final DataSeriesItem dataItem) {
        final Series series = dataItem.getSeries();

        if (series != null) {
            ColumnSeriesStyle style = (ColumnSeriesStyle) series.getStyle();
            if (dataItem.getMeasure() != null && dataItem.getMeasure().getColor() != null) {
                int color = Color.parseColor(dataItem.getMeasure().getColor());

                style.setLineColor(color);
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
        if (getActivity() == null)
            return;

        // Harmonic number relative to the fundamental, e.g. with fundamentalIndex 1, x = 0 is DC,
        // x = 1 is the fundamental and x = 3 gives harmonic 3.
        long g = x + 1 - fundamentalIndex;
        String h = getResources().getString(R.string.armoniche) + " " + String.valueOf(g);

        if (x <= fundamentalIndex - 1) {
            if (fundamentalIndex - 1 >= 0) {
                h = getResources().getString(R.string.armonica_dc);
            }else {
                h = getResources().getString(R.string.armonica_fondamentale);
            }
        }

        if (x == fundamentalIndex) {
            h = getResources().getString(R.string.armonica_fondamentale);
        }

        // At the right edge of the x range the number shown is one lower, e.g. with range maximum
        // 40 and fundamentalIndex 1, g is 40 but 39 is shown.
        if (xRange.getMaximum().equals((double)x)) {
            h = getResources().getString(R.string.armoniche) + " " + String.valueOf(g - 1);
        }

        timeAnnotation.setText(h);
    }

    @Override
    protected int readSeriesColor(Series s) {
        return ((ColumnSeriesStyle) s.getStyle()).getLineColor();
    }

    @Override
    protected void applyOnClickAnnotation(final ViewGroup annotationView, DataSeriesItem dataItem) {

    }

    @Override
    protected void updateAnnotationText(DataSeriesItem dataItem, Double y, View annotationView) {

        // Absolute value with one decimal followed by the measure unit, e.g. 12.34 gives "12.3"
        // and then the unit.
        String stringamp = String.format("%.1f%s", y, dataItem.getMeasure().getMeasureunit());
        TextView amptxt = ((TextView)annotationView.findViewById(R.id.chart_annotation_value));
        amptxt.setText(stringamp);
        if (hideModuleValue) {
            amptxt.setVisibility(View.GONE);
        }else {
            amptxt.setVisibility(View.VISIBLE);
        }

        // Percentage is relative to the magnitude of the fundamental, e.g. y = 5 with fundamental
        // -50 gives 10.0%; a zero fundamental gives 0.
        Double amp1 = (Double) dataItem.getValues().get(fundamentalIndex);
        Double percent = 0.0d;
        if (amp1.doubleValue() != 0.0d) {
            percent = y.doubleValue() / Math.abs(amp1.doubleValue()) * 100.0d;
        }

        TextView percenttxt = (TextView) annotationView.findViewById(R.id.chart_annotation_title);
        percenttxt.setText(String.format("%s %.1f%%", dataItem.getMeasure().getLabel(), percent));

    }

    public void setFundamentalIndex(int fundamentalIndex) {
        this.fundamentalIndex = fundamentalIndex;
    }

    @Override
    protected boolean hasRangeSeekBar() {
        return false;
    }
}
