/*
 * Runs Robolectric end-to-end tests of the Macrotest safety jobs, each starting the app through
 * AppHarness either with an InstrumentServer serving a Macrotg3 built from its protocol file or
 * with no server at all. Every start waits for the cloud catalogue toast before any UI work. Tests
 * with the tester list, download and delete stored test groups and transfer the last measure.
 * Tests without it open the seeded verify demo item, walk its marker levels in the left drawer,
 * inspect the test displays, and attach media whose bytes are read back from the item's zip. Row
 * helpers build list rows straight from adapters and match them by title text, and the @After
 * method stops whatever harness the test started.
 */
package it.sellevan.app;

import static it.sellevan.app.AppHarness.nameItem;
import static it.sellevan.app.AppHarness.findEditText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.android.listview.SectionedListAdapter;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ChartView;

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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;
import stubs.instrument.InstrumentServer;
import stubs.instrument.Macrotg3;

/**
 * Safety verification jobs (Macrotest family) from the app's start against the stand-in
 * MACROTG3 tester, through the left drawer and the views the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyTestJobsTest {

    /** Local id of the seeded verify demo row (HTDatabaseHelper). */
    private static final String DEMO_KEY = "76c83833-a9d7-4482-a5c5-bc6ed42d1fbc";

    /**
     * Set only by the two start helpers, so it stays null if a test fails before AppHarness.start
     * returns, which is why stop checks it.
     */
    private AppHarness app;
    /**
     * Kept after the server starts so tests can switch dump mode off or read the identification
     * count while the app talks to it; it stays null in tests that start without a tester.
     */
    private Macrotg3 tester;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    private void startWithTester() throws Exception {
        // The protocol description is read as UTF-8 JSON, and the tester answers according to it.
        String json = new String(Files.readAllBytes(Paths.get(InstrumentServer.MACROTG3_PROTOCOL_FILE)), StandardCharsets.UTF_8);
        tester = new Macrotg3(new JSONObject(json));
        // The harness gets the server wrapping this tester, so the app's WiFi search can find it.
        app = AppHarness.start(new InstrumentServer(0, tester));
        // The app is ready only once the catalogue sync has fetched the instruments' protocol
        // files, so each start helper waits for it before returning.
        waitForCatalogue();
    }

    private void startWithoutTester() throws Exception {
        // The cast gives the null argument a parameter type for overload resolution, so the
        // harness starts with no instrument to reach.
        app = AppHarness.start((InstrumentServer) null);
        waitForCatalogue();
    }

    /** Waits for the catalogue sync with the cloud, which fetches the instruments' protocol files anew. */
    private void waitForCatalogue() {
        String done = app.activity.getString(R.string.message_cloud_instruments_done);
        // Polls until a toast with exactly this string has been shown; if the sync never ends,
        // waitFor decides how the test fails.
        AppHarness.waitFor(() -> ShadowToast.showedToast(done));
    }

    /**
     * Each row is built fresh with a null convertView, so it exists even when the ListView has not
     * laid it out; clicking such a detached row still runs the listeners the adapter attached.
     */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Indexes run from 0 to getCount() - 1, so an empty adapter gives an empty list.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /** The texts of the rows' title views. */
    private static List<String> titles(ListView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            TextView title = row.findViewById(titleId);
            // Rows without the title view, such as section headers, are skipped instead of failing
            // the lookup.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static View row(ListView list, int titleId, String text) {
        for (View row : rows(list)) {
            TextView title = row.findViewById(titleId);
            // Returns the first row whose title matches the whole text exactly, so "Main board"
            // does not match "Main board 2".
            if (title != null && title.getText().toString().equals(text)) return row;
        }
        // The message lists every title found, so a failed lookup shows what the list held.
        throw new AssertionError("no row " + text + " in " + titles(list, titleId));
    }

    /** Searches over WiFi from the instruments list, taps the tester found and waits for its feature menu. */
    private View connect() {
        // The id passed tells the harness which feature-menu item to wait for before returning the
        // menu view.
        return app.connectOverWifi(R.id.instrument_in_memory_safety_tests);
    }

    /** Opens the stored test groups and waits for their list. */
    private ListView openStoredTests() {
        connect().findViewById(R.id.instrument_in_memory_safety_tests).performClick();
        ListView groups = app.fragment(InMemorySafetyTestsFragment.class).getView().findViewById(R.id.recordings_list);
        // The list becomes visible only after the groups are read from the tester; reading the
        // adapter earlier could see no rows.
        AppHarness.waitFor(() -> groups.getVisibility() == View.VISIBLE);
        return groups;
    }

    private static AlertDialog latestAlert() {
        // Assumes the newest dialog is an AlertDialog; any other dialog type throws
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The list of the left drawer's VerifyMeasureFragment of a marker level (they are added as levels 0, 1, 2). */
    private ListView verifyList(int level) {
        int n = 0;
        for (Fragment f : app.activity.getFragmentManager().getFragments()) {
            // n++ == level compares before incrementing: for level 1, the first
            // VerifyMeasureFragment is checked with n 0 and skipped, the second with n 1 and
            // returned. This relies on getFragments keeping the order in which the levels were
            // added.
            if (f.getClass() == VerifyMeasureFragment.class && n++ == level) return f.getView().findViewById(R.id.list_with_empty_list);
        }
        throw new AssertionError("no verify list of level " + level);
    }

    /** Waits for the rows of a verify list and returns their titles. */
    private static List<String> verifyTitles(ListView list) {
        // Verify lists fill asynchronously after a tap, so this waits for at least one titled row;
        // a level that stays empty makes waitFor time out.
        AppHarness.waitFor(() -> !titles(list, R.id.verify_measure_list_item_title).isEmpty());
        return titles(list, R.id.verify_measure_list_item_title);
    }

    private void tapVerifyRow(ListView list, String title) {
        // Called for its wait, so the row exists before it is looked up.
        verifyTitles(list);
        row(list, R.id.verify_measure_list_item_title, title).performClick();
        // Idling runs the work the click posted, such as adding the next level's list or the
        // detail display.
        AppHarness.idle();
    }

    /** Opens the seeded verify demo item from the instruments list's demo files. */
    private void openVerifyDemo() {
        ListView demos = app.fragment(InstrumentsFragment.class).getView().findViewById(R.id.instruments_clouditems_demo);
        // The demo list fills after the catalogue loads, so this waits for at least one row.
        AppHarness.waitFor(() -> demos.getAdapter().getCount() > 0);
        SectionedListAdapter adapter = (SectionedListAdapter) demos.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row item is matched by its "key" entry; calling equals on the constant also
            // copes with rows whose key is null, such as section headers.
            if (DEMO_KEY.equals(adapter.getItem(i).get("key"))) {
                adapter.getView(i, null, demos).performClick();
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no verify demo row");
    }

    /** The display of the test shown, once it shows the given view. */
    private View display(int id) {
        View canvas = app.fragment(VerifyDetailFragment.class).getView().findViewById(R.id.fragment_verifydetail_canvas);
        // The display is built into the canvas after the tap, so this waits until the view exists
        // and is shown, not just until it is inflated.
        AppHarness.waitFor(() -> canvas.findViewById(id) != null && canvas.findViewById(id).isShown());
        return canvas;
    }

    private static boolean showsText(View view, String text) {
        // Only shown TextViews with an exact full-text match count, so text on a hidden page, or
        // "0.450" when looking for "0.45", does not match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order, so the root itself and then the first matching descendant in
        // child order is returned; null means none in the tree.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String table(int id) {
        // Test table names are string resources, so expected titles are read the same way the app
        // shows them.
        return app.activity.getString(id);
    }

    private CloudItem item(String filename) {
        // Scans every stored cloud item and returns the first with this filename, or null so the
        // caller's assertNotNull reports a missing download.
        for (CloudItem item : new CloudItemsHelper().getCloudItems(app.activity)) {
            if (filename.equals(item.getFilename())) return item;
        }
        return null;
    }

    @Test
    public void v1ListsTheStoredTestGroupsByTheirFirstLevelMarkers() throws Exception {
        startWithTester();
        ListView groups = openStoredTests();
        // The groups are titled by their first-level markers, in the order the tester lists them.
        assertEquals(List.of("Main board", "Substation"), titles(groups, R.id.list_item_title));
    }

    @Test
    public void v1AlertsWhenTheTesterIsNotInDumpMode() throws Exception {
        startWithTester();
        // Dump mode is turned off before the menu tap, so the very first read of the stored tests
        // is refused.
        tester.setDumpMode(false);
        connect().findViewById(R.id.instrument_in_memory_safety_tests).performClick();
        String dumpMode = app.activity.getString(R.string.verify_error_instrumentshouldbeindumpmode);
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dumpMode.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The stored-tests screen stays hidden behind the alert instead of showing an empty list.
        assertTrue(app.fragment(InMemorySafetyTestsFragment.class).isHidden());
    }

    @Test
    public void v2DownloadsAGroupAndKeepsItAsAVerifyItem() throws Exception {
        startWithTester();
        ListView groups = openStoredTests();
        row(groups, R.id.list_item_title, "Main board").performClick();
        // Confirms the download prompt; nameItem then enters the name the item is stored under.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nameItem("Main board tests");

        CloudItem item = item("Main board tests");
        assertNotNull(item);
        assertEquals(CloudItem.Category.verify, item.getCategory());
        // A freshly downloaded item is stored with PUBLISHING status, the same status v7 expects
        // after edits.
        assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
        assertEquals("6", item.getInstrumentId());
        // the five tests of the group, a header and a data record each
        for (int id = 1; id <= 5; id++) {
            // Both entries of every test must be present and non-empty; a missing entry fails
            // inside extractByteArray or on the length check.
            assertTrue(ZipUtils.extractByteArray(app.activity, item.getAppFilename(), id + ".hed", false).length > 0);
            assertTrue(ZipUtils.extractByteArray(app.activity, item.getAppFilename(), id + ".dat", false).length > 0);
        }
    }

    @Test
    public void v3DeletesTheLastTestThenAllOfThem() throws Exception {
        startWithTester();
        ListView groups = openStoredTests();
        View view = app.fragment(InMemorySafetyTestsFragment.class).getView();

        // the last test is the only one under "Substation"
        view.findViewById(R.id.fragment_recordings_deletelast).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last test empties "Substation", so the whole group disappears and one group
        // remains.
        AppHarness.waitFor(() -> groups.getAdapter().getCount() == 1);
        assertEquals(List.of("Main board"), titles(groups, R.id.list_item_title));

        view.findViewById(R.id.fragment_recordings_deleteall).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-list text becoming visible signals that the list was read again after deleting
        // everything.
        AppHarness.waitFor(() -> view.findViewById(R.id.recordings_text_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, groups.getAdapter().getCount());
    }

    @Test
    public void v3AlertsWhenTheTesterLeftDumpModeBeforeTheListIsReadAgain() throws Exception {
        startWithTester();
        openStoredTests();
        View view = app.fragment(InMemorySafetyTestsFragment.class).getView();
        // Dump mode is switched off after the list was read, so only the re-read that follows the
        // deletion is refused.
        tester.setDumpMode(false);
        view.findViewById(R.id.fragment_recordings_deletelast).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String dumpMode = app.activity.getString(R.string.verify_error_instrumentshouldbeindumpmode);
        AppHarness.waitFor(() -> dumpMode.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // When that re-read fails, the screen falls back to its empty-list text.
        assertEquals(View.VISIBLE, view.findViewById(R.id.recordings_text_empty).getVisibility());
    }

    @Test
    public void v4TransfersTheLastMeasureAndKeepsTheTesterAlive() throws Exception {
        startWithTester();
        connect().findViewById(R.id.instrument_smart_check).performClick();
        View smartCheck = app.fragment(SmartCheckFragment.class).getView();
        // Identification count taken before the transfer; waiting at the end for a higher count
        // shows the app still identifies the tester after the transfer.
        int before = tester.identifications();
        smartCheck.findViewById(R.id.smartcheck_transfer_button).performClick();

        // the last measure: the continuity test under "Substation"
        ListView list = smartCheck.findViewById(R.id.list_with_empty_list);
        // Exactly one row is expected, titled with the table name of the continuity test.
        assertEquals(List.of(table(R.string.verify_table_name_00000)), verifyTitles(list));
        AppHarness.waitFor(() -> tester.identifications() > before);
    }

    @Test
    public void v5BrowsesAVerifyItemByItsMarkers() throws Exception {
        startWithoutTester();
        openVerifyDemo();
        // Level 0 lists the floors of the demo item in stored order.
        assertEquals(List.of("Ground floor", "First floor"), verifyTitles(verifyList(0)));
        tapVerifyRow(verifyList(0), "Ground floor");
        assertEquals(List.of("Kitchen", "Bathroom"), verifyTitles(verifyList(1)));
        tapVerifyRow(verifyList(1), "Bathroom");
        // The third tap lands on level 2, the list of tests under "Bathroom".
        tapVerifyRow(verifyList(2), table(R.string.verify_table_name_00021));

        // the insulation test failed: 0.45 MΩ against a 1.00 MΩ limit
        View display = display(R.id.macrotest_display_outcome_img);
        ImageView outcome = display.findViewById(R.id.macrotest_display_outcome_img);
        // The outcome image is checked by the drawable resource it was created from, here the
        // failed-result image.
        assertEquals(R.drawable.ko_display, shadowOf(outcome.getDrawable()).getCreatedFromResId());
        assertTrue(showsText(display, "0.45"));
    }

    @Test
    public void v6ShowsATestsResultWithChartsPhasorsAndPages() throws Exception {
        startWithoutTester();
        openVerifyDemo();
        tapVerifyRow(verifyList(0), "First floor");
        ListView tests = verifyList(1);
        assertEquals(3, verifyTitles(tests).size());

        // power analysis: seven pages, "next" scrolls one page on
        tapVerifyRow(tests, table(R.string.verify_table_name_10011));
        View display = display(R.id.macrotest_display_lbl4);
        assertTrue(showsText(display, "230.1"));
        display.findViewById(R.id.macrotest_display_lbl4).performClick();
        // The fields start unscrolled, so one tap on the "next" label leaves the scroll offset at
        // exactly PAGE_WIDTH.
        assertEquals(VerifyDetailFragment.PAGE_WIDTH, display.findViewById(R.id.macrotest_display_fields).getScrollX());

        // harmonics: voltage and current columns H0..H49
        tapVerifyRow(tests, table(R.string.verify_table_name_10020));
        display = display(R.id.macrotest_display_thdv);
        ChartView chart = find(display, ChartView.class);
        assertEquals(2, chart.getShinobiChart().getSeries().size());
        // H0..H49 make 50 columns in the first series.
        assertEquals(50, ((ColumnSeries) chart.getShinobiChart().getSeries().get(0)).getDataAdapter().getDataPointsForDisplay().size());

        // vectors: V1 and I1 on the compass, 30° apart
        tapVerifyRow(tests, table(R.string.verify_table_name_10060));
        display = display(R.id.phasors_compass_v1_legend);
        // The angle label joins both phasor names with "^", followed by the angle in degrees.
        assertEquals("V1^I1 30°", ((TextView) display.findViewById(R.id.phasors_compass_v1i1)).getText().toString());
        // its legend in the colours of the arrows drawn: V1 magenta, I1 green
        assertEquals(Color.parseColor("#FF00FF"), ((TextView) display.findViewById(R.id.phasors_compass_v1_legend)).getCurrentTextColor());
        assertEquals(Color.parseColor("#00FF00"), ((TextView) display.findViewById(R.id.phasors_compass_i1_legend)).getCurrentTextColor());
    }

    @Test
    public void v7AttachesAPhotoVideoAudioAndNoteToATestAndMarksTheItemForUpload() throws Exception {
        startWithoutTester();
        // a picture in the device's media store
        ContentValues image = new ContentValues();
        // Inserting the row makes the media store assign a file path in its DATA column; a real
        // 16x12 JPEG is then written there, so the gallery finds a readable picture.
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "site.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        byte[] jpeg;
        Uri picture = app.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (Cursor row = app.activity.getContentResolver().query(picture, null, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
            // The directory of the assigned path may not exist yet, so it is created before
            // writing.
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
            // The written bytes are kept so the zip entry can be compared byte for byte below.
            jpeg = Files.readAllBytes(file.toPath());
        }
        // Gallery thumbnails come from this stub bitmap rather than from decoding the file.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // a back camera that records video, and a player for the recorded clip
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the video screen has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // A high-quality profile for camera 0: MPEG-4 with H.264 video at 640x480 and 30 fps, and
        // AAC audio at 44100 Hz mono.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // The shadow player can open the recorded audio path only when media info is registered
        // for it; this gives the clip a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.activity.getCacheDir(), "verify_audio.mp3").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Truncated to whole seconds, e.g. 1700000012345 becomes 1700000012000, so a last-modified
        // time stored with second precision still compares as not earlier than the start.
        long start = System.currentTimeMillis() / 1000 * 1000;

        openVerifyDemo();
        tapVerifyRow(verifyList(0), "Ground floor");
        tapVerifyRow(verifyList(1), "Kitchen");
        tapVerifyRow(verifyList(2), table(R.string.verify_table_name_00000));
        View detail = app.fragment(VerifyDetailFragment.class).getView();
        // The note button becomes activated once the detail screen is ready, so the media buttons
        // are not pressed too early.
        AppHarness.waitFor(() -> detail.findViewById(R.id.fragment_verifydetail_note_button).isActivated());

        detail.findViewById(R.id.fragment_verifydetail_foto_button).performClick();
        View photo = app.modal("verify_photo");
        photo.findViewById(R.id.verify_photo_btn_galley).performClick();
        GridView gallery = photo.findViewById(R.id.verify_photo_grid);
        // The gallery must list exactly the one picture inserted above.
        AppHarness.waitFor(() -> gallery.getAdapter().getCount() == 1);
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        photo.findViewById(R.id.verify_photo_btn_ok).performClick();
        AppHarness.idle();

        detail.findViewById(R.id.fragment_verifydetail_video_button).performClick();
        // The harness records the given bytes as the clip; their length, 8 here and 5 for the
        // audio, is what the zip entries are checked against.
        app.record(app.modal("verify_video"), "verify_video.m4v", new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        detail.findViewById(R.id.fragment_verifydetail_audio_button).performClick();
        app.record(app.modal("verify_audio"), "verify_audio.mp3", new byte[] {'I', 'D', '3', 4, 0});

        detail.findViewById(R.id.fragment_verifydetail_note_button).performClick();
        View note = app.modal("verify_note");
        ((EditText) note.findViewById(R.id.verify_note_text)).setText("Socket behind the fridge");
        note.findViewById(R.id.verify_note_btn_ok).performClick();
        AppHarness.idle();

        CloudItem item = new CloudItemsHelper().getCloudItem(app.activity, DEMO_KEY);
        assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
        // Attaching media updates the item's last-modified time to no earlier than the test start.
        assertTrue(item.getLastModified().getTime() >= start);
        assertEquals("Socket behind the fridge", item.getNote());
        String zip = item.getAppFilename();
        // Every attachment is stored in the item's zip under the same "1" prefix with its own
        // extension, and the note is also kept on the item itself.
        assertArrayEquals(jpeg, ZipUtils.extractByteArray(app.activity, zip, "1.jpg", false));
        assertEquals(8, ZipUtils.extractByteArray(app.activity, zip, "1.m4v", false).length);
        assertEquals(5, ZipUtils.extractByteArray(app.activity, zip, "1.mp3", false).length);
        assertEquals("Socket behind the fridge", new String(ZipUtils.extractByteArray(app.activity, zip, "1.txt", false), StandardCharsets.UTF_8));
    }
}
