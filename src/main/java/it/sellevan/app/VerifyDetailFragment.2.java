package it.sellevan.app;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.rentavan.charts.Annotation;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;
import com.rentavan.charts.Title;
import com.pelsavik.android.IntegerUtils;
import it.sellevan.app.core.Outcome;
import it.sellevan.app.core.VerifyTestItem;
import it.sellevan.app.core.VerifyTestMeasureGroup;
import it.sellevan.app.core.VerifyUtils;
import it.sellevan.app.ui.DisplayField;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class VerifyDetailFragment extends Fragment {

    private RelativeLayout displayFieldContainer;
    private int maxDynamicMeasureIndex;
    private int dynamicMeasureIndex;
    private DisplayField dynamicDisplayField;

    private enum DISPLAY_MEASURETYPE {
        MEASTYPE_VALUES,
        MEASTYPE_WAVEFORM,
        MEASTYPE_HARMONICS,
        MEASTYPE_VECTORS,
    }

    /**
     * Returns "" for a null group. Otherwise it returns the value with its range prefix and
     * precision.
     */
    private String formattedFloatForPrefix(VerifyTestMeasureGroup group) {
        String value = "";
        if (group != null) {
            String prefix = "";
            int precision = 0;

            VerifyTestItem additionalInfo = group.getVerifyAdditional();
            if (additionalInfo != null) {
                Outcome outcome = additionalInfo.getOutcome();
                // A value that is not available shows only "---", with no range prefix and no
                // number.
                if (outcome.isNotAvailable()) {
                    value = "---";
                    return value;
                }
                // An out-of-range reading keeps its number but gets a marker in front, for example
                // "<0.50" or ">400".
                if (outcome.isUnderRange()) {
                    prefix = "<";
                } else if (outcome.isOverRange()) {
                    prefix = ">";
                }
                precision = outcome.getNumDecimals();
            }
            value += prefix;
            // The format pattern is built in two steps: a precision of 2 yields "%.2f", which
            // renders 3.14159 as "3.14". Without additional info the precision stays 0, so the
            // value is rounded to a whole number.
            String formattedValue = String.format("%%.%df", precision);
            // Locale.ENGLISH keeps the dot as the decimal separator whatever the device locale is.
            value += String.format(Locale.ENGLISH, formattedValue, Float.valueOf(group.getVerifyValue().getValue()));
        }
        return value;
    }

    private String formattedFloatForPrefix(String prefix) {
        VerifyTestMeasureGroup group = groupWithPrefix(prefix);
        return formattedFloatForPrefix(group);
    }

    private String valueAndMeasureUnitForPrefix(String prefix) {
        VerifyTestMeasureGroup group = groupWithPrefix(prefix);
        if (group != null) {
            // The value and its unit are joined with no separator.
            return String.format("%s%s",formattedFloatForPrefix(group), VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()));
        }
        return "";
    }

    private DisplayField populateDisplayFieldFromGroup(DisplayField field, VerifyTestMeasureGroup group){
        String valueType = group.getVerifyValue().getValueType();
        Log.println(Log.ASSERT,getClass().getSimpleName(),"populateDisplayFieldFromGroup - valueType: "+valueType);
        // A null or empty value type leaves the centre blank, but the unit is still filled in.
        if(valueType != null && !valueType.isEmpty()) {
            // String values are shown unchanged and never go through number formatting.
            if (valueType.equalsIgnoreCase("string")){
                field.populateCenter(group.getVerifyValue().getValue());
            }else {
                String formattedValue = formattedFloatForPrefix(group);
                field.populateCenter(formattedValue);
            }
        }
        field.populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()));
        return field;
    }

    private DisplayField addFieldWithFrame(int x, int y, int width, int height, String prefix, String leftLabel, String topLabel) {
        VerifyTestMeasureGroup group = null;
        if (prefix != null)
            group = groupWithPrefix(prefix);

        DisplayField df = new DisplayField(getActivity(), new Rect(x, y, x + width, y + height), group);
        df.populateLeft(leftLabel);

        // A null prefix leaves an empty frame. A prefix with no matching group is logged and gets
        // no value. Both cases still receive the labels.
        if (prefix == null || group == null) {
            if (prefix != null) {
                Log.e(getClass().getSimpleName(), String.format("NO! Mi e' stato chiesto di aggiungere %s ma il campo non e' presente!", prefix));
            }
        } else {
            populateDisplayFieldFromGroup(df, group);
        }

        df.populateTop(topLabel);
        displayFieldContainer.addView(df.getView());
        return df;
    }

    private DisplayField addFieldWithFrame(int x, int y, int width, int height, String prefix) {
        return addFieldWithFrame(x, y, width, height, prefix, "", "");
    }

    private DisplayField addFieldWithFrame(int x, int y, int width, int height) {
        return addFieldWithFrame(x, y, width, height, null, "", "");
    }

    private void currentMeasure() {
        String prefix;
        VerifyTestMeasureGroup group;

        // Always restarts the cycling display at the first "rspike" measure.
        dynamicMeasureIndex = 1;

        prefix = String.format("rspike%d", dynamicMeasureIndex);
        group = groupWithPrefix(prefix);

        populateDisplayFieldFromGroup(dynamicDisplayField,group)
                .populateLeft(String.format("R%d", dynamicMeasureIndex));

    }


    private void prevMeasure() {
        String prefix;
        VerifyTestMeasureGroup group;

        // The index cycles through 1..maxDynamicMeasureIndex. Stepping back from 1 wraps to the
        // maximum.
        if (dynamicMeasureIndex == 1) {
            dynamicMeasureIndex = maxDynamicMeasureIndex;
        } else {
            dynamicMeasureIndex--;
        }
        prefix = String.format("rspike%d", dynamicMeasureIndex
        );
        group = groupWithPrefix(prefix);

        // Clears the top label, so no earlier text stays on the field.
        dynamicDisplayField.populateLeft(String.format("R%d", dynamicMeasureIndex))
                .populateCenter(formattedFloatForPrefix(group))
                .populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()))
                .populateTop("");
    }

    private void nextMeasure() {
        String prefix;
        VerifyTestMeasureGroup group;

        // Stepping forward from the maximum wraps back to 1.
        if (dynamicMeasureIndex == maxDynamicMeasureIndex) {
            dynamicMeasureIndex = 1;
        } else {
            dynamicMeasureIndex++;
        }
        prefix = String.format("rspike%d", dynamicMeasureIndex
        );
        group = groupWithPrefix(prefix);

        dynamicDisplayField.populateLeft(String.format("R%d", dynamicMeasureIndex))
                .populateCenter(formattedFloatForPrefix(group))
                .populateRight(VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()))
                .populateTop("");
    }

    /**
     * Only the harmonics and waveform types set axes and add series. Other types get a chart with
     * only the background style applied.
     */
    private void startGraph(double minX, double maxX, double minY, double maxY, ArrayList<Series> datiSerie, DISPLAY_MEASURETYPE measureType) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ChartView chartView = (ChartView) inflater.inflate(R.layout.shinobi_chart, null);
        // The chart has a fixed size of 500x320 and sits at the container's top-left corner.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(500, 320);

        lParams.leftMargin = 0;
        lParams.topMargin = 0;
        chartView.setLayoutParams(lParams);

        ShinobiChart shinobiChart = chartView.getShinobiChart();
        shinobiChart.setLicenseKey("YOUR-SHINOBI-LICENSE-KEY");

        ChartStyle style = shinobiChart.getStyle();
        style.setPlotAreaBackgroundColor(Color.parseColor("#191919"));
        style.setCanvasBackgroundColor(Color.parseColor("#191919"));
        style.setBackgroundColor(Color.parseColor("#191919"));

        NumberAxis xAxis = new NumberAxis(new NumberRange(minX, maxX));
        NumberAxis yAxis = new NumberAxis(new NumberRange(minY, maxY));
        NumberAxis[] axisArray = new NumberAxis[] { xAxis, yAxis };

        for (NumberAxis axis : axisArray) {
            // Only the x axis can be panned. The y axis stays fixed, and zooming is off on both
            // axes.
            axis.enableGesturePanning(axis != yAxis);
            axis.enableMomentumPanning(axis != yAxis);
            axis.enableGestureZooming(false);
            axis.enableMomentumZooming(false);
            axis.allowPanningOutOfDefaultRange(true);
            axis.allowPanningOutOfMaxRange(false);
            // Padding is 1 unit on the y axis and 10 on the x axis.
            axis.setRangePaddingHigh(axis == yAxis ? 1.0 : 10.0);
            axis.setRangePaddingLow(axis == yAxis ? 1.0 : 10.0);
            axis.enableBouncingAtLimits(false);

            AxisStyle axisStyle = axis.getStyle();
            axisStyle.getGridStripeStyle().setGridStripesShown(false);
            axisStyle.setLineColor(Color.parseColor("#A0A0A0"));

            switch (measureType) {
                case MEASTYPE_HARMONICS:
                    DecimalFormat formatter = new DecimalFormat();
                    // Harmonic x labels get an "H" in front, so 3 becomes "H3". The tick listener
                    // then turns "H0" into "DC".
                    formatter.setPositivePrefix(axis == yAxis ? "" : "H");
                    axis.setLabelFormat(formatter);
                    break;
            }

            AxisTitleStyle titleStyle = axisStyle.getTitleStyle();
            titleStyle.setPosition(Title.Position.TOP_OR_RIGHT);
            titleStyle.setTextColor(Color.parseColor("#A0A0A0"));

            TickStyle tickStyle = axisStyle.getTickStyle();
            tickStyle.setLabelsShown(true);
            tickStyle.setMajorTicksShown(true);
            tickStyle.setMinorTicksShown(true);
            tickStyle.setLineColor(Color.parseColor("#C0C0C0"));
            tickStyle.setLabelColor(Color.parseColor("#A0A0A0"));
            tickStyle.setTickGap(0.0f);

            GridlineStyle gridlineStyle = axisStyle.getGridlineStyle();
            gridlineStyle.setGridlinesShown(true);
            gridlineStyle.setLineColor(Color.parseColor("#4F4F4F"));
        }

        switch (measureType) {
            case MEASTYPE_HARMONICS:
                // The range starts at -0.5 so that the column at x=0 is not cut off at the left
                // edge.
                xAxis.setDefaultRange(new NumberRange(-0.5, 12.0));
                shinobiChart.setXAxis(xAxis);
                shinobiChart.setYAxis(yAxis);
                // Y labels above 100 become "%", the harmonic H0 is shown as "DC"
                shinobiChart.setOnTickMarkUpdateListener(new ShinobiChart.OnTickMarkUpdateListener() {
                    @Override
                    public void onUpdateTickMark(TickMark tickMark, Axis<?, ?> axis) {
                        if (tickMark != null && tickMark.getLabelText() != null) {
                            String tickText = tickMark.getLabelText();
                            if (axis == yAxis) {
                                Integer v = IntegerUtils.tryParse(tickText);
                                // tryParse gives null for labels that are not integers, so those
                                // labels stay as they are.
                                if (v != null && v > 100) {
                                    tickMark.setLabelText("%");
                                }
                            }
                            if (axis == xAxis) {
                                if (tickText.equals("H0")) {
                                    tickMark.setLabelText("DC");
                                }
                            }
                        }
                    }
                });
                // Annotation rows start at y=125, above the 100 line, and each later series moves
                // down 15: the first is at 125, the second at 110 and the third at 95.
                double annotY = 125.0;
                for (Series serie : datiSerie) {
                    // Every series passed for harmonics must be a ColumnSeries, and for waveform a
                    // LineSeries. Otherwise the cast throws.
                    ColumnSeries seriesColonnaArmoniche = (ColumnSeries) serie;
                    shinobiChart.addSeries(seriesColonnaArmoniche, xAxis, yAxis);
                    for (Object data : seriesColonnaArmoniche.getDataAdapter().getDataPointsForDisplay()) {
                        @SuppressWarnings("unchecked")
                        DataPoint<Double, Double> dP = (DataPoint<Double, Double>) data;
                        // Each column gets its value with one decimal, so 12.345 becomes "12.3".
                        Annotation annotation = shinobiChart.getAnnotationsManager().addTextAnnotation(String.format(Locale.ENGLISH, "%.1f", dP.getY().floatValue()), dP.getX(), annotY, xAxis, yAxis);
                        annotation.getStyle().setBackgroundColor(Color.parseColor("#00000000"));
                        // Each label takes its series' column colour, so it shows which series it
                        // belongs to.
                        annotation.getStyle().setTextColor(((ColumnSeriesStyle) seriesColonnaArmoniche.getStyle()).getAreaColor());
                        // The labels are 70% of the default size, so a size of 20 becomes 14.
                        annotation.getStyle().setTextSize(annotation.getStyle().getTextSize() * 70.0f / 100.0f);
                    }
                    annotY -= 15.0;
                }
                break;
            case MEASTYPE_WAVEFORM:
                // The waveform x axis covers sample positions from -0.5 to 128.
                xAxis.setDefaultRange(new NumberRange(-0.5, 128.0));
                shinobiChart.setXAxis(xAxis);
                shinobiChart.setYAxis(yAxis);
                for (Series serie : datiSerie) {
                    LineSeries seriesV = (LineSeries) serie;
                    shinobiChart.addSeries(seriesV, xAxis, yAxis);
                }
                break;
        }

        displayFieldContainer.addView(chartView);
        // Redraws only after all series and annotations have been added.
        shinobiChart.redrawChart();
    }


}
