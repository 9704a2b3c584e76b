/*
 * Runs the app end to end under Robolectric to check the cloud-item jobs: listing and reconciling,
 * downloading, uploading, syncing, deleting, editing notes, mailing and opening items. Each test
 * starts the app through AppHarness and writes server items as a zip plus a properties file into
 * the harness's cloud data folder. It signs in through the login form, then presses buttons on
 * rows of a CloudItemsFragment list and waits for toasts, row statuses or database records. Rows
 * are read from the adapter as HashMap items keyed by "key", "status", "filename" and "cid", and
 * the helpers position, status and filenames rely on that shape. Server changes made after the
 * panel has listed only show once reopenPanel fetches the listing again.
 */
package it.sellevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.helpers.UserHelper;

/**
 * The cloud-item jobs (C1-C8) from the app's start against the stand-in cloud gateway: the user
 * signs in through the login form, then works the cloud panel and the per-instrument list of
 * items on the device. Items on the server are placed in the stand-in's data folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
public class CloudItemsJobsTest {

    /** The demo recording (instrument 5, PQA820) and the demo inrush capture (instrument 4) the app ships. */
    private static final File RECORDING = new File("src/main/assets/installation_files/cloud_item_d46d2d73-040d-4494-aadc-f38481e84fdd_Demo");
    private static final File INRUSH = new File("src/main/assets/installation_files/cloud_item_47cc7bf0-09e0-483c-a024-ec5df37906c2_Demo");
    /**
     * Key of the demo recording's database record, the identifier that also appears in RECORDING's
     * file name; tests find the seeded demo row by it.
     */
    private static final String DEMO_RECORDING_KEY = "d46d2d73-040d-4494-aadc-f38481e84fdd";
    /**
     * Base server lastupdate in seconds: the download test expects the saved file's lastModified
     * to be T0 * 1000 milliseconds, and other tests shift it by 3600 to make one copy newer than
     * the other.
     */
    private static final long T0 = 1765000000L;

    /**
     * Set by start() and stopped after each test; it stays null when a test fails before starting.
     */
    private AppHarness app;

    @After
    public void stop() throws Exception {
        // The null check lets a test that failed before start() end without a second error here.
        if (app != null) app.stop();
    }

    // ---- the app, the user, the stand-in's data ----

    /** The app started, with the catalogue update it runs at start finished. */
    private void start() throws Exception {
        app = AppHarness.start(null);
        // Only ShadowToast's latest toast is compared, so tests begin acting only once the
        // start-up message has been the last one shown.
        AppHarness.waitFor(() -> text(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String text(int id) {
        // Resolves string resources through the activity, so assertions compare against the same
        // text the app puts in toasts and rows.
        return app.activity.getString(id);
    }

    /** Signs in through the login form, as a user does from the drawer's cloud-off button. */
    private void login() {
        // a real device always has an ANDROID_ID, which the login sends; Robolectric's has none
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The click adds LoginFormFragment under the tag login_dialog; idling first lets that
        // fragment transaction run, otherwise the lookup below would find nothing.
        app.activity.findViewById(R.id.cloudoff_button).performClick();
        AppHarness.idle();
        View form = ((LoginFormFragment) app.activity.getFragmentManager().findFragmentByTag("login_dialog")).getView();
        ((EditText) form.findViewById(R.id.login_form_username)).setText("demo");
        ((EditText) form.findViewById(R.id.login_form_password)).setText("demo");
        form.findViewById(R.id.login_form_login_button).performClick();
        // The wait ends when UserHelper reads back a saved user, which happens once the sign-in
        // succeeds; the settle after it gives the cloud panel time to appear before callers look
        // it up.
        AppHarness.waitFor(() -> new UserHelper().readSavedUser(app.activity) != null);
        app.settle(700);
    }

    /** An item of user 1 (demo) in the stand-in's own format: items/<cid>.zip and items/<cid>.properties. */
    private void serverItem(int cid, String category, int instrument, String filename, long lastupdate, byte[] zip) throws IOException {
        // mkdirs does nothing when the folder already exists, so several items can be written in a
        // row.
        File items = new File(app.cloudData, "items");
        items.mkdirs();
        // The zip bytes are the item's payload; their length is what c1 expects the space bar to
        // count against the quota.
        Files.write(new File(items, cid + ".zip").toPath(), zip);
        Properties p = new Properties();
        // Owner 1 matches the single user row that setQuota writes, the demo account used by
        // login().
        p.setProperty("owner", "1");
        p.setProperty("cid", String.valueOf(cid));
        // cdpk is left empty for seeded items, whereas an upload from the device stores the item's
        // device key here, as c3UploadsALocalItemAndSyncsItBack checks.
        p.setProperty("cdpk", "");
        p.setProperty("lastupdate", String.valueOf(lastupdate));
        p.setProperty("category", category);
        // Seeded items reuse the file name as hash; an upload stores a value that starts with
        // Demo_ instead.
        p.setProperty("hash", filename);
        p.setProperty("instrumentid", String.valueOf(instrument));
        p.setProperty("filename", filename);
        p.setProperty("note", "");
        try (OutputStream out = new FileOutputStream(new File(items, cid + ".properties"))) {
            // A null comment means Properties.store writes no header text of its own before the
            // key=value lines.
            p.store(out, null);
        }
    }

    /**
     * Rewrites only lastupdate and keeps the other properties, so a test can make the server copy
     * newer (T0 + 3600) or older (T0 - 3600) than the device copy without touching the zip.
     */
    private void setServerLastUpdate(int cid, long lastupdate) throws IOException {
        File f = new File(app.cloudData, "items/" + cid + ".properties");
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        p.setProperty("lastupdate", String.valueOf(lastupdate));
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private boolean onServer(int cid) {
        // Only the zip counts as presence here; the properties file is not checked.
        return new File(app.cloudData, "items/" + cid + ".zip").exists();
    }

    private void deleteOnServer(int cid) {
        // Removing both files drops the item from the next listing; the delete results are
        // ignored, so deleting an item that is not there does nothing.
        new File(app.cloudData, "items/" + cid + ".zip").delete();
        new File(app.cloudData, "items/" + cid + ".properties").delete();
    }

    private void setQuota(long bytes) throws IOException {
        // Replaces users.tsv whole with a header and the demo user's row, so cloudspace is the
        // quota in bytes. Calling it after sign-in changes what the server enforces, which c3
        // relies on.
        Files.writeString(new File(app.cloudData, "users.tsv").toPath(), "cid\tusername\tpassword\tcloudspace\n1\tdemo\tdemo\t" + bytes + "\n");
    }

    private CloudItem dbItem(String key) {
        // Looks up the app's database record by item key: server items are keyed by their cid as
        // text ("7"), local items by a key such as DEMO_RECORDING_KEY. Null means no record.
        return new CloudItemsHelper().getCloudItem(app.activity, key);
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    // ---- the lists ----

    /** The list of the CloudItemsFragment placed in the given container (cloud panel, or per-instrument list). */
    private ListView list(int container) {
        // The cloud panel and the instrument data page can each hold a CloudItemsFragment, so the
        // container id picks one; a fragment without a view is skipped.
        for (Fragment f : app.activity.getFragmentManager().getFragments()) {
            if (f instanceof CloudItemsFragment && f.getId() == container && f.getView() != null) {
                return f.getView().findViewById(R.id.cloud_listView);
            }
        }
        // Raising AssertionError reports a missing list as a test failure at this point, instead
        // of a later NullPointerException.
        throw new AssertionError("no cloud items list in that container");
    }

    private ListView panel() {
        return list(R.id.cloud_clouditems_placeholder);
    }

    /** The position of the first item row whose field has the value, or -1. */
    private static int position(ListView list, String field, String value) {
        // A row without the field yields null, which value.equals rejects, so value itself must
        // not be null.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
            if (value.equals(item.get(field))) return i;
        }
        return -1;
    }

    /** The shown status of the row for that item key, or null when the list has no such row. */
    private static String status(ListView list, String key) {
        // Matches on the key field; downloaded and cloud-only items are keyed by their server cid,
        // so "7" finds cid 7.
        int i = position(list, "key", key);
        if (i < 0) return null;
        @SuppressWarnings("unchecked")
        HashMap<String, String> item = (HashMap<String, String>) list.getAdapter().getItem(i);
        return item.get("status");
    }

    private static List<String> filenames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> item = (HashMap<String, String>) list.getAdapter().getItem(i);
            // Rows without a key are left out, so the result holds only item rows and its size is
            // a count of items.
            if (item.get("key") != null) names.add(item.get("filename"));
        }
        return names;
    }

    /**
     * Opens the shown row's toolbar with its plus button (closing it first if it is open), checks
     * the button is offered and shown within the opened toolbar, and presses it.
     */
    private void press(ListView list, String key, int button) {
        int i = position(list, "key", key);
        assertTrue("no row for " + key, i >= 0);
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible one: with position 3 at the top, row 5 is child 2.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        View toolbar = row.findViewById(R.id.list_item_toolbar);
        // A toolbar that already has a width is open. Two taps then close it and reopen it;
        // otherwise one tap opens it. Each tap is followed by settle time so the toolbar has
        // finished changing before the next step.
        for (int taps = toolbar.getWidth() > 0 ? 2 : 1; taps > 0; taps--) {
            row.findViewById(R.id.list_item_button_plus).performClick();
            app.settle(400);
        }
        View shown = row.findViewById(button);
        assertEquals("button offered for " + key, View.VISIBLE, shown.getVisibility());
        // A positive width and a right edge within the toolbar's width mean the button is laid out
        // inside the opened toolbar rather than pushed past its end.
        assertTrue("button shown for " + key, shown.getWidth() > 0 && shown.getRight() <= toolbar.getWidth());
        shown.performClick();
        // Idle runs the work the click posted; results that arrive later, such as toasts or
        // statuses, are awaited by callers.
        AppHarness.idle();
    }

    /** Closes and reopens the cloud panel, which lists the server's items again. */
    private void reopenPanel() {
        // Back closes the panel to the instruments list, and cloudon_button opens it again; the
        // settle after each press lets the transition finish before the next button is looked up.
        app.activity.findViewById(R.id.cloud_back_button).performClick();
        app.settle(600);
        app.activity.findViewById(R.id.cloudon_button).performClick();
        app.settle(600);
    }

    private void waitForToast(int id) {
        // Only the latest toast is compared, so an earlier toast with the same text would satisfy
        // it at once; c3 resets ShadowToast before it expects a message a second time.
        AppHarness.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void answer(int which) {
        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE; a missing dialog fails the test, and the
        // reset at the end makes a later getLatestAlertDialog return null unless a new dialog
        // opens, which c5 checks for the demo item.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a confirmation is asked", dialog);
        dialog.getButton(which).performClick();
        AppHarness.idle();
        ShadowAlertDialog.reset();
    }

    /** Signs in with one recording (cid 7, instrument 5) on the server and downloads it. */
    private void downloadedRecording() throws Exception {
        start();
        serverItem(7, "recording", 5, "Plant A", T0, bytes(RECORDING));
        login();
        // The cloud status means the item is listed on the server only; the download is pressed
        // only once the row exists, since press fails without it.
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_cloud).equals(status(panel(), "7")));
        press(panel(), "7", R.id.cloud_items_button_download);
        // Synchronized status ends the helper, leaving cid 7 on both server and device, the state
        // that the c2, c3, c4, c5, c6 and c7 tests start from.
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_synchronized).equals(status(panel(), "7")));
    }

    /** From the instruments list: the instrument's page, then its "data on the device" list. */
    private ListView deviceItems(String instrumentCid, int expectedCount) {
        app.activity.findViewById(R.id.cloud_back_button).performClick();
        app.settle(600);
        // The back press leaves the cloud panel for InstrumentsFragment, whose list is searched by
        // instrument cid.
        ListView instruments = app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_listView);
        AppHarness.waitFor(() -> position(instruments, "cid", instrumentCid) >= 0);
        // The row view is built from the adapter and clicked directly, so the instrument's row
        // need not be on screen.
        instruments.getAdapter().getView(position(instruments, "cid", instrumentCid), null, instruments).performClick();
        app.settle(600);
        InstrumentDataFragment data = app.fragment(InstrumentDataFragment.class);
        // The page shows a count of items on the device; waiting for expectedCount avoids reading
        // it before it loads. For instrument 5 after one download it is 2: the demo recording plus
        // cid 7.
        AppHarness.waitFor(() -> data.isVisible() && String.valueOf(expectedCount).equals(
                ((TextView) data.getView().findViewById(R.id.instrument_data_transferred_on_device_counter)).getText().toString()));
        data.getView().findViewById(R.id.instrument_data_transferred_on_device).performClick();
        app.settle(600);
        // This list sits in instrumentData_clouditems_placeholder rather than the panel's
        // container, which is why list takes a container id.
        AppHarness.waitFor(() -> app.fragment(CloudItemsLeftDrawerFragment.class).isVisible()
                && filenames(list(R.id.instrumentData_clouditems_placeholder)).size() == expectedCount);
        return list(R.id.instrumentData_clouditems_placeholder);
    }

    // ---- the jobs ----

    @Test
    public void c1ShowsTheSpaceAndListsAndSearchesTheCloudItems() throws Exception {
        start();
        serverItem(7, "recording", 5, "Plant A", T0, bytes(RECORDING));
        serverItem(8, "inrush", 4, "Boiler room", T0, bytes(INRUSH));
        // 40000 bytes becomes the space bar's maximum and the denominator of its percentage text.
        setQuota(40000);
        login();
        ListView list = panel();
        AppHarness.waitFor(() -> status(list, "7") != null && status(list, "8") != null);
        assertEquals(text(R.string.cloud_items_status_cloud), status(list, "7"));
        // the seeded demo items are listed beside the server's, as local only
        assertEquals(text(R.string.cloud_items_status_publishing), status(list, DEMO_RECORDING_KEY));
        // Item 8 was never downloaded, yet listing it created a database record with CLOUD status.
        assertEquals(CloudItem.Status.CLOUD, dbItem("8").getStatus());

        // the space bar: the bytes the server holds for the user, of the user's quota
        long used = RECORDING.length() + INRUSH.length();
        // Settle gives the space bar time to take the figures from the listing.
        app.settle(600);
        ProgressBar bar = app.activity.findViewById(R.id.cloud_space_progressBar);
        assertEquals(40000, bar.getMax());
        assertEquals(used, bar.getProgress());
        // The percentage is used * 100 / 40000 truncated to an int: for 30000 bytes used, 3000000
        // / 40000 gives 75.
        assertEquals(String.format(text(R.string.htcloud_spazio_occupato_format), (int) (used * 100 / 40000f), 0),
                ((TextView) app.activity.findViewById(R.id.cloud_space_progressText)).getText().toString());

        // the live search filters by file name, whatever the case; clearing it shows all again
        int all = filenames(list).size();
        ((EditText) app.activity.findViewById(R.id.fragment_cloud_search)).setText("BOILER");
        // Equality with a one-element list proves every other item row, the demo included, is
        // hidden by the search.
        AppHarness.waitFor(() -> filenames(list).equals(List.of("Boiler room")));
        // its clear button shows a cross
        ImageView clear = app.activity.findViewById(R.id.fragment_cloud_delete_search_button);
        // getCreatedFromResId reports the resource the drawable came from, so this checks the icon
        // itself, not merely that an image is set.
        assertEquals(R.drawable.clear_search, shadowOf(clear.getDrawable()).getCreatedFromResId());
        clear.performClick();
        // The count taken before searching is the target, so clearing must bring back every item
        // row.
        AppHarness.waitFor(() -> filenames(list).size() == all);
    }

    @Test
    public void c1ReconcilesTheItemsOnTheDeviceWithTheServerListing() throws Exception {
        start();
        // Cids 7, 8 and 9 share the recording zip under different file names, so each can later be
        // told apart by filename.
        for (int cid = 7; cid <= 9; cid++) serverItem(cid, "recording", 5, "Plant " + cid, T0, bytes(RECORDING));
        serverItem(10, "inrush", 4, "Boiler room", T0, bytes(INRUSH));
        login();
        ListView list = panel();
        // Waiting for cid 10, the last one seeded, before pressing any download button.
        AppHarness.waitFor(() -> status(list, "10") != null);
        for (String cid : new String[]{"7", "8", "9"}) {
            press(list, cid, R.id.cloud_items_button_download);
            // Each download is awaited before the next press, so all three reach synchronized
            // before the server is changed.
            AppHarness.waitFor(() -> text(R.string.cloud_items_status_synchronized).equals(status(list, cid)));
        }

        setServerLastUpdate(7, T0 + 3600);  // the server copy is newer
        setServerLastUpdate(8, T0 - 3600);  // the device copy is newer
        deleteOnServer(9);                  // gone from the server, kept on the device
        deleteOnServer(10);                 // gone from the server, never downloaded
        serverItem(11, "inrush", 4, "Substation", T0, bytes(INRUSH));
        reopenPanel();
        // Cid 11 is new since the last listing, so its row shows that the new listing has been
        // applied before the statuses are read.
        AppHarness.waitFor(() -> status(list, "11") != null);

        // A newer server copy shows as obsolete; cid 8, newer on the device, shows as updating.
        assertEquals(text(R.string.cloud_items_status_obsolete), status(list, "7"));
        assertEquals(text(R.string.cloud_items_status_updating), status(list, "8"));
        // An item gone from the server and never downloaded loses both its row and its database
        // record.
        assertNull(status(list, "10"));
        assertNull(dbItem("10"));
        assertEquals(text(R.string.cloud_items_status_cloud), status(list, "11"));
        // item 9 is now a local item under a local key, its file moved along
        assertNull(dbItem("9"));
        // Found by filename because its key is no longer the cid.
        int local = position(list, "filename", "Plant 9");
        @SuppressWarnings("unchecked")
        String key = ((HashMap<String, String>) list.getAdapter().getItem(local)).get("key");
        CloudItem item = dbItem(key);
        // The moved item's cid is -1 and it waits to be published.
        assertEquals(-1, item.getCid());
        assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
        // The file under the new key holds the same bytes that were downloaded as cid 7.
        assertArrayEquals(bytes(RECORDING), bytes(item.getAppFile(app.activity)));
    }

    @Test
    public void c1AnExpiredSessionKeepsTheListOnTheDevice() throws Exception {
        start();
        serverItem(7, "recording", 5, "Plant A", T0, bytes(RECORDING));
        login();
        AppHarness.waitFor(() -> status(panel(), "7") != null);
        // a sign-in elsewhere replaces the session the app holds
        Files.writeString(new File(app.cloudData, "sessions.properties").toPath(), "1=another\n");
        // Cid 8 is added after sign-in, so its absence below shows the failed listing brought
        // nothing new.
        serverItem(8, "inrush", 4, "Boiler room", T0, bytes(INRUSH));
        reopenPanel();
        // The listing fails with the error toast, and the rows from the earlier listing stay: cid
        // 7 keeps its cloud status.
        waitForToast(R.string.message_cloud_items_error);
        assertEquals(text(R.string.cloud_items_status_cloud), status(panel(), "7"));
        assertNull(status(panel(), "8"));
    }

    @Test
    public void c2DownloadsACloudItemToTheDevice() throws Exception {
        downloadedRecording();
        waitForToast(R.string.message_cloud_item_download_complete);
        CloudItem item = dbItem("7");
        assertEquals(CloudItem.Status.SYNCHRONIZED, item.getStatus());
        // The saved file's name is cloud_item_, the cid and the item's filename.
        File file = new File(app.activity.getFilesDir(), "cloud_item_7_Plant A");
        assertArrayEquals(bytes(RECORDING), bytes(file));
        // The server's lastupdate in seconds becomes the file's time in milliseconds: T0 * 1000.
        assertEquals(T0 * 1000, file.lastModified());
        // the item's instrument is now listed among the instruments
        assertTrue(new it.sellevan.app.database.HTDatabaseHelper(app.activity).getInstrument("5").isShowable());
    }

    @Test
    public void c2ADownloadTheServerRefusesIsReportedAndNothingIsSaved() throws Exception {
        start();
        serverItem(7, "recording", 5, "Plant A", T0, bytes(RECORDING));
        login();
        AppHarness.waitFor(() -> status(panel(), "7") != null);
        // Deleted after it was listed, so the row still offers download but the server has nothing
        // to send.
        deleteOnServer(7);
        press(panel(), "7", R.id.cloud_items_button_download);
        waitForToast(R.string.message_cloud_item_download_error);
        // A refused download leaves the status at CLOUD and writes no file.
        assertEquals(CloudItem.Status.CLOUD, dbItem("7").getStatus());
        assertFalse(new File(app.activity.getFilesDir(), "cloud_item_7_Plant A").exists());
    }

    @Test
    public void c3UploadsALocalItemAndSyncsItBack() throws Exception {
        start();
        login();
        ListView list = panel();
        // No server items are seeded, so the demo item is the only one to upload.
        AppHarness.waitFor(() -> status(list, DEMO_RECORDING_KEY) != null);
        // The file is taken before the upload, since the item's key and file name change
        // afterwards.
        File local = dbItem(DEMO_RECORDING_KEY).getAppFile(app.activity);
        press(list, DEMO_RECORDING_KEY, R.id.cloud_items_button_upload);
        waitForToast(R.string.message_cloud_item_sync_complete);

        // the server holds the file under the cid it gave (1), with the item's data
        assertArrayEquals(bytes(local), bytes(new File(app.cloudData, "items/1.zip")));
        // The properties the server stored for the item it received.
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(app.cloudData, "items/1.properties"))) {
            p.load(in);
        }
        assertEquals("recording", p.getProperty("category"));
        assertEquals("5", p.getProperty("instrumentid"));
        assertEquals(DEMO_RECORDING_KEY, p.getProperty("cdpk"));
        // lastupdate is the device record's time in milliseconds divided by 1000 and truncated to
        // seconds.
        assertEquals(String.valueOf(dbItem("1").getLastModified().getTime() / 1000), p.getProperty("lastupdate"));
        // Only the prefix is checked; the failure message shows the whole hash.
        assertTrue(p.getProperty("hash"), p.getProperty("hash").startsWith("Demo_"));
        // on the device the item is now the server's, synchronized
        assertEquals(CloudItem.Status.SYNCHRONIZED, dbItem("1").getStatus());
        // The row is now keyed by the server cid "1" rather than the demo key.
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_synchronized).equals(status(list, "1")));
        // The device file now carries the cid form of the name, cloud_item_1_Demo, with the same
        // bytes.
        assertArrayEquals(bytes(local), bytes(new File(app.activity.getFilesDir(), "cloud_item_1_Demo")));

        // once the toolbar's close has ended, the row shows its "+" again, and it opens the toolbar
        app.settle(400);
        View row = list.getChildAt(position(list, "key", "1") - list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_button_plus).getVisibility());
        // The row's progress spinner is hidden once the upload has ended.
        assertEquals(View.GONE, row.findViewById(R.id.list_item_progress).getVisibility());
        row.findViewById(R.id.list_item_button_plus).performClick();
        app.settle(400);
        // A positive width shows that the toolbar opened.
        assertTrue(row.findViewById(R.id.list_item_toolbar).getWidth() > 0);
    }

    @Test
    public void c3RefusesAnUploadPastTheQuota() throws Exception {
        start();
        login();
        ListView list = panel();
        AppHarness.waitFor(() -> status(list, DEMO_RECORDING_KEY) != null);
        // The local file's size; both quota steps below are set relative to it.
        long size = dbItem(DEMO_RECORDING_KEY).getAppFile(app.activity).length();

        // the server refuses: its quota shrank since the sign-in
        setQuota(size - 1);
        press(list, DEMO_RECORDING_KEY, R.id.cloud_items_button_upload);
        waitForToast(R.string.message_cloud_item_upload_error);
        assertFalse(onServer(1));
        // The refused upload stores nothing at cid 1 and leaves the item local with PUBLISHING
        // status.
        assertEquals(CloudItem.Status.PUBLISHING, dbItem(DEMO_RECORDING_KEY).getStatus());

        // signed in again, the app itself refuses a file that would fill the space exactly
        app.activity.findViewById(R.id.cloud_logoutButton).performClick();
        app.settle(600);
        // A quota equal to the size: for a 5000-byte file against 5000 bytes of space, the app
        // itself refuses, so no request reaches the server.
        setQuota(size);
        // Clears the earlier toasts so that the upload error expected again below cannot match the
        // one already shown.
        ShadowToast.reset();
        login();
        AppHarness.waitFor(() -> status(panel(), DEMO_RECORDING_KEY) != null);
        press(panel(), DEMO_RECORDING_KEY, R.id.cloud_items_button_upload);
        waitForToast(R.string.spazioinsufficiente);
        assertFalse(onServer(1));

        // a local item whose file is gone: the upload fails and the row's spinner goes
        ListView panel = panel();
        // The file is removed while the row stays listed, so the upload has nothing to read.
        dbItem(DEMO_RECORDING_KEY).getAppFile(app.activity).delete();
        press(panel, DEMO_RECORDING_KEY, R.id.cloud_items_button_upload);
        waitForToast(R.string.message_cloud_item_upload_error);
        View row = panel.getChildAt(position(panel, "key", DEMO_RECORDING_KEY) - panel.getFirstVisiblePosition());
        assertEquals(View.GONE, row.findViewById(R.id.list_item_progress).getVisibility());
    }

    @Test
    public void c3AnItemEditedOnTheDeviceGoesBackUnderItsOwnCid() throws Exception {
        downloadedRecording();
        // Instrument 5's device list holds two items: the demo recording and cid 7.
        ListView list = deviceItems("5", 2);
        press(list, "7", R.id.cloud_items_button_note);
        CloudItemNoteModalFragment modal = (CloudItemNoteModalFragment) app.activity.getFragmentManager().findFragmentByTag("cloud_item_note_modal");
        ((EditText) modal.getView().findViewById(R.id.cloud_item_note_text)).setText("Cabinet 3");
        // Saving the note changes the zip on the device, which makes the item modified there.
        modal.getView().findViewById(R.id.cloud_item_note_ok).performClick();
        AppHarness.idle();

        // the cloud panel now shows it modified here, and offers to send it
        app.activity.findViewById(R.id.cloudon_button).performClick();
        app.settle(600);
        // A server item changed on the device shows as updating in the panel.
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_updating).equals(status(panel(), "7")));
        press(panel(), "7", R.id.cloud_items_button_upload);
        waitForToast(R.string.message_cloud_item_sync_complete);
        // The upload replaced items/7.zip, and it carries the note as the .cmt entry named after
        // the zip's first entry.
        try (ZipFile zip = new ZipFile(new File(app.cloudData, "items/7.zip"))) {
            assertEquals("Cabinet 3", new String(zip.getInputStream(zip.getEntry("Demo_1612260820_15700.cmt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // The item went back under its own cid, so no new cid 1 was created on the server.
        assertFalse("no second item on the server", new File(app.cloudData, "items/1.zip").exists());
        assertEquals(CloudItem.Status.SYNCHRONIZED, dbItem("7").getStatus());
    }

    @Test
    public void c4SyncReplacesTheDeviceCopyWithTheServerCopy() throws Exception {
        downloadedRecording();
        // The server copy gets an extra .cmt entry, so its bytes differ from the device's; it is
        // then dated one hour later.
        byte[] newer = zipWith(bytes(RECORDING), "Plant A.cmt", "checked on site");
        Files.write(new File(app.cloudData, "items/7.zip").toPath(), newer);
        setServerLastUpdate(7, T0 + 3600);
        reopenPanel();
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_obsolete).equals(status(panel(), "7")));
        press(panel(), "7", R.id.cloud_items_button_sync);
        waitForToast(R.string.message_cloud_item_sync_complete);
        assertEquals(CloudItem.Status.SYNCHRONIZED, dbItem("7").getStatus());
        // The record's time follows the server's new lastupdate: (T0 + 3600) * 1000 milliseconds.
        assertEquals((T0 + 3600) * 1000, dbItem("7").getLastModified().getTime());
        // The device file now holds exactly the server's newer bytes.
        assertArrayEquals(newer, bytes(new File(app.activity.getFilesDir(), "cloud_item_7_Plant A")));
    }

    @Test
    public void c4SyncOfAnItemGoneFromTheServerFails() throws Exception {
        downloadedRecording();
        setServerLastUpdate(7, T0 + 3600);
        reopenPanel();
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_obsolete).equals(status(panel(), "7")));
        // Deleted after the obsolete status shows, so the sync request finds nothing on the
        // server.
        deleteOnServer(7);
        press(panel(), "7", R.id.cloud_items_button_sync);
        waitForToast(R.string.message_cloud_item_sync_error);
        // A failed sync leaves the status at OBSOLETE.
        assertEquals(CloudItem.Status.OBSOLETE, dbItem("7").getStatus());
    }

    @Test
    public void c5DeletesFromTheCloudPanel() throws Exception {
        start();
        serverItem(7, "recording", 5, "Plant A", T0, bytes(RECORDING));
        serverItem(8, "recording", 5, "Plant B", T0, bytes(RECORDING));
        login();
        ListView list = panel();
        AppHarness.waitFor(() -> status(list, "8") != null);
        for (String cid : new String[]{"7", "8"}) {
            press(list, cid, R.id.cloud_items_button_download);
            AppHarness.waitFor(() -> text(R.string.cloud_items_status_synchronized).equals(status(list, cid)));
        }
        // "yes": from the cloud and from the device
        press(list, "7", R.id.cloud_items_button_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> status(list, "7") == null);
        assertFalse(onServer(7));
        assertNull(dbItem("7"));
        // "no": from the cloud only; the device keeps it, and the next listing makes it local
        press(list, "8", R.id.cloud_items_button_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Only the server copy is removed; the database record keeps SYNCHRONIZED until the next
        // listing.
        AppHarness.waitFor(() -> !onServer(8));
        assertEquals(CloudItem.Status.SYNCHRONIZED, dbItem("8").getStatus());
        reopenPanel();
        // Key "8" no longer matches any row; the kept item is found by filename under its new
        // local key.
        AppHarness.waitFor(() -> status(list, "8") == null && position(list, "filename", "Plant B") >= 0);
        @SuppressWarnings("unchecked")
        HashMap<String, String> kept = (HashMap<String, String>) list.getAdapter().getItem(position(list, "filename", "Plant B"));
        assertEquals(text(R.string.cloud_items_status_publishing), kept.get("status"));
    }

    @Test
    public void c5DeletesFromTheDeviceInTheInstrumentsList() throws Exception {
        downloadedRecording();
        ListView list = deviceItems("5", 2);
        // "no" here keeps the cloud copy: the row goes, the server keeps the item
        press(list, "7", R.id.cloud_items_button_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        AppHarness.waitFor(() -> status(list, "7") == null);
        // Its database record goes as well, while the server zip stays.
        assertNull(dbItem("7"));
        assertTrue(onServer(7));
        // a local-only item (the demo) goes without asking
        press(list, DEMO_RECORDING_KEY, R.id.cloud_items_button_delete);
        AppHarness.waitFor(() -> status(list, DEMO_RECORDING_KEY) == null);
        // No dialog has opened since answer() reset the shadow, so the demo item was deleted
        // without confirmation.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(dbItem(DEMO_RECORDING_KEY));
    }

    @Test
    public void c6EditsAnItemsNoteInItsZip() throws Exception {
        downloadedRecording();
        ListView list = deviceItems("5", 2);
        press(list, "7", R.id.cloud_items_button_note);
        CloudItemNoteModalFragment modal = (CloudItemNoteModalFragment) app.activity.getFragmentManager().findFragmentByTag("cloud_item_note_modal");
        EditText note = modal.getView().findViewById(R.id.cloud_item_note_text);
        // A freshly downloaded item has no note, so the field starts empty.
        assertEquals("", note.getText().toString());
        note.setText("Cabinet 3, phase L2");
        modal.getView().findViewById(R.id.cloud_item_note_ok).performClick();
        AppHarness.idle();

        // the note is a .cmt entry named after the zip's first entry; the item is now modified here
        File file = new File(app.activity.getFilesDir(), "cloud_item_7_Plant A");
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry cmt = zip.getEntry("Demo_1612260820_15700.cmt");
            assertNotNull(cmt);
            assertEquals("Cabinet 3, phase L2", new String(zip.getInputStream(cmt).readAllBytes(), StandardCharsets.UTF_8));
            // The .per entry is still present beside the note.
            assertNotNull(zip.getEntry("Demo_1612260820_15700.per"));
        }
        // Editing the note of a synchronized item sets its database status to PUBLISHING, while
        // the panel shows it as updating, as c3 checks.
        assertEquals(CloudItem.Status.PUBLISHING, dbItem("7").getStatus());

        // opening the note again shows it; a second edit replaces the entry
        press(list, "7", R.id.cloud_items_button_note);
        CloudItemNoteModalFragment again = (CloudItemNoteModalFragment) app.activity.getFragmentManager().findFragmentByTag("cloud_item_note_modal");
        EditText second = again.getView().findViewById(R.id.cloud_item_note_text);
        assertEquals("Cabinet 3, phase L2", second.getText().toString());
        second.setText("Cabinet 4");
        again.getView().findViewById(R.id.cloud_item_note_ok).performClick();
        AppHarness.idle();
        try (ZipFile zip = new ZipFile(file)) {
            assertEquals("Cabinet 4", new String(zip.getInputStream(zip.getEntry("Demo_1612260820_15700.cmt")).readAllBytes(), StandardCharsets.UTF_8));
            // Four entries after two edits shows that the second edit replaced the .cmt entry
            // rather than adding another.
            assertEquals(4, zip.size());
        }
    }

    @Test
    public void c7SendsAnItemByMail() throws Exception {
        downloadedRecording();
        ListView list = deviceItems("5", 2);
        press(list, "7", R.id.cloud_items_button_mail);
        // Robolectric records started activities instead of launching them; the next one is the
        // mail intent.
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(String.format(text(R.string.email_inviofile), "Plant A"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a copy named from the item's hash tag plus .zbr, holding the
        // recording's bytes.
        File copy = new File(attached.getPath());
        assertEquals(dbItem("7").getHashTag(app.activity) + ".zbr", copy.getName());
        assertArrayEquals(bytes(RECORDING), bytes(copy));
    }

    @Test
    public void c8ListsTheInstrumentsItemsOnTheDeviceAndOpensOne() throws Exception {
        start();
        serverItem(7, "recording", 5, "Plant A", T0, bytes(RECORDING));
        serverItem(8, "recording", 5, "Plant B", T0, bytes(RECORDING));
        // Cid 9 belongs to instrument 4 and must stay out of instrument 5's list.
        serverItem(9, "inrush", 4, "Boiler room", T0, bytes(INRUSH));
        login();
        AppHarness.waitFor(() -> status(panel(), "9") != null);
        // Only cid 7 is downloaded; cid 8 stays on the server.
        press(panel(), "7", R.id.cloud_items_button_download);
        AppHarness.waitFor(() -> text(R.string.cloud_items_status_synchronized).equals(status(panel(), "7")));

        // the downloaded item and the demo, not the item left on the cloud nor another instrument's
        ListView list = deviceItems("5", 2);
        // Sorted, so the check does not depend on the adapter's order.
        assertEquals(List.of("Demo", "Plant A"), filenames(list).stream().sorted().toList());
        // Clicking cid 7's row opens the item's view with its chart.
        list.getAdapter().getView(position(list, "key", "7"), null, list).performClick();
        ChartFragment chart = app.fragment(ChartFragment.class);
        // A non-empty dataSerie shows that the chart read data from the recording.
        AppHarness.waitFor(() -> app.fragment(CloudItemFunctionalityFragment.class).isVisible() && chart.isVisible()
                && chart.dataSerie != null && chart.dataSerie.size() > 0);
    }

    /** The zip with one more text entry. */
    private static byte[] zipWith(byte[] zip, String name, String text) throws IOException {
        // ZipFile reads from a file, so the bytes are written to a temp file first, which is
        // deleted once copied.
        File in = File.createTempFile("item", ".zip");
        Files.write(in.toPath(), zip);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (ZipFile source = new ZipFile(in); ZipOutputStream target = new ZipOutputStream(out)) {
            for (ZipEntry e : java.util.Collections.list(source.entries())) {
                // Each entry is copied by name and content only; a new ZipEntry does not carry the
                // source's other metadata.
                target.putNextEntry(new ZipEntry(e.getName()));
                target.write(source.getInputStream(e).readAllBytes());
                target.closeEntry();
            }
            // The extra entry goes last; a name already in the zip would make putNextEntry throw a
            // ZipException for the duplicate.
            target.putNextEntry(new ZipEntry(name));
            target.write(text.getBytes(StandardCharsets.UTF_8));
            target.closeEntry();
        }
        in.delete();
        // The bytes are complete only after the try block closed the ZipOutputStream, which writes
        // the zip's central directory.
        return out.toByteArray();
    }
}
