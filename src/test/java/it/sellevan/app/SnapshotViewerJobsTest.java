package it.sellevan.app;

import static it.sellevan.app.AppHarness.rowWith;
import static it.sellevan.app.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.rentavan.charts.DataAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.sellevan.app.core.SnapshotSteinmetzDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot's viewers (S1-S4): a live sample of the stand-in PQA820 kept on the device, opened
 * from the instrument's items on the device, shown as RMS table, waveform, harmonics and phasors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
public class SnapshotViewerJobsTest {

    private AppHarness app;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    private boolean visible(Class<? extends Fragment> type) {
        return app.activity.getFragmentManager().getFragments().stream().anyMatch(f -> f.getClass() == type && f.isVisible());
    }

    /** Searches over WiFi, taps the analyser found and waits for its feature menu. */
    private View connect() {
        return app.connectOverWifi(R.id.instrument_multimeter);
    }

    /** Taps a row of the snapshot's function menu and waits for its viewer. */
    private void menu(int titleId, Class<? extends Fragment> viewer) {
        ListView menu = app.fragment(CloudItemFunctionalityFragment.class).listView;
        rowWith(menu, app.activity.getString(titleId)).performClick();
        AppHarness.waitFor(() -> visible(viewer));
    }

    @Test
    public void s1s4ShowASavedSnapshotAsRmsTableWaveformHarmonicsAndPhasors() throws Exception {
        app = AppHarness.start();
        app.waitForCatalogue();
        View data = connect();

        // a live sample, kept on the device as a snapshot
        data.findViewById(R.id.instrument_multimeter).performClick();
        ListView samples = app.fragment(MultimeterFragment.class).getView().findViewById(R.id.multimeter_listView);
        AppHarness.waitFor(() -> samples.getAdapter().getCount() > 1);
        View sample = samples.getAdapter().getView(samples.getAdapter().getCount() - 1, null, samples);
        sample.findViewById(R.id.list_item_button_save).performClick();
        AppHarness.nameItem("Panel 3");

        // opened from the analyser's items on the device: S1, the RMS table, comes first
        rowWith(app.onDevice(data, "Panel 3"), "Panel 3").performClick();
        AppHarness.waitFor(() -> visible(RMSFragment.class));
        // the stand-in's mains: about 230 V, 4 to 12 A, 3 % and 10 % distortion (1ph: phase 1 only)
        List<String> rms = texts(app.fragment(RMSFragment.class).getView(), new ArrayList<>());
        double urms = Double.parseDouble(rms.get(rms.indexOf("Urms") + 1));
        assertEquals(230, urms, 5);
        double irms = Double.parseDouble(rms.get(rms.indexOf("Irms") + 1));
        assertTrue(rms.toString(), irms > 4 && irms < 12.1); // 4-12 A of fundamental, with its harmonics
        assertEquals(3.6, Double.parseDouble(rms.get(rms.indexOf("Thd(U)") + 1)), 0.2);

        menu(R.string.snapshot_formeonda, SnapshotChartFragment.class);
        SnapshotChartFragment wave = app.fragment(SnapshotChartFragment.class);
        AppHarness.waitFor(() -> wave.dataSerie != null && !wave.dataSerie.isEmpty());
        assertEquals("v1", wave.dataSerie.get(0).getMeasure().getName());
        List<Object> cycle = wave.dataSerie.get(0).getValues();
        double peak = 0;
        for (Object v : cycle) peak = Math.max(peak, Math.abs((Double) v));
        assertTrue(cycle + "", peak > urms * Math.sqrt(2) * 0.9 && peak < urms * Math.sqrt(2) * 1.1);
        // the samples spread evenly over the cycle's 360°
        DataAdapter<?, ?> points = wave.dataSerie.get(0).getSeries().getDataAdapter();
        assertEquals(360.0 / (cycle.size() - 1), ((Number) points.getDataPointsForDisplay().get(1).getX()).doubleValue(), 1e-9);

        menu(R.string.armoniche, HarmonicsChartFragments.class);
        HarmonicsChartFragments harmonics = app.fragment(HarmonicsChartFragments.class);
        AppHarness.waitFor(() -> harmonics.dataSerie != null && !harmonics.dataSerie.isEmpty());
        // the fundamental, then the 3rd at 3 % and the 5th at 2 %
        List<Object> orders = harmonics.dataSerie.get(0).getValues();
        double fundamental = (Double) orders.get(1);
        assertEquals(urms, fundamental, 1);
        assertEquals(0.03, Math.abs((Double) orders.get(3)) / fundamental, 0.002);
        assertEquals(0.02, Math.abs((Double) orders.get(5)) / fundamental, 0.002);

        menu(R.string.snapshot_fasori, PhasorsFragment.class);
        // what the compass draws: the current lags the voltage by acos(0.92)
        SnapshotSteinmetzDataSource phasors = app.activity.getModuleConfig().getSnapshotsteinmetzdatablock();
        assertEquals(urms, phasors.entryWithName("v1").getModulo(), 1);
        double lag = phasors.entryWithName("v1").getFase() - phasors.entryWithName("i1").getFase();
        assertEquals(Math.acos(0.92), lag, 0.02);
    }
}
