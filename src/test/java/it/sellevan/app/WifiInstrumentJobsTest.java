/*
 * Drives the app under Robolectric from start-up through the WiFi jobs on an analyser: search, the
 * unlock-code prompt, connection, recorder status with start and stop, and the recordings held in
 * the instrument. Each test grants coarse location, starts a fresh AppHarness and waits for the
 * cloud instrument sync toast. It then acts only through taps on views and dialogs, polling with
 * AppHarness.waitFor until the screen shows the expected state. The helpers build on each other:
 * connect runs search, taps the analyser's row, finishes the drawer slide and waits for the
 * feature menu, and status and recordings start from connect.
 */
package it.sellevan.app;

import static it.sellevan.app.AppHarness.findEditText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;
import stubs.instrument.Pqa820;

/**
 * WiFi instrument jobs (search, unlock, select, recorder status, start/stop, recordings in the
 * instrument: list, download, delete) from the app's start against the stand-in PQA820, through
 * the views the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiInstrumentJobsTest {

    /**
     * The default locale is captured when the test object is built so that stop can put it back
     * after i4 switches it to Chinese; the default is JVM-wide, so otherwise later tests would
     * inherit it.
     */
    private final Locale locale = Locale.getDefault();
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // The permission is granted on the application's shadow before the harness starts the app,
        // so it is already held for every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app = AppHarness.start();
        // the instrument catalogue's start-up sync from the cloud (many downloads at once) ends
        // first, as a user sees it end, so that the connection's tasks do not queue behind it
        String synced = string(R.string.message_cloud_instruments_done);
        // showedToast matches any toast shown so far, not only the latest, so a later toast cannot
        // hide this one.
        AppHarness.waitFor(() -> ShadowToast.showedToast(synced));
    }

    @After
    public void stop() throws Exception {
        Locale.setDefault(locale);
        app.stop();
    }

    /**
     * Each row is a new view from getView with a null convertView, not the one on screen, so taps
     * on it reach only the listeners the adapter attaches while building it; a missing adapter
     * yields an empty list.
     */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /**
     * Depth-first, in child order, it adds the text of each TextView whose own visibility is
     * VISIBLE; a group's visibility is not checked, so a visible TextView inside a GONE group is
     * still collected, and buttons count because they are TextViews.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * The texts of all rows are concatenated in row order; r1 relies on this order to find each
     * recording's title and then its start time.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts(row, texts);
        return texts;
    }

    /**
     * The match is exact equality with one of the row's visible texts, not a substring; null when
     * no row matches, which the waitFor lambdas treat as not yet found.
     */
    private static View rowWith(ListView list, String text) {
        for (View row : rows(list)) {
            if (texts(row, new ArrayList<>()).contains(text)) return row;
        }
        return null;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The shadow keeps the most recently created dialog even after it has been dismissed, which is
     * why the callers also check isShowing.
     */
    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a showing dialog with the given message. */
    private static AlertDialog alert(String message) {
        // getMessage returns a CharSequence that may be null, so String.valueOf turns it into a
        // string that equals can compare.
        AppHarness.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && message.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        return latestAlert();
    }

    private ListView foundList() {
        // The fragment and its view are looked up on each call, so the lambdas passed to waitFor
        // always read the current list.
        return app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_connected_listView);
    }

    /** Taps the search bar of the instruments list. */
    private void search() {
        // The search starts from a click on the progress container, which serves as the search
        // bar.
        app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_connected_progress_container).performClick();
    }

    /**
     * Lets the left drawer's 300 ms slide to the instrument's page end at once, so that the
     * instruments list is hidden (and stops taking connector broadcasts) before the analyser,
     * found again a second after the tap, confirms the selection: while listed, a FOUND
     * broadcast makes it drop the connection it has just made.
     */
    private static void slideIn() {
        // idleFor moves the main looper's clock 400 ms ahead and runs the tasks due in that span,
        // which covers the 300 ms slide with a margin while staying under the second before the
        // analyser is found again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Searches, taps the analyser found and waits for its feature menu. */
    private View connect() {
        search();
        // The row is searched again after the wait because rowWith returns a freshly built view on
        // each call.
        AppHarness.waitFor(() -> rowWith(foundList(), Pqa820.NAME) != null);
        rowWith(foundList(), Pqa820.NAME).performClick();
        slideIn();
        // The data fragment's view is fetched once, after the slide, and its status entry is
        // checked on each poll.
        View data = app.fragment(InstrumentDataFragment.class).getView();
        // Both conditions are needed: the connector holding an instrument, and the status entry
        // becoming visible in the feature menu.
        AppHarness.waitFor(() -> app.activity.getInstrumentConnector().getInstrument() != null
                && data.findViewById(R.id.instrument_status).getVisibility() == View.VISIBLE);
        return data;
    }

    /** The recorder status list, once it shows the instrument's answer. */
    private ListView status() {
        // The status fragment's whole view is the ListView, hence the cast; more than one row is
        // taken as the instrument's answer having arrived.
        connect().findViewById(R.id.instrument_status).performClick();
        ListView list = (ListView) app.fragment(StatusFragment.class).getView();
        AppHarness.waitFor(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    private static String recorderState(ListView status) {
        // The first visible text of the first row is the recorder state in the form built by
        // stateRow, for example the state label, ": " and the state name.
        return texts(rows(status).get(0), new ArrayList<>()).get(0);
    }

    private static String stateRow(int stateId) {
        return string(R.string.stato_registrazione) + ": " + string(stateId);
    }

    /** Taps a button of the status list's first row (the recorder state) and waits for the toast. */
    private void tapStateButton(ListView status, int buttonId, int toastId) {
        // The button is found in a first row built afresh, and comparing in this order stays false
        // while no toast has been shown yet.
        rows(status).get(0).findViewById(buttonId).performClick();
        AppHarness.waitFor(() -> string(toastId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The recordings in the instrument, once listed. */
    private ListView recordings() {
        connect().findViewById(R.id.instrument_in_memory_data).performClick();
        ListView list = app.fragment(RecordingsFragment.class).getView().findViewById(R.id.recordings_list);
        // The list becomes visible only once the fragment has the instrument's recordings to show.
        AppHarness.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String recordingTitle(int seconds) {
        // For example, 3600 gives the recording label followed by " - 3600 s": 60 periods of 60 s
        // for "Feeder A", while 14400 is 16 periods of 900 s for "Feeder B".
        return string(R.string.payloadrecinfo_recording) + " - " + seconds + " s";
    }

    private CloudItem item(String filename) {
        // A linear scan over every cloud item read through the helper; it returns the first whose
        // filename matches, or null.
        for (CloudItem item : new CloudItemsHelper().getCloudItems(app.activity)) {
            if (filename.equals(item.getFilename())) return item;
        }
        return null;
    }

    @Test
    public void i3SearchOverWifiListsTheAnalyser() {
        search();
        AppHarness.waitFor(() -> rowWith(foundList(), Pqa820.NAME) != null);
        // Waiting for the search to end before counting checks that no second row for the same
        // analyser arrives later in that search.
        AppHarness.waitFor(() -> !app.activity.getInstrumentConnector().searching());
        assertEquals(1, foundList().getAdapter().getCount());
    }

    @Test
    public void i4OnAChineseDeviceAWrongOrEmptyUnlockCodeStopsTheSearch() {
        // With the default locale set to Chinese, each search first shows the unlock-code dialog,
        // which the loop checks for every code.
        Locale.setDefault(Locale.CHINESE);
        // A wrong 12-digit code, an empty one and a blank one each run a new search in the same
        // app and must end the same way.
        for (String code : new String[] {"123456789012", "", "   "}) {
            search();
            AppHarness.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                    && string(R.string.insert_unlock_code).equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
            AlertDialog unlock = latestAlert();
            // The dialog's title carries the serial number of the instrument that was found.
            assertEquals("S/N: " + Pqa820.SERIAL, String.valueOf(shadowOf(unlock).getTitle()));
            // findEditText looks for the code field anywhere in the dialog's decor view.
            findEditText(unlock.getWindow().getDecorView()).setText(code);
            unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // After the wrong-code alert, nothing may remain: the search has stopped, no row is
            // listed, no instrument is held and no unlock code is stored in the preferences file.
            alert(string(R.string.wrong_code)).dismiss();
            assertFalse(app.activity.getInstrumentConnector().searching());
            assertEquals(0, foundList().getAdapter().getCount());
            assertNull(app.activity.getInstrumentConnector().getInstrument());
            assertTrue(app.activity.getSharedPreferences(MainActivity.UNLOCK_CODE_PREFERENCES_KEY, 0).getAll().isEmpty());
        }
    }

    @Test
    public void i5SelectingTheAnalyserConnectsItAndShowsItsFeatures() {
        View data = connect();
        Instrument analyser = app.activity.getInstrumentConnector().getInstrument();
        // A connected analyser's answer key is its name and its serial number matches, and only
        // the safety-test entry stays hidden among the features checked.
        assertEquals(Pqa820.NAME, analyser.getAnswerKey());
        assertEquals(Pqa820.SERIAL, analyser.getSerialNumber());
        for (int id : new int[] {R.id.instrument_multimeter, R.id.instrument_in_memory_data, R.id.instrument_recorder_settings}) {
            assertEquals(View.VISIBLE, data.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, data.findViewById(R.id.instrument_in_memory_safety_tests).getVisibility());
    }

    @Test
    public void i7ShowsTheRecorderStatusAndRefreshesIt() {
        ListView status = status();
        // Before any recording, the state reads "-"; the other rows carry the programmed settings
        // of an integration period of 60 s and a manual start.
        assertEquals(string(R.string.stato_registrazione) + ": -", recorderState(status));
        List<String> rows = texts(status);
        assertTrue(rows.toString(), rows.contains(string(R.string.stato_intperiod) + ": 60 " + string(R.string.secondi)));
        assertTrue(rows.toString(), rows.contains(string(R.string.stato_data_programstart) + ": " + string(R.string.stato_manuale)));

        // polled again every 5 s: the rows are rebuilt from a new answer, on the UI thread only
        Object first = status.getAdapter().getItem(0);
        // Thread.sleep runs 6 s of real time, past one 5 s poll, without running the main looper,
        // so item 0 must still be the same object; only the wait that follows may see a new one.
        try { Thread.sleep(6000); } catch (InterruptedException e) { throw new AssertionError(e); }
        assertSame(first, status.getAdapter().getItem(0));
        AppHarness.waitFor(() -> status.getAdapter().getCount() > 1 && status.getAdapter().getItem(0) != first);
    }

    @Test
    public void i8StartsAndStopsARecording() {
        ListView status = status();
        tapStateButton(status, R.id.list_item_status_button_start, R.string.recording_successfully_started);
        // Rows are rebuilt after each wait because each answer replaces the adapter's items, and
        // the visible button swaps between start and stop.
        AppHarness.waitFor(() -> stateRow(R.string.stato_rec_progress).equals(recorderState(status)));
        assertEquals(View.VISIBLE, rows(status).get(0).findViewById(R.id.list_item_status_button_stop).getVisibility());

        tapStateButton(status, R.id.list_item_status_button_stop, R.string.recording_successfully_stopped);
        AppHarness.waitFor(() -> stateRow(R.string.stato_rec_stopped).equals(recorderState(status)));
        assertEquals(View.VISIBLE, rows(status).get(0).findViewById(R.id.list_item_status_button_start).getVisibility());
    }

    @Test
    public void r1ListsTheRecordingsInTheInstrument() {
        ListView list = recordings();
        List<String> texts = texts(list);
        // "Feeder A", 60 periods of 60 s from 09:00 yesterday; "Feeder B", 16 of 900 s from 14:00
        // (then "Feeder C", 12 of 600 s from 20:00)
        assertEquals(texts.toString(), 6, texts.size());
        assertEquals(recordingTitle(3600), texts.get(0));
        assertTrue(texts.toString(), texts.get(1).endsWith(" 09:00"));
        assertEquals(recordingTitle(14400), texts.get(2));
        assertTrue(texts.toString(), texts.get(3).endsWith(" 14:00"));
    }

    @Test
    public void r2DownloadsARecordingAndKeepsItAsALocalItem() {
        rowWith(recordings(), recordingTitle(3600)).performClick();
        // The confirmation dialog is taken as the latest alert without waiting, and the name given
        // to nameItem is then looked up as the item's filename.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.nameItem("Feeder A");

        CloudItem item = item("Feeder A");
        assertNotNull(item);
        assertEquals(CloudItem.Category.recording, item.getCategory());
        assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
        // The instrument id "5" is the key the seeded database gives the analyser's answer key, as
        // HTDatabaseHelperTest checks.
        assertEquals("5", item.getInstrumentId());
        String zip = item.getAppFilename();
        // extractByteArray reads the named entry from the zip kept under the item's app filename.
        assertTrue(ZipUtils.extractByteArray(app.activity, zip, "hed", true).length > 0);
        // 60 periods of V1, freq and I1, each avg/max/min of 3 bytes, and the average of THD, DC
        // and harmonics 1 to 49 of the voltage and of the current, 3 bytes each
        assertEquals(60 * (3 * 3 * 3 + 2 * 51 * 3), ZipUtils.extractByteArray(app.activity, zip, "per", true).length);
        assertTrue(ZipUtils.extractByteArray(app.activity, zip, "ano", true).length > 0);
    }

    @Test
    public void r3DeletesTheLastRecordingThenAllOfThem() {
        ListView list = recordings();
        // The list is fetched once, while its adapter's count is read afresh on each poll.
        View view = app.fragment(RecordingsFragment.class).getView();

        view.findViewById(R.id.fragment_recordings_deletelast).performClick();
        alert(string(R.string.elimina_ultimaregistrazione_alert)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last recording takes the list from three rows to two, and the first
        // recording, "Feeder A", must remain.
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 2);
        assertNotNull(rowWith(list, recordingTitle(3600)));

        view.findViewById(R.id.fragment_recordings_deleteall).performClick();
        alert(string(R.string.elimina_registrazioni_alert)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once everything is deleted, the empty-list text is shown and the adapter holds no rows.
        AppHarness.waitFor(() -> view.findViewById(R.id.recordings_text_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }
}
