/*
 * Drives the app end to end under Robolectric through its solar features: downloading I-V curves
 * and IVCK checks from a SolarIvw tracer served by an InstrumentServer, plotting and editing demo
 * measures, managing panel models and the instrument's module database, attaching notes and media,
 * and comparing items. Each test starts an AppHarness, either with a tracer server or with no
 * server, and the teardown stops it after every test. Shared helpers find fragments, walk view
 * trees by id and click adapter rows. Results are checked in the stored CloudItem records and in
 * the entries of each item's zip. Most steps wait on the harness until a fragment is visible or a
 * list is filled, so the order of clicks, backs and waits matters.
 */
package it.sellevan.app;

import static it.sellevan.app.AppHarness.nameItem;
import static it.sellevan.app.AppHarness.findEditText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;
import stubs.instrument.InstrumentServer;
import stubs.instrument.ProtocolEngine;
import stubs.instrument.SolarIvw;

/**
 * Solar jobs (I-V curves, IVCK, module database) from the app's start against the stand-in
 * SOLARIVW I-V tracer, through the left drawer and the views the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SolarJobsTest {

    /**
     * Set by a start helper or directly by a test; it stays null if a test fails before starting,
     * which the teardown checks.
     */
    private AppHarness app;

    /**
     * Runs after every test, passed or failed, so no harness outlives its test; the null check
     * covers a test that threw before any harness was started.
     */
    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    /**
     * Builds the tracer server from the protocol file and returns only after waitForCatalogue, so
     * a test's first click finds the instruments list ready.
     */
    private void startWithTracer() throws Exception {
        app = AppHarness.start(InstrumentServer.solarIvw(0, Paths.get(SolarIvw.PROTOCOL_FILE)));
        app.waitForCatalogue();
    }

    /**
     * Passes no server. The cast gives the null the static type InstrumentServer, which decides
     * which start method it resolves to. Tests started this way work only from the seeded demo
     * item.
     */
    private void startWithDemos() throws Exception {
        app = AppHarness.start((InstrumentServer) null);
        app.waitForCatalogue();
    }

    /** The shown fragment of that class (the left drawer and the main area may each hold one). */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(Class<T> type) {
        // Scans the added fragments in order. The first one of exactly this class is kept, and a
        // later one replaces it only if visible. With a hidden copy in one area and a visible copy
        // in the other, the visible one wins; with none visible, the first is returned. Subclasses
        // never match, since the check is class equality.
        T found = null;
        for (Fragment f : app.activity.getFragmentManager().getFragments()) {
            if (f.getClass() == type && (found == null || f.isVisible())) found = (T) f;
        }
        // Fails at once instead of returning null, so callers can chain getView without checks.
        if (found == null) throw new AssertionError(type.getSimpleName() + " not added");
        return found;
    }

    /**
     * Depth-first, pre-order walk that includes the root itself, so matches come in layout order;
     * callers rely on this when they take the first or second match.
     */
    private static void collect(View view, int id, List<View> into) {
        if (view.getId() == id) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, into);
        }
    }

    private static List<View> all(View root, int id) {
        List<View> views = new ArrayList<>();
        collect(root, id, views);
        return views;
    }

    /** The measure rows of an I-V or IVCK tree, once it is built. */
    private List<View> measures(Class<? extends IVTreeMenuFragment> tree) {
        // Waits until at least one title is laid out. The fragment is looked up again on each
        // call, so a tree rebuilt after a save is picked up by the next call.
        AppHarness.waitFor(() -> !all(fragment(tree).getView(), R.id.iv_measure_list_item_title).isEmpty());
        List<View> rows = new ArrayList<>();
        for (View title : all(fragment(tree).getView(), R.id.iv_measure_list_item_title)) {
            // Climbs from the title to its nearest ancestor with a click listener, or the title
            // itself. That view is the row whose click selects the measure, and its info, okstar
            // and kostar children are searched from it.
            View row = title;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            rows.add(row);
        }
        return rows;
    }

    /** Opens the seeded solar demo item from the demo files under the instruments list. */
    private void openSolarDemo() {
        // Demo rows are adapter items held as maps. The row whose "key" equals the fixed id is
        // built fresh by the adapter and clicked. If no row has that key the test fails rather
        // than open another item.
        ListView demos = fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_clouditems_demo);
        for (int i = 0; i < demos.getAdapter().getCount(); i++) {
            Object row = demos.getAdapter().getItem(i);
            if (row instanceof java.util.Map && "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa".equals(((java.util.Map<?, ?>) row).get("key"))) {
                demos.getAdapter().getView(i, null, demos).performClick();
                return;
            }
        }
        throw new AssertionError("no solar demo row");
    }

    /**
     * Builds each row view from the adapter with no view to recycle, so these are new views, not
     * the ones on screen, and a click on them runs the listeners the adapter sets on its views.
     * Indexes are adapter positions, so get(1) is the second row listed.
     */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /** Searches over WiFi from the instruments list, taps the tracer found and waits for its feature menu. */
    private View connect() {
        // The returned view is the tracer's feature menu, whose I-V curve, IVCK, module database
        // and data-on-device buttons the other helpers click.
        return app.connectOverWifi(R.id.instrument_iv_curve);
    }

    private static AlertDialog latestAlert() {
        // Robolectric's most recently shown dialog, cast to AlertDialog. Callers use it straight
        // after the click that opens a confirm or value dialog, so it is that dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private CloudItem item(String filename) {
        // Linear scan of the stored items: the first with exactly this filename wins, and null
        // means none, which tests turn into a failure with assertNotNull.
        for (CloudItem item : new CloudItemsHelper().getCloudItems(app.activity)) {
            if (filename.equals(item.getFilename())) return item;
        }
        return null;
    }

    private byte[] entry(CloudItem item, String extension) {
        // Reads the zip entry chosen by extension from the item's app file; tests compare its
        // length with sums of fixed record sizes.
        return ZipUtils.extractByteArray(app.activity, item.getAppFilename(), extension, true);
    }

    /** From the tracer's feature menu: downloads the curves of the plant in that row under a name. */
    private CloudItem downloadPlant(View features, int row, String name) {
        // Opens the I-V curve menu and waits for the plant list to show before counting. The count
        // of 2 is asserted on every call, so the tracer protocol must keep exactly two plants with
        // curves.
        features.findViewById(R.id.instrument_iv_curve).performClick();
        ListView plants = fragment(IVCurveFeatureMenuFragment.class).getView().findViewById(R.id.iv_curve_menu_list);
        AppHarness.waitFor(() -> plants.getVisibility() == View.VISIBLE);
        // plants 1 and 2 have curves, plant 3 only IVCK checks
        assertEquals(2, plants.getAdapter().getCount());
        // A plant's row opens a confirm dialog. Its positive button starts the download, nameItem
        // gives the saved item its filename, and item() then finds it by that name.
        rows(plants).get(row).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nameItem(name);
        return item(name);
    }

    @Test
    public void p1DownloadsThePlantsIVCurvesAsASolarItem() throws Exception {
        // the stand-in tracer, whose curves can be erased as by hand on the instrument
        SolarIvw tracer = new SolarIvw(new JSONObject(new String(Files.readAllBytes(Paths.get(SolarIvw.PROTOCOL_FILE)), "UTF-8")));
        // A one-element array lets the anonymous model read a flag the test flips later; a plain
        // boolean local would have to be effectively final.
        boolean[] erased = {false};
        // The model passes protocol, identify and each answer through to the tracer. The single
        // exception: once erased is set, the getListOfMeasuresForPlant command gets one zero byte
        // instead.
        app = AppHarness.start(new InstrumentServer(0, new ProtocolEngine.Model() {
            public JSONObject protocol() { return tracer.protocol(); }
            public byte[] identify() { return tracer.identify(); }
            public byte[] answer(String feature, JSONObject command, byte[] params) {
                boolean none = erased[0] && command.optString("name").equals("getListOfMeasuresForPlant");
                return none ? new byte[]{0} : tracer.answer(feature, command, params);
            }
        }));
        app.waitForCatalogue();
        View features = connect();
        CloudItem item = downloadPlant(features, 0, "Plant one");
        assertNotNull(item);
        assertEquals(CloudItem.Category.solar, item.getCategory());
        assertEquals("21", item.getInstrumentId());
        // three curves of plant 1: header + points each, and 128 precalculated points each
        assertEquals(3 * (123 + 549), entry(item, "ivi").length);
        assertEquals(3 * 128 * 44, entry(item, "ivf").length);

        // the curves erased: the next visit says there are none, with no plant of the last one
        erased[0] = true;
        // Back to the feature menu first, so the next click on the I-V curve button asks the
        // tracer again with the erased flag set.
        back();
        AppHarness.waitFor(() -> fragment(InstrumentDataFragment.class).isVisible());
        features.findViewById(R.id.instrument_iv_curve).performClick();
        View menu = fragment(IVCurveFeatureMenuFragment.class).getView();
        // The progress view going to GONE marks the reload as finished; only then are the empty
        // text and the zero-row list checked.
        AppHarness.waitFor(() -> menu.findViewById(R.id.iv_curve_menu_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_curve_menu_text_empty).getVisibility());
        assertEquals(0, ((ListView) menu.findViewById(R.id.iv_curve_menu_list)).getAdapter().getCount());
    }

    /** The texts of the chart's legend annotations. */
    private List<String> legend() {
        // Texts of every annotation title in the chart, in layout order; the list is empty until
        // the chart has drawn a measure.
        List<String> titles = new ArrayList<>();
        for (View title : all(fragment(IVChartFragment.class).getView(), R.id.chart_annotation_title)) {
            titles.add(((TextView) title).getText().toString());
        }
        return titles;
    }

    /**
     * Substring match, because legend and drawer texts may carry more than the measure name, such
     * as the " (1)" suffix used for OPC.
     */
    private static boolean anyContains(List<String> texts, String part) {
        for (String text : texts) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    /** The names of the measures the right drawer offers. */
    private List<String> drawerMeasures() {
        // Keeps only map rows with a non-null "name", so rows without one are not reported.
        ListView list = fragment(MeasureChooserFragment.class).getView().findViewById(R.id.fragment_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof java.util.Map && ((java.util.Map<?, ?>) row).get("name") != null) names.add((String) ((java.util.Map<?, ?>) row).get("name"));
        }
        return names;
    }

    /** Ticks the right drawer's measure whose name starts with the given text. */
    private void tickMeasure(String name) {
        ListView list = fragment(MeasureChooserFragment.class).getView().findViewById(R.id.fragment_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Prefix match on the name. String.valueOf turns a missing name into the text "null",
            // so rows without a name are passed over instead of throwing.
            if (row instanceof java.util.Map && String.valueOf(((java.util.Map<?, ?>) row).get("name")).startsWith(name)) {
                list.getAdapter().getView(i, null, list).performClick();
                // Lets the harness process the tick before callers look at the chart or the
                // drawer.
                AppHarness.idle();
                return;
            }
        }
        // The failure message lists the drawer's names, which shows why no prefix matched.
        throw new AssertionError("no measure " + name + " in " + drawerMeasures());
    }

    @Test
    public void p2PlotsAMeasureOfTheSolarDemoAtStcAndOpcWithTheEfficiencyPopUp() throws Exception {
        startWithDemos();
        openSolarDemo();
        List<View> rows = measures(IVTreeMenuFragment.class);
        assertEquals(3, rows.size());

        // The first measure's click opens the chart. Waiting for a non-empty legend makes sure a
        // curve is plotted before any other measure is ticked.
        rows.get(0).performClick();
        AppHarness.waitFor(() -> fragment(IVChartFragment.class).isVisible() && !legend().isEmpty());
        // STC is the starting mode: the STC power curve's legend opens the efficiency pop-up
        String stcPower = app.activity.getString(R.string.iv_stc_power_measure_name);
        tickMeasure(stcPower);
        AppHarness.waitFor(() -> anyContains(legend(), stcPower));
        // Keeps the last visible "more" view of the legend, then clicks its nearest clickable
        // ancestor, the same climb as for measure rows.
        View more = null;
        for (View v : all(fragment(IVChartFragment.class).getView(), R.id.chart_annotation_more)) {
            if (v.getVisibility() == View.VISIBLE) more = v;
        }
        assertNotNull(more);
        while (!more.hasOnClickListeners()) more = (View) more.getParent();
        more.performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.efficiency), shadowOf(popup).getTitle().toString());
        String message = shadowOf(popup).getMessage().toString();
        assertTrue(message, message.startsWith("Pmax: "));
        // a string of SV-250P60 modules (250 W, tolerance +5/-0 %) at 99 % health: at STC each
        // module gives 247.5 W to 259.9 W
        double pmax = Double.parseDouble(message.substring(6, message.indexOf('W')));
        assertTrue(message, pmax >= 247.5 && pmax <= 259.9);
        popup.dismiss();

        // with the STC current too, drawn again: the STC power curve's Pmax label, once
        String stcCurrent = app.activity.getString(R.string.iv_stc_current_measure_name);
        tickMeasure(stcCurrent);
        AppHarness.waitFor(() -> anyContains(legend(), stcCurrent));
        // Runs the harness's idleTasks with 5000 before reading labels, so the redraw after the
        // second tick has finished.
        AppHarness.idleTasks(5000);
        List<String> labels = new ArrayList<>();
        // Reads only the max-point titles inside the chart view. The expected list has a single
        // entry, built from the pop-up text with the 'W' kept, as in "Pmax 252.3 W". So plotting
        // the current too must not add a second Pmax label.
        for (View label : all(fragment(IVChartFragment.class).getView().findViewById(R.id.shinobichart), R.id.max_point_annotation_title)) {
            labels.add(((TextView) label).getText().toString());
        }
        assertEquals(List.of("Pmax " + message.substring(6, message.indexOf('W') + 1)), labels);

        // OPC: the measured curves, no STC ones
        fragment(IVTreeMenuFragment.class).getView().findViewById(R.id.iv_opc_button).performClick();
        // Waits on the drawer, not the chart: in OPC the drawer lists the measured current with a
        // " (1)" suffix, and the next check requires that no STC power entry remains.
        AppHarness.waitFor(() -> anyContains(drawerMeasures(), app.activity.getString(R.string.iv_current_measure_name) + " (1)"));
        assertTrue(drawerMeasures().toString(), !anyContains(drawerMeasures(), stcPower));
    }

    @Test
    public void d4ShowsTheIVCurveHelpPagesInTheRightDrawer() throws Exception {
        startWithDemos();
        openSolarDemo();
        measures(IVTreeMenuFragment.class).get(0).performClick();
        // Clicking a measure also brings up the measure chooser in the right drawer, which holds
        // the help button.
        AppHarness.waitFor(() -> fragment(MeasureChooserFragment.class).isVisible());
        View help = fragment(MeasureChooserFragment.class).getView().findViewById(R.id.measure_chooser_show_ivcurve_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        AppHarness.waitFor(() -> fragment(IVCurveHelpFragment.class).isVisible());

        ViewGroup pages = fragment(IVCurveHelpFragment.class).getView().findViewById(R.id.iv_curve_help_container);
        String[] messages = app.activity.getResources().getStringArray(R.array.iv_curve_help_messages);
        // Each page is a ViewGroup whose second child, when clicked, shows a dialog. The first
        // page must show the first string of the help array.
        assertTrue(pages.getChildCount() > 0);
        ((ViewGroup) pages.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(messages[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // back to the measure list
        fragment(IVCurveHelpFragment.class).getView().findViewById(R.id.iv_curve_help_back_button).performClick();
        // The help screen's back button returns to the chooser, which must be visible again.
        AppHarness.waitFor(() -> fragment(MeasureChooserFragment.class).isVisible());
    }

    @Test
    public void p7DownloadsThePlantsIVCKResultsAsAnIvckItem() throws Exception {
        startWithTracer();
        // The IVCK button opens a plant list that uses the same list id as the I-V curve menu, so
        // the lookup by id works in both.
        connect().findViewById(R.id.instrument_ivck).performClick();
        ListView plants = fragment(IVCKFeatureMenuFragment.class).getView().findViewById(R.id.iv_curve_menu_list);
        // plants 2 and 3 have IVCK checks, two each
        AppHarness.waitFor(() -> plants.getVisibility() == View.VISIBLE);
        assertEquals(2, plants.getAdapter().getCount());

        // Row 1 is the second plant listed, plant 3; confirm and naming then save the download as
        // in downloadPlant.
        rows(plants).get(1).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nameItem("Checks plant 3");

        CloudItem item = item("Checks plant 3");
        assertNotNull(item);
        assertEquals(CloudItem.Category.ivck, item.getCategory());
        // one header and one data entry per check, named by its order number
        assertEquals(123, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), "3.hed", false).length);
        assertEquals(34, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), "4.dat", false).length);
    }

    /** From the tracer's feature menu: downloads the IVCK checks of the plant in that row under a name. */
    private CloudItem downloadChecks(View features, int row, String name) {
        // Same steps as downloadPlant, on the IVCK menu and without checking the plant count; row
        // 0 is plant 2 and row 1 plant 3.
        features.findViewById(R.id.instrument_ivck).performClick();
        ListView plants = fragment(IVCKFeatureMenuFragment.class).getView().findViewById(R.id.iv_curve_menu_list);
        AppHarness.waitFor(() -> plants.getVisibility() == View.VISIBLE);
        rows(plants).get(row).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nameItem(name);
        return item(name);
    }

    /** Opens an item from the instrument's "data transferred on device" list. */
    private void openOnDevice(View features, String filename) {
        // Opens the list of items stored for this instrument; the main area shows a
        // CloudItemsFragment.
        features.findViewById(R.id.instrument_data_transferred_on_device).performClick();
        AppHarness.waitFor(() -> fragment(CloudItemsFragment.class).isVisible());
        ListView items = fragment(CloudItemsFragment.class).getView().findViewById(R.id.cloud_listView);
        // The condition does the click itself. Each pass scans the adapter, which may still be
        // null, and on the pass that finds this filename it clicks that row and reports true. The
        // click therefore happens once, on the first matching row.
        AppHarness.waitFor(() -> {
            for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
                Object row = items.getAdapter().getItem(i);
                if (row instanceof java.util.Map && filename.equals(((java.util.Map<?, ?>) row).get("filename"))) {
                    items.getAdapter().getView(i, null, items).performClick();
                    return true;
                }
            }
            return false;
        });
    }

    /** Downloads plant 3's IVCK checks and opens the item from the instrument's items on the device. */
    private void downloadAndOpenChecks() {
        View features = connect();
        downloadChecks(features, 1, "Checks");
        // Back from the IVCK list to the feature menu is needed, since openOnDevice clicks a
        // button on that menu.
        back();
        AppHarness.waitFor(() -> fragment(InstrumentDataFragment.class).isVisible());
        openOnDevice(features, "Checks");
    }

    @Test
    public void p8BrowsesAnIvckItemValuesDetailAndParameters() throws Exception {
        startWithTracer();
        downloadAndOpenChecks();
        List<View> rows = measures(IVCKTreeMenuFragment.class);
        assertEquals(2, rows.size());

        // the values table of the selected checks
        rows.get(0).performClick();
        // With both rows clicked both checks are selected, and the wait below expects one child
        // per check in the values container.
        rows.get(1).performClick();
        AppHarness.waitFor(() -> fragment(IVCKValuesFragment.class).isVisible()
                && ((ViewGroup) fragment(IVCKValuesFragment.class).getView().findViewById(R.id.ivck_values_container)).getChildCount() == 2);
        View values = fragment(IVCKValuesFragment.class).getView();
        // Only the first check's irradiance cell is read; the text includes its unit.
        assertEquals("902 W/m2", ((TextView) all(values, R.id.ivck_values_irradiance_value).get(0)).getText().toString());

        // the detail of a check, then its module's parameters
        rows.get(0).findViewById(R.id.iv_measure_list_item_info).performClick();
        // The info icon, not the row click, opens a check's detail.
        AppHarness.waitFor(() -> fragment(IVCKDetailMenuFragment.class).isVisible());
        View detail = fragment(IVCKDetailMenuFragment.class).getView();
        // irradiance, temperature, then the mean, measured and STC Voc and Isc
        assertEquals(8, ((ViewGroup) detail.findViewById(R.id.ivck_detail_values_container)).getChildCount());
        assertEquals("HJ-330H96", ((TextView) detail.findViewById(R.id.ivck_detail_panel_name)).getText().toString());
        // The parameters screen names the same module as the detail, HJ-330H96.
        detail.findViewById(R.id.ivck_detail_parameters_button).performClick();
        AppHarness.waitFor(() -> fragment(IVCKParametersListMenuFragment.class).isVisible());
        View parameters = fragment(IVCKParametersListMenuFragment.class).getView();
        assertEquals("HJ-330H96", ((TextView) parameters.findViewById(R.id.iv_panel_config_label)).getText().toString());
    }

    @Test
    public void p9ViewsAddsAndDeletesTheModulesOfTheInstrumentDatabase() throws Exception {
        startWithTracer();
        View features = connect();
        // the I-V curve menu shows no buttons bar
        features.findViewById(R.id.instrument_iv_curve).performClick();
        // The menu fragment's layout holds a buttons bar; in the I-V curve menu it must stay GONE,
        // unlike in the module database menu below.
        View plants = fragment(IVCurveFeatureMenuFragment.class).getView();
        AppHarness.waitFor(() -> plants.findViewById(R.id.iv_curve_menu_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, plants.findViewById(R.id.fragment_iv_curve_menu_buttons).getVisibility());
        back();
        features.findViewById(R.id.instrument_ivdb).performClick();
        ListView modules = fragment(IVDBFeatureMenuFragment.class).getView().findViewById(R.id.iv_curve_menu_list);
        AppHarness.waitFor(() -> modules.getVisibility() == View.VISIBLE);
        // The tracer's module database starts with three modules.
        assertEquals(3, modules.getAdapter().getCount());
        // below the list, once the drawer has slid in: "Add new" and "Delete all"
        app.settle(500);
        // isShown needs the view and all its ancestors visible, so settle gives the drawer time
        // before checking which buttons show: only Add new and Delete all.
        View database = fragment(IVDBFeatureMenuFragment.class).getView();
        assertTrue(database.findViewById(R.id.fragment_iv_curve_menu_addnew).isShown());
        assertTrue(database.findViewById(R.id.fragment_iv_curve_menu_deleteall).isShown());
        assertFalse(database.findViewById(R.id.fragment_iv_curve_menu_deletelast).isShown());

        // view an entry in the main area
        rows(modules).get(0).performClick();
        // Viewing a database entry opens the IVCK parameters screen in the main area, labelled
        // with the module's name.
        AppHarness.waitFor(() -> fragment(IVCKParametersListMenuFragment.class).isVisible());
        assertEquals("HJ-330H96", ((TextView) fragment(IVCKParametersListMenuFragment.class).getView()
                .findViewById(R.id.iv_panel_config_label)).getText().toString());

        // add one of the panel models the app ships
        database.findViewById(R.id.fragment_iv_curve_menu_addnew).performClick();
        // Add new opens the panel chooser dialog listing the models the app ships.
        AppHarness.waitFor(() -> fragment(IVChangePanelDialogFragment.class).isVisible());
        // The wait needs a filled list that is shown and a window without FLAG_NOT_TOUCHABLE;
        // before that, a click on a row could be lost.
        ListView panels = fragment(IVChangePanelDialogFragment.class).getView().findViewById(R.id.fragment_listview);
        // the dialog takes no touch for its first half second
        AppHarness.waitFor(() -> panels.getAdapter().getCount() > 0 && panels.isShown()
                && (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        View choice = null;
        // Keeps the last row titled CE-360M72; rows without a title view are skipped.
        for (View row : rows(panels)) {
            TextView title = row.findViewById(R.id.iv_change_panel_dialog_item_title);
            if (title != null && "CE-360M72".equals(title.getText().toString())) choice = row;
        }
        assertNotNull(choice);
        choice.performClick();
        // Choosing a model adds it to the instrument's database, so the list goes from 3 to 4
        // rows.
        AppHarness.waitFor(() -> modules.getVisibility() == View.VISIBLE && modules.getAdapter().getCount() == 4);

        // delete all
        fragment(IVDBFeatureMenuFragment.class).getView().findViewById(R.id.fragment_iv_curve_menu_deleteall).performClick();
        // The confirm's positive button deletes every module; the wait needs both an empty adapter
        // and the visible empty text.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> modules.getAdapter().getCount() == 0
                && fragment(IVDBFeatureMenuFragment.class).getView().findViewById(R.id.iv_curve_menu_text_empty).getVisibility() == View.VISIBLE);
    }

    private void back() {
        // Uses the left drawer's action-bar back button, not the system back key, then idles so
        // the previous fragment is up before the caller goes on.
        app.activity.findViewById(R.id.left_drawer_actionbar_back_button).performClick();
        AppHarness.idle();
    }

    /** Types a number in the app's value dialog and confirms it. */
    private void enterValue(String value) {
        // Waits for a showing alert with an edit field. Besides numbers, p5 types a panel name
        // into the same dialog.
        AppHarness.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && findEditText(latestAlert().getWindow().getDecorView()) != null);
        findEditText(latestAlert().getWindow().getDecorView()).setText(value);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    private IVMeasureInfoMenuFragment openMeasureInfo(View row) {
        // The row's info icon opens the measure info screen; the fragment is returned once
        // visible.
        row.findViewById(R.id.iv_measure_list_item_info).performClick();
        AppHarness.waitFor(() -> fragment(IVMeasureInfoMenuFragment.class).isVisible());
        return fragment(IVMeasureInfoMenuFragment.class);
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void p3EditsAMeasuresConditionsAndSavesThemOverAndAsNew() throws Exception {
        startWithDemos();
        openSolarDemo();
        IVMeasureInfoMenuFragment info = openMeasureInfo(measures(IVTreeMenuFragment.class).get(0));
        // The expected text is the app's format string applied to a float, 3 years for the demo's
        // first measure.
        assertEquals(String.format(app.activity.getString(R.string.iv_module_age_text), 3f), text(info, R.id.iv_measure_info_module_age_value));
        // the maximum kept after three years of yearly loss is a little below the measured one
        IVCollection first = (IVCollection) fragment(IVTreeMenuFragment.class).ivGenericCollections.get(0);
        assertTrue(first.getPMaxPointWithEfficiencyLoss().getY() < first.getPMaxPoint().getY());
        assertTrue(first.getPMaxPointWithEfficiencyLoss().getY() > 0.9 * first.getPMaxPoint().getY());

        // overwrite: the item's file gets the new age, the tree is rebuilt from it
        info.getView().findViewById(R.id.iv_measure_info_module_age).performClick();
        enterValue("5");
        info.getView().findViewById(R.id.iv_measure_info_save_changes).performClick();
        // The neutral button saves over the item, while the positive button, used for save as new
        // below, asks for a name.
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After going back, the tree's first row is looked up again; row views from before the
        // rebuild are not reused.
        back();
        info = openMeasureInfo(measures(IVTreeMenuFragment.class).get(0));
        assertEquals(String.format(app.activity.getString(R.string.iv_module_age_text), 5f), text(info, R.id.iv_measure_info_module_age_value));
        // At 5 years the row shows its okstar mark.
        assertEquals(View.VISIBLE, measures(IVTreeMenuFragment.class).get(0).findViewById(R.id.iv_measure_list_item_okstar).getVisibility());

        // older modules: the aged power is past the tolerance but within its margin, KO*
        info.getView().findViewById(R.id.iv_measure_info_module_age).performClick();
        // Edited through the info fragment opened at 5 years; the save again goes over the item.
        enterValue("10");
        info.getView().findViewById(R.id.iv_measure_info_save_changes).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        back();
        assertEquals(View.VISIBLE, measures(IVTreeMenuFragment.class).get(0).findViewById(R.id.iv_measure_list_item_kostar).getVisibility());
        // Reopened so the next edit starts from the saved 10-year measure.
        info = openMeasureInfo(measures(IVTreeMenuFragment.class).get(0));

        // save as new: a new solar item with the item's three measures
        info.getView().findViewById(R.id.iv_measure_info_n_of_panels).performClick();
        // 12 panels, saved through the positive button as a new item. Its file holds all three
        // measures, 3 * 672 = 2016 bytes.
        enterValue("12");
        info.getView().findViewById(R.id.iv_measure_info_save_changes).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nameItem("Twelve panels");
        CloudItem item = item("Twelve panels");
        assertNotNull(item);
        assertEquals(CloudItem.Category.solar, item.getCategory());
        assertEquals(3 * (123 + 549), entry(item, "ivi").length);
    }

    /** Writes a comment with the app's note form. */
    private void comment(View button, String text) {
        // The note form is a fragment, not an AlertDialog, so its text field and OK button are
        // found through the fragment's view.
        button.performClick();
        AppHarness.waitFor(() -> fragment(VerifyNoteModalFragment.class).isVisible());
        View form = fragment(VerifyNoteModalFragment.class).getView();
        ((EditText) form.findViewById(R.id.verify_note_text)).setText(text);
        form.findViewById(R.id.verify_note_btn_ok).performClick();
        AppHarness.idle();
    }

    /** A picture in the device's media store, a back camera that records video and a player for the recorded sound; gives the picture's bytes. */
    private byte[] deviceMedia() throws Exception {
        // Inserts an image row into Robolectric's media store and reads back its DATA path, so the
        // app's gallery finds exactly one picture.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "string.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picture = app.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        File file;
        try (Cursor row = app.activity.getContentResolver().query(picture, null, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
        // The path's folders don't exist yet. An empty 16 x 12 image is written there as JPEG, and
        // its bytes are returned for a byte-for-byte check against the item's zip.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Gallery thumbnails come from this 8 x 8 stub bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Camera 0 is registered as back-facing, with a high-quality profile of 640 x 480 at 30
        // fps, so the video recorder has a camera and a profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // The player gets media info (1000 ms, no preparation delay) for the audio file in the
        // cache dir, the same name the audio recording uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.activity.getCacheDir(), "verify_audio.mp3").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Files.readAllBytes(file.toPath());
    }

    /** With the measure's media buttons: picks the gallery's picture, records a clip and a sound. */
    private void attachMedia(View screen, int photo, int video, int audio) throws Exception {
        screen.findViewById(photo).performClick();
        // Photo: the gallery button fills the grid, and waiting for one item makes sure the
        // inserted picture is listed before it is picked.
        View form = app.modal("iv_photo");
        form.findViewById(R.id.verify_photo_btn_galley).performClick();
        GridView gallery = form.findViewById(R.id.verify_photo_grid);
        AppHarness.waitFor(() -> gallery.getAdapter().getCount() == 1);
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        form.findViewById(R.id.verify_photo_btn_ok).performClick();
        AppHarness.idle();
        screen.findViewById(video).performClick();
        // Video and audio are recorded through the harness with 8 and 5 bytes, the lengths
        // assertMedia checks.
        app.record(app.modal("iv_video"), "verify_video.m4v", new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        screen.findViewById(audio).performClick();
        app.record(app.modal("iv_audio"), "verify_audio.mp3", new byte[] {'I', 'D', '3', 4, 0});
    }

    /** The item is marked for upload and its zip holds the measure's picture, clip and sound under its order number. */
    private void assertMedia(String filename, String order, byte[] jpeg) {
        CloudItem item = item(filename);
        // The item must be marked PUBLISHING after the attachments.
        assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
        // The picture must match byte for byte; the clip and the sound are checked only by length.
        assertArrayEquals(jpeg, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), order + ".jpg", false));
        assertEquals(8, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), order + ".m4v", false).length);
        assertEquals(5, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), order + ".mp3", false).length);
    }

    @Test
    public void p4AttachesMediaAndCommentsToAnIVAndAnIvckMeasure() throws Exception {
        startWithTracer();
        // Media is set up before connecting, so the picture, camera and player exist by the time
        // the media forms open.
        byte[] jpeg = deviceMedia();
        View features = connect();
        // Plant 2 is row 1 of the I-V list but row 0 of the IVCK list, since plant 1 has no
        // checks.
        CloudItem curves = downloadPlant(features, 1, "Plant two");
        back();
        AppHarness.waitFor(() -> fragment(InstrumentDataFragment.class).isVisible());
        CloudItem checks = downloadChecks(features, 0, "Checks plant 2");
        back();
        AppHarness.waitFor(() -> fragment(InstrumentDataFragment.class).isVisible());

        openOnDevice(features, "Plant two");
        // Plant 2's first measure has order number 4, so its note and media go to the entries
        // 4.txt, 4.jpg, 4.m4v and 4.mp3.
        IVMeasureInfoMenuFragment info = openMeasureInfo(measures(IVTreeMenuFragment.class).get(0));
        // The note is written by the form; the enabled marker of the text button then shows that
        // the measure has a note.
        comment(info.getView().findViewById(R.id.iv_measure_info_text_button), "string 1 shaded at noon");
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.iv_measure_info_text_button_enabled).getVisibility());
        // kept in the item under the measure's order number
        assertEquals("string 1 shaded at noon", new String(ZipUtils.extractByteArray(app.activity, curves.getAppFilename(), "4.txt", false), "UTF-8"));
        attachMedia(info.getView(), R.id.iv_measure_info_photo_button, R.id.iv_measure_info_video_button, R.id.iv_measure_info_audio_button);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.iv_measure_info_photo_button_enabled).getVisibility());
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.iv_measure_info_video_button_enabled).getVisibility());
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.iv_measure_info_audio_button_enabled).getVisibility());
        assertMedia("Plant two", "4", jpeg);

        // Two backs leave the info screen and the tree for the items list; a third returns to the
        // feature menu.
        back();
        back();
        AppHarness.waitFor(() -> fragment(CloudItemsFragment.class).isVisible());
        back();
        AppHarness.waitFor(() -> fragment(InstrumentDataFragment.class).isVisible());
        openOnDevice(features, "Checks plant 2");
        // The second IVCK check's info icon opens its detail; that check's order number is 2.
        measures(IVCKTreeMenuFragment.class).get(1).findViewById(R.id.iv_measure_list_item_info).performClick();
        AppHarness.waitFor(() -> fragment(IVCKDetailMenuFragment.class).isVisible());
        View detail = fragment(IVCKDetailMenuFragment.class).getView();
        comment(detail.findViewById(R.id.ivck_detail_text_button), "connector replaced");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivck_detail_text_button_enabled).getVisibility());
        // The check's note is kept in the checks item under its order number, like the curve's
        // note.
        assertEquals("connector replaced", new String(ZipUtils.extractByteArray(app.activity, checks.getAppFilename(), "2.txt", false), "UTF-8"));
        attachMedia(detail, R.id.ivck_detail_photo_button, R.id.ivck_detail_video_button, R.id.ivck_detail_audio_button);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivck_detail_photo_button_enabled).getVisibility());
        assertMedia("Checks plant 2", "2", jpeg);
    }

    /** Waits until the panel dialog lists its models and takes touches. */
    private ListView panelModels() {
        // Same wait as in p9: the chooser must be visible, filled and touchable before any row is
        // clicked.
        AppHarness.waitFor(() -> fragment(IVChangePanelDialogFragment.class).isVisible());
        ListView panels = fragment(IVChangePanelDialogFragment.class).getView().findViewById(R.id.fragment_listview);
        // the dialog takes no touch for its first half second
        AppHarness.waitFor(() -> panels.getAdapter().getCount() > 0 && panels.isShown()
                && (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        return panels;
    }

    private View panelRow(ListView panels, String model) {
        // Returns the first row with exactly that title, or null; p5 uses the null to prove a row
        // is gone.
        for (View row : rows(panels)) {
            TextView title = row.findViewById(R.id.iv_change_panel_dialog_item_title);
            if (title != null && model.equals(title.getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void p5TriesAnotherPanelModelAndManagesCustomPanels() throws Exception {
        startWithDemos();
        openSolarDemo();
        View row = measures(IVTreeMenuFragment.class).get(0);
        // The row is clicked to select the measure before its info icon opens the info screen.
        row.performClick();
        openMeasureInfo(row).getView().findViewById(R.id.iv_measure_info_parameters_button).performClick();
        AppHarness.waitFor(() -> fragment(IVParametersListMenuFragment.class).isVisible());
        IVParametersListMenuFragment parameters = fragment(IVParametersListMenuFragment.class);
        assertEquals("SV-250P60", text(parameters, R.id.iv_panel_config_label));
        assertEquals("0.35 \u03A9", text(parameters, R.id.iv_panel_config_rs_value));

        // another model from ivmodules.json: the measure is shown with it
        parameters.getView().findViewById(R.id.iv_panel_config_change_panel).performClick();
        // Picking a model closes the chooser, and the parameters screen is then read after idling.
        panelRow(panelModels(), "AU-310M60").performClick();
        AppHarness.idle();
        assertEquals("AU-310M60", text(parameters, R.id.iv_panel_config_label));
        // The power may be shown as "310.0 W"; dropping ".0" makes it compare equal to "310 W".
        assertEquals("310 W", text(parameters, R.id.iv_panel_config_nominalpmax_value).replace(".0", ""));

        // a custom panel, then delete the custom panels
        parameters.getView().findViewById(R.id.iv_panel_config_change_panel).performClick();
        ListView panels = panelModels();
        fragment(IVChangePanelDialogFragment.class).getView().findViewById(R.id.iv_change_panel_dialog_create_new).performClick();
        AppHarness.waitFor(() -> fragment(IVCreateNewPanelDialogFragment.class).isVisible());
        // Saving the new panel asks for its name in the value dialog, filled by enterValue.
        fragment(IVCreateNewPanelDialogFragment.class).getView().findViewById(R.id.iv_create_new_panel_dialog_save_changes).performClick();
        enterValue("Roof west");
        AppHarness.waitFor(() -> panelRow(panels, "Roof west") != null);
        // getCustomPanels counts the stored custom panels: one after this save.
        assertEquals(1, IVUtils.getCustomPanels(app.activity).length());

        View deleteAll = fragment(IVChangePanelDialogFragment.class).getView().findViewById(R.id.iv_change_panel_dialog_delete_all_custom);
        assertEquals(View.VISIBLE, deleteAll.getVisibility());
        // Delete-all removes only custom panels: Roof west is gone, AU-310M60 stays, and the
        // stored count drops to 0.
        deleteAll.performClick();
        AppHarness.idle();
        assertNull(panelRow(panels, "Roof west"));
        assertNotNull(panelRow(panels, "AU-310M60"));
        assertEquals(0, IVUtils.getCustomPanels(app.activity).length());
    }

    @Test
    public void p6ComparesTwoSolarItemsAndSavesTheComparison() throws Exception {
        startWithTracer();
        // Row 1 of the I-V list is plant 2, whose one curve is saved as Plant two.
        downloadPlant(connect(), 1, "Plant two");
        back();
        // Two backs: from the plant list to the feature menu, then to the instruments list.
        back();
        AppHarness.waitFor(() -> fragment(InstrumentsFragment.class).isVisible());
        openSolarDemo();
        assertEquals(3, measures(IVTreeMenuFragment.class).size());

        // The left drawer's generic action button is clicked three times: to open the chooser, to
        // compare the chosen items, and to save the comparison.
        View action = app.activity.findViewById(R.id.left_drawer_actionbar_generic_action_button);
        action.performClick();
        AppHarness.waitFor(() -> fragment(IVChooseCloudItemsForComparisonMenuFragment.class).isVisible()
                && !all(fragment(IVChooseCloudItemsForComparisonMenuFragment.class).getView(), R.id.list_item_title).isEmpty());
        // Each title's clickable ancestor is the row; only the Plant two row is ticked.
        for (View title : all(fragment(IVChooseCloudItemsForComparisonMenuFragment.class).getView(), R.id.list_item_title)) {
            View row = title;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            if (((TextView) title).getText().toString().equals("Plant two")) row.performClick();
        }
        // Ticking an item enables the action that starts the comparison.
        assertTrue(action.isEnabled());
        action.performClick();
        // the demo's three curves and plant 2's one
        AppHarness.waitFor(() -> fragment(IVTreeComparisonMenuFragment.class).isVisible()
                && all(fragment(IVTreeComparisonMenuFragment.class).getView(), R.id.iv_measure_list_item_title).size() == 4);

        // Saving asks for a name. The new solar item holds all four curves, 4 * 672 = 2688 bytes.
        action.performClick();
        nameItem("Compared");
        CloudItem item = item("Compared");
        assertNotNull(item);
        assertEquals(CloudItem.Category.solar, item.getCategory());
        assertEquals(4 * (123 + 549), entry(item, "ivi").length);
    }
}
