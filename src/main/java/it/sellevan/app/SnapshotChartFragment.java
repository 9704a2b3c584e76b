/*
 * Draws a snapshot waveform chart whose x axis is a fixed range of 0 to 360 degrees. Data comes
 * from the configurator's snapshot waveform block, and each sample index is spread evenly across
 * that range.
 */
package it.sellevan.app;

import com.rentavan.charts.NumberRange;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.SnapshotWaveformDatasource;

import java.util.ArrayList;

public class SnapshotChartFragment extends ChartFragment{
    @Override
    public Object readDataBlock(ModuleConfigurator modulConfig) {
        return modulConfig.getSnapshotwavedatablock();
    }

    @Override
    protected NumberRange buildXRange() {
        return new NumberRange(0.0, 360.0);
    }

    @Override
    protected ArrayList readDataFromDataSource(Measure measure) {
       // The shared dataSource is cast to a SnapshotWaveformDatasource, and the series is looked
       // up by the measure's name.
       SnapshotWaveformDatasource rds = (SnapshotWaveformDatasource)dataSource;
        return rds.dataForVariable(measure.getName());
    }


    @Override
    protected Double buildSeriesValue(int i, DataSeriesItem dati) {
        // The sample index is spread evenly over 0–360. 5 samples give 0, 90, 180,
        // 270, 360. A single sample goes to 0, which avoids dividing by zero.
        return dati.getValues().size() == 1 ? 0 : (i * 360.0 / (dati.getValues().size() - 1));
    }



    @Override
    protected void updateTimeAnnotation(long xValue) {
        // The x position is shown as a whole number followed by a degree sign.
        timeAnnotation.setText(String.format("%d°",xValue));
    }

    @Override
    public String getXAxisTitle() {
        // The axis title is read from the app's string resources.
        return getResources().getString(R.string.gradi);
    }
}
