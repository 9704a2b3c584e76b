/*
 * Drives the running app through AppHarness to check two things: that each demo capture opens in
 * its own viewer, and that the inrush demo lists its events and charts them. The d2 test opens
 * each of the four demos twice. It first goes through the dashboard's demo button and a
 * DashboardDemoFragment tile, then through the instruments list's demo rows. Each time it waits
 * with opened until the viewer is ready, then returns with home before the next one. The a2 test
 * reads the events list as texts, checks the charted samples and the light lines in the rendered
 * plot, then taps the last event.
 */
package it.sellevan.app;

import static it.sellevan.app.AppHarness.texts;
import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The demo files the app ships (D2), opened from the app's start through the dashboard's demo
 * tiles and the instruments list's demo rows, and the inrush demo's events (A2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // A2 reads the chart's pixels
public class DemoFilesJobsTest {

    /**
     * Assigned at the start of each test, and stays null if AppHarness.start throws.
     */
    private AppHarness app;

    @After
    public void stop() throws Exception {
        // Runs after every test, failed ones included, so no harness outlives its test; the null
        // check covers a test that failed before app was assigned.
        if (app != null) app.stop();
    }

    /**
     * Turns each adapter position into the texts its row view holds, so a whole list compares with
     * one assertEquals; a section header gives a one-element row such as ["Parameters"].
     */
    private static List<List<String>> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<>();
        // A null convertView makes the adapter build a new view for every position instead of
        // reusing an earlier row.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(texts(adapter.getView(i, null, list), new ArrayList<>()));
        return rows;
    }

    /** The viewer each demo opens in, and how to tell it holds the demo's data. */
    private boolean opened(Class<? extends Fragment> viewer) {
        // An invisible viewer fails at once; the two chart viewers also need their chart fragment
        // visible with at least one series, so a wait on this ends only once the data is charted,
        // not when the screen first appears.
        if (!app.fragment(viewer).isVisible()) return false;
        if (viewer == CloudItemFunctionalityFragment.class) return app.fragment(ChartFragment.class).isVisible() && app.fragment(ChartFragment.class).dataSerie.size() > 0;
        if (viewer == InrushEventsFragment.class) return app.fragment(InrushChartFragment.class).isVisible() && app.fragment(InrushChartFragment.class).dataSerie.size() > 0;
        // VerifyMeasureFragment and IVTreeMenuFragment count as opened as soon as they are
        // visible.
        return true;
    }

    /**
     * Taps the left drawer's back button and waits until the instruments list and the dashboard
     * are both visible again, the state that every demo tile and row is tapped from.
     */
    private void home() {
        app.activity.findViewById(R.id.left_drawer_actionbar_back_button).performClick();
        AppHarness.waitFor(() -> app.fragment(InstrumentsFragment.class).isVisible() && app.fragment(DashboardFragment.class).isVisible());
    }

    @Test
    public void d2EachDemoOpensInItsViewerFromTheDashboardAndTheInstrumentsList() throws Exception {
        app = AppHarness.start();
        app.waitForCatalogue();
        // Map.of keeps no fixed order, so each iteration must start from the dashboard, which home
        // restores after every demo.
        Map<Integer, Class<? extends Fragment>> tiles = Map.of(
                R.id.fragment_dashboard_demo_recording_button, CloudItemFunctionalityFragment.class,
                R.id.fragment_dashboard_demo_inrush_button, InrushEventsFragment.class,
                R.id.fragment_dashboard_demo_safety_button, VerifyMeasureFragment.class,
                R.id.fragment_dashboard_demo_iv_button, IVTreeMenuFragment.class);
        for (Map.Entry<Integer, Class<? extends Fragment>> tile : tiles.entrySet()) {
            // The tiles belong to DashboardDemoFragment, reached through the dashboard's demo
            // button; idle lets that fragment's view be created before its button is looked up.
            app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_button).performClick();
            AppHarness.idle();
            app.fragment(DashboardDemoFragment.class).getView().findViewById(tile.getKey()).performClick();
            AppHarness.waitFor(() -> opened(tile.getValue()));
            home();
        }

        // the instruments list's "Demo files" section: one row per demo, opening the same viewers
        ListView demos = app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_clouditems_demo);
        // Keys are the CloudItem category names read below, each mapped to the same viewer as its
        // dashboard tile.
        Map<String, Class<? extends Fragment>> viewers = Map.of(
                "recording", CloudItemFunctionalityFragment.class, "inrush", InrushEventsFragment.class,
                "verify", VerifyMeasureFragment.class, "solar", IVTreeMenuFragment.class);
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < demos.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> item = (HashMap<String, String>) demos.getAdapter().getItem(i);
            // Rows with no "key" entry, such as the section header, hold no demo and are skipped.
            if (item.get("key") == null) continue;
            // The category comes from the stored item looked up by the row's key, not from the
            // row's text, so the expected viewer follows the item's data.
            String category = new it.sellevan.app.helpers.CloudItemsHelper().getCloudItem(app.activity, item.get("key")).getCategory().name();
            categories.add(category);
            demos.getAdapter().getView(i, null, demos).performClick();
            AppHarness.waitFor(() -> opened(viewers.get(category)));
            home();
        }
        // Sorting makes the check ignore row order, while a missing or repeated demo still fails;
        // rows in the order recording, inrush, verify, solar sort to inrush, recording, solar,
        // verify.
        assertEquals(List.of("inrush", "recording", "solar", "verify"), categories.stream().sorted().toList());
    }

    @Test
    public void a2ListsTheInrushEventsAndChartsEachOne() throws Exception {
        app = AppHarness.start();
        app.waitForCatalogue();
        app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_button).performClick();
        AppHarness.idle();
        app.fragment(DashboardDemoFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_inrush_button).performClick();
        InrushChartFragment chart = app.fragment(InrushChartFragment.class);
        ListView events = app.fragment(InrushEventsFragment.class).listView;
        // dataSerie is null-checked because the chart may not have assigned it yet; the row count
        // has to pass two before the wait ends.
        AppHarness.waitFor(() -> chart.isVisible() && chart.dataSerie != null && chart.dataSerie.size() > 0 && events.getAdapter().getCount() > 2);
        // the capture's threshold and interval, then its three events
        assertEquals(List.of(List.of("Parameters"), List.of("Threshold 20.00A", ""), List.of("Interval 1.00s", ""),
                List.of("Inrush analysis"), List.of("Event 1", "15/12/2026 07:58:00.00"),
                List.of("Event 2", "15/12/2026 07:58:04.20"), List.of("Event 3", "15/12/2026 07:58:09.80")), rows(events));
        // the first event is charted: 100 samples of the current, from its 45 A peak down
        List<Object> first = new ArrayList<>(chart.dataSerie.get(0).getValues());
        // Copying the first series' values lets the later wait tell when another event has
        // replaced them; the series holds 100 values and starts at 45.0, within 1e-9.
        assertEquals(100, first.size());
        assertEquals(45.0, (Double) first.get(0), 1e-9);
        // the threshold line shows: a light row across the plot, with dark plot area above and below it
        app.settle(300);
        View plot = chart.getView().findViewById(R.id.shinobichart);
        // lightLines counts light rows across the plot view; exactly one is the threshold line.
        assertEquals("threshold lines", 1, AppHarness.lightLines(plot));

        // tapping another event charts that one, marked, with the threshold line drawn once
        events.getAdapter().getView(events.getAdapter().getCount() - 1, null, events).performClick();
        // Ends when the first series no longer equals the copy, so the newly charted event differs
        // from the first one.
        AppHarness.waitFor(() -> chart.dataSerie != null && !chart.dataSerie.isEmpty() && !chart.dataSerie.get(0).getValues().equals(first));
        assertEquals(100, chart.dataSerie.get(0).getValues().size());
        // The tapped row must become the list's checked item, which is how it shows as marked.
        assertEquals(events.getAdapter().getCount() - 1, events.getCheckedItemPosition());
        app.settle(300);
        // After the switch the plot must still hold one threshold line, not one per event shown so
        // far.
        assertEquals("threshold lines", 1, AppHarness.lightLines(plot));
    }
}
