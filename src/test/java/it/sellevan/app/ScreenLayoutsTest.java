/*
 * Starts MainActivity fully in Robolectric and checks that the screens and dialogs inflate with
 * the views their code looks up and casts, with the expected types and counts. viewOf finds the
 * fragment of an exact class among the activity's fragments and returns its view, count counts
 * matching ids anywhere below a group, and idle drains the main looper so posted fragment
 * transactions and dialog shows take effect. One test covers the content screens, one gives
 * VerifyDetailFragment a hand-built test collection, and one drives two dialogs through their
 * pages.
 */
package it.sellevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentavan.charts.ChartView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlvm.iphone.NSData;

import java.util.ArrayList;
import java.util.Arrays;

import it.sellevan.app.core.ModuleData;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.ui.PhasorsCompassView;

/**
 * The layouts of the main content and of the dialogs, inflated by the code that shows them:
 * MainActivity's start adds every content screen to main_content (ChartFragmentManager), and
 * each onCreateView casts the views it looks up; the dialogs are shown as their callers do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {

    private MainActivity activity;

    @Before
    public void startApp() {
        // setup() moves the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragments added to main_content by posted transactions exist only after the looper is
        // drained.
        idle();
    }

    @Test
    public void contentScreensInflateWithTheViewsTheyLookUp() {
        // viewOf compares classes exactly, so each chart subclass needs its own entry and is
        // checked on its own.
        for (Class<? extends ChartFragment> chart : Arrays.asList(ChartFragment.class, InrushChartFragment.class,
                HarmonicsChartFragments.class, SnapshotChartFragment.class, EN50160ChartFragment.class, IVChartFragment.class)) {
            View root = viewOf(chart);
            assertTrue(root.findViewById(R.id.shinobichart) instanceof ChartView);
            // the range bar is added in code to this place; the EN 50160 progress text sits in its panel
            assertTrue(root.findViewById(R.id.range_seekbar_container) instanceof ViewGroup);
            assertTrue(root.findViewById(R.id.chart_progress_dialog).findViewById(R.id.chart_progress_dialog_description) instanceof TextView);
        }

        // RMSFragment reads three phase rows (10 cells each) and a totals row (7 cells, frequency last)
        ViewGroup rows = viewOf(RMSFragment.class).findViewById(R.id.multimeter_row_container);
        // Children of the container without a phase row, such as headings, are skipped; exactly
        // three phase rows with ten value cells each are expected.
        int phaseRows = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i).findViewById(R.id.multimeter_phase_row);
            if (row != null) {
                phaseRows++;
                assertEquals(10, count((ViewGroup) row, R.id.multimeter_cell_value));
            }
        }
        assertEquals(3, phaseRows);
        View total = viewOf(RMSFragment.class).findViewById(R.id.multimeter_total_row);
        assertEquals(7, count((ViewGroup) total, R.id.multimeter_cell_value));
        // Frequency must be the single value cell inside its own holder in the totals row.
        assertEquals(1, count((ViewGroup) total.findViewById(R.id.rms_total_row_frequency), R.id.multimeter_cell_value));

        assertTrue(viewOf(PhasorsFragment.class).findViewById(R.id.fragment_phasors_compass_view) instanceof PhasorsCompassView);
        assertNotNull(viewOf(VerifyDetailFragment.class).findViewById(R.id.fragment_verifydetail_canvas));
        assertNotNull(viewOf(IVCKValuesFragment.class).findViewById(R.id.ivck_values_container));
        assertNotNull(viewOf(IVCKParametersListMenuFragment.class).findViewById(R.id.iv_panel_config_label));

        // ProgrammingSettingsFragment finds a field's label by the field's id name + "_label"
        View settings = viewOf(ProgrammingSettingsFragment.class);
        for (int field : new int[] {R.id.prog_settings_tipopinze, R.id.prog_settings_anom_max}) {
            assertTrue(settings.findViewById(field) instanceof Spinner);
            // The label id is derived from the field's entry name, e.g. prog_settings_tipopinze
            // gives prog_settings_tipopinze_label, and getIdentifier returns 0 when no such id
            // exists.
            String label = activity.getResources().getResourceEntryName(field) + "_label";
            int labelId = activity.getResources().getIdentifier(label, "id", activity.getPackageName());
            // The label name is the assertion message, so a failure names the missing label.
            assertNotNull(label, settings.findViewById(labelId));
        }
        assertNotNull(settings.findViewById(R.id.prog_settings_inizio_recording_label));
    }

    @Test
    public void verifyDetailBuildsTheInstrumentDisplayInItsCanvas() throws Exception {
        // a continuity test (data structure type 0, bytes 1-2 little-endian), order number 7
        JSONArray headerScheme = new JSONArray("[{\"name\":\"type\",\"len\":\"3\"},"
                + "{\"name\":\"measurementdate\",\"len\":\"5\",\"data\":[{\"name\":\"year\",\"len\":\"1\"},"
                + "{\"name\":\"month\",\"len\":\"1\"},{\"name\":\"day\",\"len\":\"1\"},"
                + "{\"name\":\"hour\",\"len\":\"1\"},{\"name\":\"minute\",\"len\":\"1\"}]},"
                + "{\"name\":\"ordernumber\",\"len\":\"1\"}]");
        // The scheme totals 9 bytes (type 3, date 5, order number 1), matching the array; the last
        // byte, 7, is the order number the display shows.
        VerifyHeader header = new VerifyHeader(new byte[] {0, 0, 0, 24, 5, 17, 10, 30, 7}, headerScheme);
        // A one-column cursor holding CID 5 is all CloudItem.create is given to build the item for
        // the media data.
        MatrixCursor row = new MatrixCursor(new String[] {CloudItem.Columns.CID.getName()});
        row.addRow(new Object[] {5});
        row.moveToFirst();
        ModuleData.VerifyMediaData media = new ModuleData.VerifyMediaData(new byte[4], CloudItem.create(row));
        // The collection has an empty data record and an empty JSON array.
        activity.showVerifyDetailFragment(new VerifyTestCollection(header, NSData.dataWithBytes(new byte[0]), media, new JSONArray()));
        idle();

        ViewGroup canvas = viewOf(VerifyDetailFragment.class).findViewById(R.id.fragment_verifydetail_canvas);
        // The instrument display is the first child added to the canvas.
        View display = canvas.getChildAt(0);
        assertEquals("7", ((TextView) display.findViewById(R.id.macrotest_display_misura)).getText().toString());
        // the continuity display frames its five fields (R, R+, I+, R-, I-)
        ViewGroup fields = display.findViewById(R.id.macrotest_display_fields);
        assertEquals(5, fields.getChildCount());
    }

    @Test
    public void reportAndPanelDialogsInflateAndTurnTheirPages() {
        // as SubDataFragment shows it: heading page first, then one checkbox row per measure
        SelectEN50160ResultsDialogFragment select = new SelectEN50160ResultsDialogFragment();
        // A single null measure is enough to get one checkbox row on the measures page.
        select.setMeasures(new ArrayList<Object>(Arrays.asList(new Object[] {null})));
        final ArrayList<ArrayList<Object>> chosen = new ArrayList<>();
        // The callback records each list of measures it receives, so the confirm click can be
        // checked.
        select.setCallback((measures, heading) -> chosen.add(measures));
        select.show(activity.getFragmentManager(), "select");
        idle();
        View page = select.getView();
        // Proceed turns from the heading page to the measures page.
        page.findViewById(R.id.dialog_fragment_select_measures_proceed_button).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.dialog_fragment_select_measures_measures_dialog_container).getVisibility());
        ViewGroup rows = page.findViewById(R.id.dialog_fragment_select_measures_container);
        assertEquals(1, rows.getChildCount());
        // Clicking the row toggles its checkbox.
        rows.getChildAt(0).performClick();
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.item_text_with_checkbox_checkbox)).isChecked());
        page.findViewById(R.id.dialog_fragment_select_measures_confirm_button).performClick();
        idle();
        // The first callback call must carry the one measure ticked.
        assertEquals(1, chosen.get(0).size());

        // as IVParametersListMenuFragment shows the panel chooser; its "+" opens the new-panel form
        IVChangePanelDialogFragment change = new IVChangePanelDialogFragment();
        // The same style its caller sets before showing it.
        change.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
        change.show(activity.getFragmentManager(), "IVChangePanelDialogFragment");
        idle();
        change.getView().findViewById(R.id.iv_change_panel_dialog_create_new).performClick();
        idle();
        // The "+" button shows the new-panel form under this tag, with the default panel label
        // filled in.
        Fragment create = activity.getFragmentManager().findFragmentByTag("IVCreateNewPanelDialogFragment");
        assertEquals("#DEFAULT", ((TextView) create.getView().findViewById(R.id.iv_panel_config_label)).getText().toString());
    }

    private View viewOf(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                // A matching fragment without a view fails with its class name.
                assertNotNull(type.getSimpleName(), fragment.getView());
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not in main_content");
    }

    private static int count(ViewGroup group, int id) {
        int n = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A matching group is counted and its matching descendants are counted too.
            if (child.getId() == id) n++;
            if (child instanceof ViewGroup) n += count((ViewGroup) child, id);
        }
        return n;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including those the tasks themselves post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
