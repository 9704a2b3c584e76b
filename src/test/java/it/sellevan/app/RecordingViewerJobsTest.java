package it.sellevan.app;

import static it.sellevan.app.AppHarness.annotation;
import static it.sellevan.app.AppHarness.rowWith;
import static it.sellevan.app.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.rentavan.charts.NumberRange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import it.sellevan.app.core.Phase;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.ui.RangeSeekBar;

/**
 * The viewers of a saved recording (R4-R7, A1, A3, PS2) on the recording demo the app ships
 * (one day of 10-minute periods with anomalies), opened from the app's start through the
 * dashboard's demo tile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
public class RecordingViewerJobsTest {

    private AppHarness app;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    /** Opens the recording demo from the dashboard's demo tile and waits for its chart. */
    private ChartFragment openRecordingDemo() throws Exception {
        app = AppHarness.start();
        app.waitForCatalogue();
        app.lastFragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_button).performClick();
        AppHarness.idle();
        app.lastFragment(DashboardDemoFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_recording_button).performClick();
        return chartShown();
    }

    /** The chart of the recording opened, once its series are built. */
    private ChartFragment chartShown() {
        ChartFragment chart = app.lastFragment(ChartFragment.class);
        AppHarness.waitFor(() -> chart.isVisible() && chart.dataSerie != null && !chart.dataSerie.isEmpty());
        return chart;
    }

    /** Taps a row of the recording's function menu. */
    private void menu(int titleId) {
        ListView menu = app.lastFragment(CloudItemFunctionalityFragment.class).listView;
        AppHarness.waitFor(() -> rowWith(menu, app.activity.getString(titleId)) != null);
        rowWith(menu, app.activity.getString(titleId)).performClick();
        AppHarness.idle();
    }

    /** The right drawer's measure list, opened with its button. */
    private ListView measureList() {
        app.activity.findViewById(R.id.right_drawer_button).performClick();
        ListView list = app.lastFragment(MeasureChooserFragment.class).getView().findViewById(R.id.fragment_listview);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static List<String> series(ChartFragment chart) {
        List<String> names = new ArrayList<>();
        for (ChartFragment.DataSeriesItem item : chart.dataSerie) names.add(item.getMeasure().getName());
        return names;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
    }

    /**
     * Downloads recordings from the stand-in PQA820 as R2 does ({seconds of the title, name kept
     * as}), then lists the analyser's items on the device.
     */
    private ListView download(String[][] recordings) throws Exception {
        app = AppHarness.start();
        app.waitForCatalogue();
        View data = app.connectOverWifi(R.id.instrument_in_memory_data);
        data.findViewById(R.id.instrument_in_memory_data).performClick();
        ListView list = app.lastFragment(RecordingsFragment.class).getView().findViewById(R.id.recordings_list);
        for (String[] recording : recordings) {
            String title = app.activity.getString(R.string.payloadrecinfo_recording) + " - " + recording[0] + " s";
            AppHarness.waitFor(() -> list.getVisibility() == View.VISIBLE && rowWith(list, title) != null);
            rowWith(list, title).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.nameItem(recording[1]);
        }
        return app.onDevice(data, java.util.Arrays.stream(recordings).map(recording -> recording[1]).toArray(String[]::new));
    }

    @Test
    public void r4ChartsTheRecordingAndTheRangeBarPicksTheWindow() throws Exception {
        ChartFragment chart = openRecordingDemo();
        assertEquals(List.of("V1 avg"), series(chart));
        assertEquals(144, chart.dataSerie.get(0).getValues().size());

        // dragging the range bar's left thumb to the middle shows the second half of the day
        NumberRange all = (NumberRange) chart.xAxis.getCurrentDisplayedRange();
        ViewGroup container = chart.getView().findViewById(R.id.range_seekbar_container);
        RangeSeekBar<?> bar = (RangeSeekBar<?>) container.getChildAt(container.getChildCount() - 1);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        NumberRange shown = (NumberRange) chart.xAxis.getCurrentDisplayedRange();
        double middle = (all.getMinimum() + all.getMaximum()) / 2;
        assertEquals(middle, shown.getMinimum(), (all.getMaximum() - all.getMinimum()) * 0.05);
        assertEquals(all.getMaximum(), shown.getMaximum(), 1e-6);
    }

    @Test
    public void r5ChoosesMeasuresAndColoursAndJumpsToAGroup() throws Exception {
        ChartFragment chart = openRecordingDemo();
        ListView measures = measureList();
        rowWith(measures, "I1 avg [A]").performClick();
        AppHarness.waitFor(() -> series(chart).equals(List.of("V1 avg", "I1 avg")));

        // a colour from the colour list is given to the measure's line
        rowWith(measures, "I1 avg [A]").findViewById(R.id.measure_list_item_color_container).performClick();
        AppHarness.idle();
        ColorListFragment colours = app.lastFragment(ColorListFragment.class);
        ListView colourList = colours.getView().findViewById(R.id.fragment_listview);
        AppHarness.waitFor(() -> colours.isVisible() && colourList.getAdapter().getCount() > 0);
        @SuppressWarnings("unchecked")
        String colour = ((HashMap<String, String>) colourList.getAdapter().getItem(7)).get("color");
        colourList.getAdapter().getView(7, null, colourList).performClick();
        AppHarness.waitFor(() -> chart.readSeriesColor(chart.dataSerie.get(1).getSeries()) == Color.parseColor(colour));
        assertEquals("I1 avg", chart.dataSerie.get(1).getMeasure().getName());

        // the group list jumps back to the measure list at the chosen group
        app.lastFragment(MeasureChooserFragment.class).getView().findViewById(R.id.measure_chooser_go_to_measure_group_list_icon).performClick();
        AppHarness.idle();
        MeasureGroupFragment groups = app.lastFragment(MeasureGroupFragment.class);
        ListView groupList = groups.getView().findViewById(R.id.fragment_listview);
        AppHarness.waitFor(() -> groups.isVisible() && groupList.getAdapter().getCount() > 0);
        View last = groupList.getAdapter().getView(groupList.getAdapter().getCount() - 1, null, groupList);
        String group = texts(last, new ArrayList<>()).get(0);
        last.performClick();
        AppHarness.idle();
        assertTrue(app.lastFragment(MeasureChooserFragment.class).isVisible());
        int header = -1;
        for (int i = 0; i < measures.getAdapter().getCount() && header < 0; i++) {
            if (texts(measures.getAdapter().getView(i, null, measures), new ArrayList<>()).get(0).equals(group)) header = i;
        }
        assertEquals(header, measures.getSelectedItemPosition());
    }

    @Test
    public void r5KeepsEachFamilyOnItsAxisAndCapsTheMeasures() throws Exception {
        ChartFragment chart = openRecordingDemo();
        ListView measures = measureList();
        rowWith(measures, "I1 avg [A]").performClick();
        AppHarness.waitFor(() -> series(chart).equals(List.of("V1 avg", "I1 avg")));

        // a third family widens the secondary range: the current stays on the secondary axis
        rowWith(measures, "freq avg [hz]").performClick();
        AppHarness.waitFor(() -> series(chart).size() == 3 && chart.dataSerie.get(2).getSeries() != null);
        assertTrue(chart.dataSerie.get(series(chart).indexOf("I1 avg")).isOnSecondaryAxis());

        // quick taps past the 16 measures are refused at once
        int max = app.activity.getMaxMeasureSelectable();
        for (int i = 0; i < measures.getAdapter().getCount() && measures.getCheckedItemCount() < max + 2; i++) {
            View row = measures.getAdapter().getView(i, null, measures);
            View check = row.findViewById(R.id.measure_list_item_check_image);
            if (!measures.isItemChecked(i) && check != null && check.getVisibility() == View.VISIBLE) {
                row.performClick();
                if (measures.getCheckedItemCount() == max && alertMessage() != null) break;
            }
        }
        assertEquals(max, measures.getCheckedItemCount());
        assertEquals(String.format(app.activity.getString(R.string.too_many_measure_selected_message), max), alertMessage());
    }

    @Test
    public void r6r7HarmonicsAndEnergyAtTheCursor() throws Exception {
        ChartFragment chart = openRecordingDemo();

        // R6 on the demo
        app.harmonicsAtTheCursor(chart, "V1 avg");

        // R7: an average power's annotation gives the energy up to the cursor
        rowWith(measureList(), "P1 avg [W]").performClick();
        AppHarness.waitFor(() -> series(chart).contains("P1 avg"));
        ChartFragment.DataSeriesItem power = chart.dataSerie.get(series(chart).indexOf("P1 avg"));
        AppHarness.waitFor(() -> {
            try { return annotation(chart, "P1 avg") != null; } catch (AssertionError notYet) { return false; }
        });
        annotation(chart, "P1 avg").performClick();
        AppHarness.waitFor(() -> alertMessage() != null);
        String message = alertMessage();
        assertTrue(message, message.endsWith(" Wh"));
        double energy = Double.parseDouble(message.substring(0, message.indexOf(' ')));
        // the sum of the 10-minute averages up to the cursor, each a sixth of an hour
        double sum = 0;
        boolean found = false;
        for (Object value : power.getValues()) {
            sum += (Double) value / 6;
            found |= Math.abs(sum - energy) < 1e-5;
        }
        assertTrue(message, found);
    }

    @Test
    public void r6ShowsTheHarmonicsOfADownloadedRecordingAtTheCursor() throws Exception {
        // the stand-in PQA820's hour of 1-minute periods, downloaded as R2 does
        rowWith(download(new String[][] {{"3600", "Feeder A"}}), "Feeder A").performClick();
        ChartFragment chart = chartShown();
        app.harmonicsAtTheCursor(chart, "V1 avg");

        rowWith(measureList(), "I1 avg [A]").performClick();
        AppHarness.waitFor(() -> {
            try { return annotation(chart, "I1 avg") != null; } catch (AssertionError notYet) { return false; }
        });
        app.harmonicsAtTheCursor(chart, "I1 avg");
    }

    @Test
    public void a1ListsTheRecordingsAnomalies() throws Exception {
        openRecordingDemo();
        menu(R.string.flag_anomalies);
        AnomaliesFragment anomalies = app.lastFragment(AnomaliesFragment.class);
        AppHarness.waitFor(anomalies::isVisible);
        RecordingHeader header = app.activity.getModuleConfig().getHeader();
        // a day of the stand-in's mains: 72 dips, 32 swells, 8 interruptions, one row each
        assertEquals(112, header.getNumAnomaliesOccurred());
        assertEquals(112, anomalies.listView.getAdapter().getCount());
        // the first swell: 15 % over for 120 ms, 1000 s past midnight
        assertEquals(List.of("V1  269.70V  120ms", "01/09/16 00:16:40.00"),
                texts(anomalies.listView.getAdapter().getView(1, null, anomalies.listView), new ArrayList<>()));
    }

    @Test
    public void a3AnalysesTheRecordingAgainstEN50160() throws Exception {
        openRecordingDemo();
        menu(R.string.en50160);
        EN50160ChartFragment en50160 = app.lastFragment(EN50160ChartFragment.class);
        AppHarness.waitFor(en50160::isVisible);
        AppHarness.waitFor(() -> app.activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SubDataFragment && f.isVisible()
                && f.getView().findViewById(R.id.sub_data_generate_report_button).getVisibility() == View.VISIBLE));
        SubDataFragment results = app.lastFragment(SubDataFragment.class);
        // 1ph: the voltage's 95 % and 100 % tests, then its THD's and its harmonics' (2 to 25),
        // each met by every 10-minute average
        List<String> texts = texts(results.getView(), new ArrayList<>());
        int first = texts.indexOf("V1N 95%");
        assertEquals(texts.toString(), List.of("V1N 95%", "100.0%", "V1N 100%", "100.0%", "THDV1", "100.0%", "h02V1 95%", "100.0%"),
                texts.subList(first, first + 8));
    }

    @Test
    public void a3AlertsWhenThePeriodOrTheSystemDoesNotAllowIt() throws Exception {
        // the stand-in PQA820's hour of 1-minute periods and its two hours of 10-minute periods
        // on a 1phpe system, downloaded as R2 does; opened from the analyser's items on the
        // device, their EN50160 rows only alert
        ListView items = download(new String[][] {{"3600", "Feeder A"}, {"7200", "Feeder C"}});
        rowWith(items, "Feeder A").performClick();
        menu(R.string.en50160);
        assertEquals(app.activity.getString(R.string.en50160_integration_period_different_from_10_minutes), alertMessage());
        assertFalse(app.lastFragment(EN50160ChartFragment.class).isVisible());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        // EN50160 allows no 1phpe system, whatever the period
        chartShown();
        app.settle(500);
        app.activity.findViewById(R.id.left_drawer_actionbar_back_button).performClick();
        app.settle(500);
        rowWith(items, "Feeder C").performClick();
        AppHarness.waitFor(() -> app.activity.getModuleConfig().getHeader().getPhaseSelected() == Phase.PHASE_1phpe);
        menu(R.string.en50160);
        assertEquals(app.activity.getString(R.string.en50160_not_available_for_electric_system), alertMessage());
        assertFalse(app.lastFragment(EN50160ChartFragment.class).isVisible());
        chartShown();
    }

    @Test
    public void ps2ShowsTheRecordingsSettingsReadOnly() throws Exception {
        openRecordingDemo();
        menu(R.string.registrazione_submenu_info);
        ProgrammingSettingsFragment settings = app.lastFragment(ProgrammingSettingsFragment.class);
        AppHarness.waitFor(settings::isVisible);
        Spinner system = settings.getView().findViewById(R.id.prog_settings_tiposistema);
        Spinner period = settings.getView().findViewById(R.id.prog_settings_periodiintegrazione);
        assertEquals("1ph", String.valueOf(system.getSelectedItem()));
        assertEquals("10 m", String.valueOf(period.getSelectedItem()));
        assertFalse(system.isEnabled());
        assertFalse(period.isEnabled());
        // the start and stop the recording was programmed with; no save button
        List<String> texts = texts(settings.getView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("PQA820", "01-09-16 00:00", "02-09-16 00:00")));
        assertFalse(app.activity.findViewById(R.id.right_toolbar_button).isShown());
    }
}
