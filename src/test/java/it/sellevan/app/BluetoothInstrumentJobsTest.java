/*
 * Drives Bluetooth instrument jobs end to end through the app's views, against an Ht9022 clamp
 * object that the BluetoothRadio shadows report as in range. Each test gets a fresh clamp built
 * from its protocol JSON, a granted coarse-location permission and an AppHarness whose catalogue
 * has loaded. The stop method tears these down, so no device or mode carries over. The helpers
 * chain: search taps the search bar and waits for the clamp's row, and connect turns Bluetooth on
 * and taps that row. Tests then open the multimeter or the in-memory recordings, switch the
 * clamp's mode and fetch records through download.
 */
package it.sellevan.app;

import static it.sellevan.app.AppHarness.rowWith;
import static it.sellevan.app.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;
import stubs.instrument.BluetoothRadio;
import stubs.instrument.Ht9022;

/**
 * Bluetooth instrument jobs (search, select, live multimeter, recordings and inrush captures,
 * download) from the app's start against the stand-in HT9022 clamp in Bluetooth range, through
 * the views the app shows. The PQA820 stand-in is on WiFi at the same time, as AppHarness starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // A2 reads the chart's pixels
@Config(shadows = {BluetoothRadio.Adapter.class, BluetoothRadio.Device.class, BluetoothRadio.Socket.class})
public class BluetoothInstrumentJobsTest {

    // i5 checks that the connected Instrument reports exactly this address, so registration and
    // assertion must share this one constant.
    private static final String CLAMP_ADDRESS = "00:16:A4:90:22:17";

    // Rebuilt for each test, so a setMode call in one test never reaches another.
    private Ht9022 clamp;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // The protocol file is read as UTF-8 JSON; if it is missing or malformed, setup fails
        // here, before the app starts.
        clamp = new Ht9022(new JSONObject(new String(Files.readAllBytes(Paths.get(Ht9022.PROTOCOL_FILE)), StandardCharsets.UTF_8)));
        // Registered before AppHarness.start, so the clamp is already in range when the app first
        // looks for devices.
        BluetoothRadio.inRange("HT9022 BT", CLAMP_ADDRESS, clamp);
        // Granted before the harness starts, so the permission is already held when any test's
        // search runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app = AppHarness.start();
        // Tests begin only after the harness reports the instrument catalogue loaded.
        app.waitForCatalogue();
    }

    @After
    public void stop() throws Exception {
        // BluetoothRadio.clear drops the clamp registered in start, so the next test registers its
        // own.
        app.stop();
        BluetoothRadio.clear();
    }

    // Asks the adapter for a new view (convertView null) at each position, rows out of sight
    // included, so callers see every item and not only those laid out on screen.
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    private ListView foundList() {
        // Looked up again on each call rather than kept, so each call reads the fragment's current
        // view.
        return app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_connected_listView);
    }

    /** Taps the search bar of the instruments list and waits until the clamp is listed. */
    private View search() {
        // The progress container acts as the search bar; tapping it starts a search.
        app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_connected_progress_container).performClick();
        // rowWith yields null until some row shows the clamp's name; the row is then looked up
        // once more, because the list may have been rebuilt while waiting.
        AppHarness.waitFor(() -> rowWith(foundList(), Ht9022.NAME) != null);
        return rowWith(foundList(), Ht9022.NAME);
    }

    /** Bluetooth on, search, tap the clamp found; waits for its feature menu. */
    private View connect() {
        // Turning the shadow adapter on first skips the Bluetooth-off alert, which i3 tests on its
        // own.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        search().performClick();
        View data = app.fragment(InstrumentDataFragment.class).getView();
        // Both conditions are needed: the connector may hold the instrument before the multimeter
        // entry becomes visible.
        AppHarness.waitFor(() -> app.activity.getInstrumentConnector().getInstrument() != null
                && data.findViewById(R.id.instrument_multimeter).getVisibility() == View.VISIBLE);
        return data;
    }

    private static AlertDialog latestAlert() {
        // Can be null, or a dialog already dismissed; waitForAlert checks for both.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void waitForAlert(int messageId) {
        // Compares the text resolved from the string resource, so some other alert shown meanwhile
        // does not end the wait.
        AppHarness.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && message(messageId).equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
    }

    private ListView recordings() {
        ListView list = app.fragment(RecordingsFragment.class).getView().findViewById(R.id.recordings_list);
        // Waits for a visible, non-empty list, because the records are filled in only after the
        // fragment opens.
        AppHarness.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Joins the texts of all rows into one list; a row with several text views adds several
        // entries, which r1 counts by exact match.
        for (View row : rows(list)) titles.addAll(texts(row, new ArrayList<>()));
        return titles;
    }

    @Test
    public void i3SearchTurnsBluetoothOnAndFindsTheClamp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth still off, the tap must raise the bluetooth_not_enabled alert.
        app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_connected_progress_container).performClick();
        waitForAlert(R.string.bluetooth_not_enabled);
        AlertDialog bluetoothOff = latestAlert();
        // the WiFi search goes on meanwhile and ends on the PQA820
        AppHarness.waitFor(() -> rowWith(foundList(), "PQA820") != null && !app.activity.getInstrumentConnector().searching());
        // Confirming the alert is what enables the adapter; idle runs the pending work before the
        // check.
        bluetoothOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(adapter.isEnabled());

        // search waits for the clamp's row, so the test only passes if the clamp is found once
        // Bluetooth is on.
        search();
    }

    @Test
    public void i5SelectingTheClampConnectsItOverBluetooth() {
        View data = connect();
        Instrument clampFound = app.activity.getInstrumentConnector().getInstrument();
        assertEquals("HT9022", clampFound.getAnswerKey());
        assertEquals(CLAMP_ADDRESS, clampFound.getAddress());
        assertEquals(Ht9022.SERIAL, clampFound.getSerialNumber());
        // The in-memory data entry must be offered for the clamp as well as the multimeter.
        assertEquals(View.VISIBLE, data.findViewById(R.id.instrument_in_memory_data).getVisibility());
    }

    @Test
    public void l1LiveMultimeterShowsTheClampsRmsValues() {
        connect().findViewById(R.id.instrument_multimeter).performClick();
        ListView samples = app.fragment(MultimeterFragment.class).getView().findViewById(R.id.multimeter_listView);
        // Waits for at least one sample and a visible RMS panel, since samples arrive only after
        // the multimeter opens.
        AppHarness.waitFor(() -> samples.getAdapter().getCount() > 0 && app.fragment(RMSFragment.class).isVisible());
        List<String> cells = texts(app.fragment(RMSFragment.class).getView(), new ArrayList<>());
        // one phase (a title cell, then its value): about 230 V and 4 to 12 A plus harmonics (SignalModel)
        double urms = Double.parseDouble(cells.get(cells.indexOf("Urms") + 1).replace(',', '.'));
        // Cells run title then value, so the value sits at the title's index plus one; a comma
        // decimal separator is turned into a point before parsing.
        double irms = Double.parseDouble(cells.get(cells.indexOf("Irms") + 1).replace(',', '.'));
        // The cell list is the failure message, so a wrong layout shows what was actually on
        // screen.
        assertTrue(cells.toString(), urms > 220 && urms < 240);
        assertTrue(cells.toString(), irms > 4 && irms < 13);
    }

    @Test
    public void l1AClampOnDownloadTellsToSwitchToOnlineMode() {
        View data = connect();
        // The mode is switched only after connecting, so the connection succeeds and the
        // multimeter request is the step that meets download mode.
        clamp.setMode(Ht9022.Mode.DOWNLOAD);
        data.findViewById(R.id.instrument_multimeter).performClick();
        waitForAlert(R.string.switch_to_online_mode);
        // After this alert the connector holds no instrument any more.
        assertNull(app.activity.getInstrumentConnector().getInstrument());
    }

    @Test
    public void r1ListsTheClampsRecordingsAndInrushCaptures() {
        connect().findViewById(R.id.instrument_in_memory_data).performClick();
        ListView list = recordings();
        List<String> titles = titles(list);
        // one recording of 60 periods of 60 s, two inrush captures
        String recording = message(R.string.payloadrecinfo_recording) + " - 3600 s";
        String inrush = message(R.string.payloadrecinfo_inrush);
        assertEquals(titles.toString(), 1, titles.stream().filter(recording::equals).count());
        // Exactly one recording title and exactly two inrush titles; counting by equality also
        // catches duplicated rows.
        assertEquals(titles.toString(), 2, titles.stream().filter(inrush::equals).count());
    }

    /** Downloads the clamp's record of that title, in that place among those so titled, kept under the name. */
    private void download(String title, int place, String name) {
        List<View> records = new ArrayList<>();
        for (View row : rows(recordings())) {
            // place is zero-based among the rows with that exact title; records.get throws if
            // fewer rows match.
            if (texts(row, new ArrayList<>()).contains(title)) records.add(row);
        }
        records.get(place).performClick();
        // The row tap opens a confirmation alert; its positive button starts the download.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The harness types the name the item is kept under.
        AppHarness.nameItem(name);
    }

    @Test
    public void r2DownloadsAnInrushCaptureAsALocalItem() {
        connect().findViewById(R.id.instrument_in_memory_data).performClick();
        // the user turns the clamp's selector to memory download
        clamp.setMode(Ht9022.Mode.DOWNLOAD);
        download(message(R.string.payloadrecinfo_inrush), 0, "Motor start");

        CloudItem item = null;
        // Searches the app's local items by file name; if several match, the last one wins.
        for (CloudItem i : new CloudItemsHelper().getCloudItems(app.activity)) {
            if ("Motor start".equals(i.getFilename())) item = i;
        }
        assertNotNull(item);
        assertEquals(CloudItem.Category.inrush, item.getCategory());
        assertEquals("4", item.getInstrumentId());
        // INRUSHHEADER is 15 bytes; the first capture holds 3 events of 308 bytes
        assertEquals(15, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), "hed", true).length);
        assertEquals(3 * 308, ZipUtils.extractByteArray(app.activity, item.getAppFilename(), "irc", true).length);
    }

    @Test
    public void r2AClampOnlineTellsToSwitchToDownloadMode() {
        connect().findViewById(R.id.instrument_in_memory_data).performClick();
        // The clamp is still in its starting mode, so the download request meets online mode.
        rowWith(recordings(), message(R.string.payloadrecinfo_inrush)).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForAlert(R.string.switch_to_download_mode);
        assertNull(app.activity.getInstrumentConnector().getInstrument());
        for (CloudItem item : new CloudItemsHelper().getCloudItems(app.activity)) {
            // Only a non-demo inrush item would count as downloaded; demo items may exist.
            assertFalse(item.getCategory() == CloudItem.Category.inrush && !item.isDemo());
        }
    }

    @Test
    public void r6ShowsTheHarmonicsOfAClampRecordingAtTheCursor() {
        View data = connect();
        data.findViewById(R.id.instrument_in_memory_data).performClick();
        // Switched after the recordings list opens and before the download begins.
        clamp.setMode(Ht9022.Mode.DOWNLOAD);
        download(message(R.string.payloadrecinfo_recording) + " - 3600 s", 0, "Pump room");
        // onDevice gives the list of items kept on the device; tapping the named row opens its
        // chart.
        rowWith(app.onDevice(data, "Pump room"), "Pump room").performClick();
        ChartFragment chart = app.fragment(ChartFragment.class);
        AppHarness.waitFor(() -> chart.isVisible() && chart.dataSerie != null && !chart.dataSerie.isEmpty());
        // The harness checks the harmonics shown at the cursor for the "V1 avg" series.
        app.harmonicsAtTheCursor(chart, "V1 avg");
    }

    /** The chart shows the open capture's event of that index, and its events list marks it. */
    private boolean charted(int event) {
        // The chart counts as showing the event only when its first series equals the data block's
        // values for that variable and event.
        InrushChartFragment chart = app.fragment(InrushChartFragment.class);
        ListView events = app.fragment(InrushEventsFragment.class).listView;
        // Four rows come before the first event in the events list, so event e is checked at
        // position 4 + e: event 2 at 6, event 1 at 5.
        return chart.isVisible() && chart.dataSerie != null && !chart.dataSerie.isEmpty()
                && chart.dataSerie.get(0).getValues().equals(app.activity.getModuleConfig().getInrushdatablock()
                        .dataForVariable(chart.dataSerie.get(0).getMeasure().getName(), event))
                && events.getCheckedItemPosition() == 4 + event;
    }

    @Test
    public void a2OpensEachCaptureOnItsFirstEvent() {
        View data = connect();
        data.findViewById(R.id.instrument_in_memory_data).performClick();
        clamp.setMode(Ht9022.Mode.DOWNLOAD);
        // the clamp's captures: 3 events, then 2
        download(message(R.string.payloadrecinfo_inrush), 0, "Motor start");
        download(message(R.string.payloadrecinfo_inrush), 1, "Pump start");
        ListView items = app.onDevice(data, "Motor start", "Pump start");

        // the first capture's last event
        rowWith(items, "Motor start").performClick();
        // Both conditions at once: event 0 is charted and the first capture's block holds its 3
        // events.
        AppHarness.waitFor(() -> charted(0) && app.activity.getModuleConfig().getInrushdatablock().getValues().size() == 3);
        ListView events = app.fragment(InrushEventsFragment.class).listView;
        // Position 6 = 4 + 2, the first capture's third and last event.
        events.getAdapter().getView(6, null, events).performClick();
        AppHarness.waitFor(() -> charted(2));

        // the second capture opens on its event 1, with its own threshold line alone
        app.activity.findViewById(R.id.left_drawer_actionbar_back_button).performClick();
        // Lets the way back to the items list finish before the next row is tapped.
        app.settle(500);
        rowWith(items, "Pump start").performClick();
        // The block must now hold the second capture's 2 events, not the first capture's 3.
        AppHarness.waitFor(() -> app.activity.getModuleConfig().getInrushdatablock().getValues().size() == 2 && charted(0));
        app.settle(300);
        // Exactly one threshold line is drawn, so the first capture's line is no longer shown.
        assertEquals("threshold lines", 1, AppHarness.lightLines(app.fragment(InrushChartFragment.class).getView().findViewById(R.id.shinobichart)));

        // and its event 2 is charted when tapped
        events.getAdapter().getView(5, null, events).performClick();
        // The events list found for the first capture is reused; position 5 = 4 + 1, the second
        // capture's second event.
        AppHarness.waitFor(() -> charted(1));
    }
}
