/*
 * Tests cloud-account jobs against a local cloud server whose data folder the harness exposes as
 * cloudData. They cover catalogue sync, refreshing one instrument by long press, login and its
 * failures, a login kept across restarts, register and forgot-password links, logout and the
 * sales-app link. Each test starts its own harness; some pass a setup callback that edits the
 * cloud's files before the app starts. stop tears a harness down only when the test created one.
 * Helpers open the login dialog, fill and submit it, read the server's sessions file, check
 * picture headers and find an instrument's row by its catalogue id.
 */
package it.sellevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.User;
import stubs.instrument.InstrumentServer;

/**
 * I1, I2, U1, U2, U3 and D3 against the cloud stand-in: the instrument catalogue kept in step with
 * the cloud, one instrument refreshed by a long press, login (and its errors), register and
 * forgotten-password pages, logout, and the sales-app link.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountJobsTest {

    /**
     * Null until a test starts a harness; u1SignedInUserIsKeptWhenTheAppStartsAgain clears it
     * between its two starts, so a failing second start does not make stop run on the first
     * harness again.
     */
    private AppHarness app;

    @After
    public void stop() throws Exception {
        // Tests that fail before starting a harness leave nothing to stop.
        if (app != null) app.stop();
    }

    // ---- I1, I2: the instrument catalogue ----

    @Test
    public void i1CatalogueSavesNewAndChangedInstrumentsWithTheirFiles() throws Exception {
        // the cloud holds one instrument the app does not know and a newer PQA820
        app = AppHarness.start(null, catalogue(lines -> {
            // Rows are tab-separated with the id first, so the "5\t" prefix picks one row; its
            // timestamp goes from 1704067200 to 1767225600, which makes it newer than the app's
            // copy.
            lines.replaceAll(l -> l.startsWith("5\t") ? l.replace("PQA Power Analyser", "PQA Power Analyser mk2").replace("1704067200", "1767225600") : l);
            // A row the app has no copy of, with id 40; the test reads its name and answer key
            // back as PQA830.
            lines.add("40\tPQA830\tPower quality analyser\tanalyser\t1.0\tPQA830\tPQA830\t\t\t1767225600");
        }));
        MainActivity activity = app.activity;
        // Sync runs in the background; the done toast is the signal that it has finished.
        AppHarness.waitFor(() -> activity.getString(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));

        // Reads the app's own database directly, not through its views.
        HTDatabaseHelper db = new HTDatabaseHelper(activity);
        Instrument added = db.getInstrument("40");
        assertEquals("PQA830", added.getName());
        assertEquals("PQA830", added.getAnswerKey());
        Instrument changed = db.getInstrument("5");
        assertEquals("PQA Power Analyser mk2", changed.getMap().get("description"));
        // The catalogue gives seconds and the model keeps milliseconds: 1767225600 × 1000 =
        // 1767225600000.
        assertEquals(1767225600000L, changed.getLastModified().getTime());

        // the protocol as the cloud serves it, the pictures as images
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/installation_files/instr-protocol-5.json").toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "instr-protocol-5.json").toPath()));
        // Pictures are told apart by a format marker in their first bytes.
        assertPicture(new File(activity.getFilesDir(), "instr-thumb-40.png"), "PNG");
        assertPicture(new File(activity.getFilesDir(), "instr-big-40.jpg"), "JFIF");
        // the cloud has no protocol for the new instrument: its error page is not saved as one
        assertFalse(new File(activity.getFilesDir(), "instr-protocol-40.json").exists());
    }

    @Test
    public void i1FailedCatalogueIsReportedAndLoadedAgainWhenTheListIsShownAgain() throws Exception {
        // With catalogue.tsv deleted from the cloud's data before the start, the first catalogue
        // request fails.
        app = AppHarness.start(null, data -> new File(data, "catalogue.tsv").delete());
        MainActivity activity = app.activity;
        AppHarness.waitFor(() -> activity.getString(R.string.message_cloud_instruments_error).equals(ShadowToast.getTextOfLatestToast()));
        // A failed catalogue leaves no instrument pictures behind.
        assertFalse(new File(activity.getFilesDir(), "instr-thumb-5.png").exists());

        // the cloud is back; the user opens a demo and comes back to the instruments list
        Files.copy(new File("stubs/servers/cloud-data/catalogue.tsv").toPath(), new File(app.cloudData, "catalogue.tsv").toPath());
        // Opening a demo and going back is just a way to show the instruments list again.
        app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_button).performClick();
        AppHarness.idle();
        app.fragment(DashboardDemoFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_safety_button).performClick();
        AppHarness.waitFor(() -> app.fragment(VerifyMeasureFragment.class).isVisible());
        // Lets the verify screen finish opening before back is pressed.
        app.settle(1000);
        activity.findViewById(R.id.left_drawer_actionbar_back_button).performClick();
        // Returning to the list must load the catalogue again, this time with success.
        AppHarness.waitFor(() -> activity.getString(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));
        // length() > 0 means the picture has content, not merely that the file exists.
        assertTrue(new File(activity.getFilesDir(), "instr-thumb-5.png").length() > 0);
    }

    @Test
    public void i2LongPressFetchesOneInstrumentsProtocolAndPicturesAgain() throws Exception {
        app = AppHarness.start();
        MainActivity activity = app.activity;
        AppHarness.waitFor(() -> activity.getString(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));

        // the stand-in PQA820 found over WiFi is listed among the available instruments
        activity.findViewById(R.id.left_drawer_button).performClick();
        app.settle(1000);
        // Granted just before the search, which needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.instruments_connected_progress_container).performClick();
        ListView found = activity.findViewById(R.id.instruments_connected_listView);
        AppHarness.waitFor(() -> found.getAdapter().getCount() > 0);
        // The first found row is the PQA820 that the harness serves over WiFi.
        found.getAdapter().getView(0, null, found).performClick();
        AppHarness.waitFor(() -> app.fragment(InstrumentDataFragment.class).isVisible());
        app.settle(1000);
        activity.findViewById(R.id.left_drawer_actionbar_back_button).performClick();
        ListView list = activity.findViewById(R.id.instruments_listView);
        // The list must show instrument 5 before its row is long-pressed.
        AppHarness.waitFor(() -> app.fragment(InstrumentsFragment.class).isVisible() && row(list, "5") >= 0);

        // local copies gone stale, though present; nothing newer in the cloud
        File protocol = new File(activity.getFilesDir(), "instr-protocol-5.json");
        File thumb = new File(activity.getFilesDir(), "instr-thumb-5.png");
        // Both files stay present but with invalid content, so a refresh that fetched only missing
        // files would leave them as they are.
        Files.writeString(protocol.toPath(), "{}");
        Files.writeString(thumb.toPath(), "stale");
        File otherThumb = new File(activity.getFilesDir(), "instr-thumb-4.png");
        // Instrument 4's thumbnail time is kept to prove the long press touches only instrument 5.
        long otherTime = otherThumb.lastModified();
        // Baseline count; exactly two more toasts are expected.
        int toasts = ShadowToast.shownToastCount();
        list.getAdapter().getView(row(list, "5"), null, list).performLongClick();
        // "loading the protocols", then "instruments updated"
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2
                && activity.getString(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));
        // showedToast searches every toast shown, because the latest one is already the done
        // toast.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_cloud_protocols_loading)));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/installation_files/instr-protocol-5.json").toPath()),
                Files.readAllBytes(protocol.toPath()));
        assertPicture(thumb, "PNG");
        // Instrument 4's thumbnail was not rewritten.
        assertEquals(otherTime, otherThumb.lastModified());
    }

    // ---- U1, U2, U3: the user ----

    @Test
    public void u1LogInOpensTheCloudAndAWrongPasswordIsShownAsAnError() throws Exception {
        app = AppHarness.start(null);
        MainActivity activity = app.activity;
        ImageView icon = app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_cloud_icon);
        // getCreatedFromResId tells which drawable resource the icon was set from: the cloud-off
        // one before login.
        assertEquals(R.drawable.ic_cloudoff_new, shadowOf(icon.getDrawable()).getCreatedFromResId());

        LoginFormFragment form = openLoginForm();
        logIn(form, "demo", "wrong");
        TextView message = form.getView().findViewById(R.id.login_form_message);
        AppHarness.waitFor(() -> message.isShown());
        assertEquals(activity.getString(R.string.loginfallito), message.getText().toString());
        // The progress bar is hidden again once the failure is shown.
        assertFalse(form.getView().findViewById(R.id.login_form_progressbar).isShown());
        // A refused login stores no user.
        assertNull(new HTDatabaseHelper(activity).getFirstUser());

        logIn(form, "demo", "demo");
        // On success the form leaves the fragment manager.
        AppHarness.waitFor(() -> !form.isAdded());
        User user = new HTDatabaseHelper(activity).getFirstUser();
        assertEquals("1", user.getId());
        // The stored session must equal the server's entry for user id "1".
        assertEquals(sessions().getProperty("1"), user.getSession());
        assertEquals(10000000, user.getCloudSpace());
        assertTrue(visible(activity, R.id.cloudon_button));
        assertFalse(visible(activity, R.id.cloudoff_button));
        assertEquals(R.drawable.ic_cloudon_new, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // the cloud panel opens on the user's space
        app.settle(1000);
        // The expected text comes from the same format resource, filled with 0 and 10.
        assertEquals(String.format(activity.getString(R.string.htcloud_spazio_occupato_format), 0, 10),
                ((TextView) activity.findViewById(R.id.cloud_space_progressText)).getText().toString());
        // A height above zero shows that the cloud panel has expanded.
        assertTrue(activity.findViewById(R.id.cloud_content).getHeight() > 0);
    }

    @Test
    public void u1EmptyFieldsAndAnUnreachableCloudGetTheirOwnMessages() throws Exception {
        app = AppHarness.start(null);
        MainActivity activity = app.activity;
        LoginFormFragment form = openLoginForm();
        TextView message = form.getView().findViewById(R.id.login_form_message);

        // no password: refused on the device, no request sent
        logIn(form, "demo", "");
        // Checked at once, with no waiting, because the refusal happens on the device.
        assertTrue(message.isShown());
        assertEquals(activity.getString(R.string.loginfallito), message.getText().toString());
        // The server writes sessions.properties, so its absence shows no login request reached it.
        assertFalse(new File(app.cloudData, "sessions.properties").exists());

        // the cloud does not answer: a server error, not a wrong password
        app.cloud.stop();
        // The cloud is stopped, so the connection itself fails.
        try {
            logIn(form, "demo", "demo");
            AppHarness.waitFor(() -> message.isShown());
            assertEquals(activity.getString(R.string.message_login_server_error), message.getText().toString());
        } finally {
            // Restarted even when the assertion fails, so the rest of the test has a server again.
            app.cloud.start();
        }

        // the cloud answers the headers and then stalls: the login ends as a server error
        app.cloud.stop();
        String base = activity.getString(R.string.BASE_URL);
        // parseInt takes everything after the last colon of BASE_URL, so the URL must end in the
        // port; the cloud was stopped first so that this socket can bind the same port.
        try (java.net.ServerSocket stalling = new java.net.ServerSocket(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)))) {
            new Thread(() -> {
                try (java.net.Socket client = stalling.accept()) {
                    // The headers promise 100 bytes of body but only one byte follows, so the
                    // app's read never completes.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes(StandardCharsets.US_ASCII));
                    // Reads until the app closes the connection, which read reports as -1.
                    while (client.getInputStream().read() >= 0) {
                        // holds the connection open until the app lets it go
                    }
                } catch (IOException e) {
                    // the test has ended
                }
            }).start();
            logIn(form, "demo", "demo");
            AppHarness.waitFor(() -> message.isShown());
            // A stalled answer must also end as a server error, not hang or count as a wrong
            // password.
            assertEquals(activity.getString(R.string.message_login_server_error), message.getText().toString());
        } finally {
            app.cloud.start();
        }
        // None of the failed attempts stored a user.
        assertNull(new HTDatabaseHelper(activity).getFirstUser());
        assertTrue(visible(activity, R.id.cloudoff_button));
    }

    @Test
    public void u1SignedInUserIsKeptWhenTheAppStartsAgain() throws Exception {
        app = AppHarness.start(null);
        logIn(openLoginForm(), "demo", "demo");
        // Waits for the cloud-on state and the catalogue sync alike, so the login's work finishes
        // before the harness stops.
        AppHarness.waitFor(() -> visible(app.activity, R.id.cloudon_button)
                && app.activity.getString(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));
        app.stop();
        app = null;

        app = AppHarness.start(null);
        // The second start has no login step, so the cloud-on state must come from the stored
        // user.
        assertTrue(visible(app.activity, R.id.cloudon_button));
        assertFalse(visible(app.activity, R.id.cloudoff_button));
        ImageView icon = app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_cloud_icon);
        assertEquals(R.drawable.ic_cloudon_new, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void u2RegisterAndForgotPasswordOpenTheirPagesInTheBrowser() throws Exception {
        app = AppHarness.start(null);
        MainActivity activity = app.activity;
        LoginFormFragment form = openLoginForm();
        // Lets the dialog lay out, so button widths are real values.
        app.settle(300);
        // the dialog is wide enough to show both buttons
        assertTrue(form.getView().findViewById(R.id.login_form_forgot_button).getWidth() > 0);

        form.getView().findViewById(R.id.login_form_register_button).performClick();
        // The register button starts a view intent for register_url instead of a page inside the
        // app.
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(activity.getString(R.string.register_url), register.getDataString());

        form.getView().findViewById(R.id.login_form_forgot_button).performClick();
        // Same check for the forgot-password button and its own URL.
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(activity.getString(R.string.forgot_password_url), forgot.getDataString());
    }

    @Test
    public void u3LogOutForgetsTheUserAndTurnsTheCloudOff() throws Exception {
        app = AppHarness.start(null);
        MainActivity activity = app.activity;
        LoginFormFragment form = openLoginForm();
        logIn(form, "demo", "demo");
        AppHarness.waitFor(() -> visible(activity, R.id.cloudon_button));
        app.settle(1000);

        activity.findViewById(R.id.cloud_logoutButton).performClick();
        app.settle(1000);
        assertNull(new HTDatabaseHelper(activity).getFirstUser());
        assertTrue(visible(activity, R.id.cloudoff_button));
        assertFalse(visible(activity, R.id.cloudon_button));
        // A height of zero shows that the cloud panel has collapsed.
        assertEquals(0, activity.findViewById(R.id.cloud_content).getHeight());
        ImageView icon = app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_cloud_icon);
        assertEquals(R.drawable.ic_cloudoff_new, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // signed out, the cloud button asks for a login again
        activity.findViewById(R.id.cloudoff_button).performClick();
        // Runs the work the tap posted before checking for the form.
        AppHarness.idle();
        // The form is found again by its tag, showing that logout really forgot the user.
        assertTrue(loginForm().isAdded());
    }

    // ---- D3: the sales app ----

    @Test
    public void d3SalesAppLinkOpensTheStorePageOrSaysThereIsNoConnection() throws Exception {
        app = AppHarness.start(null);
        MainActivity activity = app.activity;
        View button = app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_download_ht_sales_app_button);

        button.performClick();
        // With a network, the first tap opens the store page through a view intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=it.htcatalogo.app", store.getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        AppHarness.idle();
        // Without a network, nothing is started; an alert is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.attenzione), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.connection_not_available), shadowOf(alert).getMessage().toString());
    }

    // ---- helpers ----

    /** A cloud setup that edits the stand-in's catalogue lines before the app starts. */
    private static Consumer<File> catalogue(Consumer<List<String>> edit) {
        // The callback runs on the cloud's data folder before the app starts; the lines are copied
        // into an ArrayList so edit can change them in place and they can be written back.
        return data -> {
            try {
                Path file = new File(data, "catalogue.tsv").toPath();
                List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
                edit.accept(lines);
                Files.write(file, lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Consumer cannot throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        };
    }

    private static void assertPicture(File file, String marker) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Decodes at most the first 16 bytes as ISO-8859-1, one character per byte; a shorter file
        // is read whole, so the five-byte "stale" text fails for lack of a marker.
        assertTrue(file + " holds no " + marker + " picture",
                new String(bytes, 0, Math.min(16, bytes.length), StandardCharsets.ISO_8859_1).contains(marker));
    }

    private Properties sessions() throws IOException {
        Properties sessions = new Properties();
        // The server keeps sessions keyed by user id; the file must exist, or reading it throws.
        try (InputStream in = Files.newInputStream(new File(app.cloudData, "sessions.properties").toPath())) {
            sessions.load(in);
        }
        return sessions;
    }

    /** The dashboard's cloud tile while signed out. */
    private LoginFormFragment openLoginForm() {
        // The id is set only when missing, so an existing one is kept.
        if (Settings.Secure.getString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // a device always has one; the app sends it as the login token
            Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }
        app.fragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_cloud_button).performClick();
        AppHarness.idle();
        LoginFormFragment form = loginForm();
        assertNotNull(form);
        assertTrue(form.getDialog().isShowing());
        // The form must be added and its dialog showing before it is returned.
        return form;
    }

    private LoginFormFragment loginForm() {
        // Returns null when no fragment with the login_dialog tag is added; u3 relies on this
        // lookup to find the form again.
        return (LoginFormFragment) app.activity.getFragmentManager().findFragmentByTag("login_dialog");
    }

    private static void logIn(LoginFormFragment form, String username, String password) {
        ((EditText) form.getView().findViewById(R.id.login_form_username)).setText(username);
        ((EditText) form.getView().findViewById(R.id.login_form_password)).setText(password);
        form.getView().findViewById(R.id.login_form_login_button).performClick();
        // idle only runs the work posted by the tap; callers wait separately for any cloud answer.
        AppHarness.idle();
    }

    private static boolean visible(MainActivity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The position of the instrument's row in the list, or -1. */
    @SuppressWarnings("unchecked")
    private static int row(ListView list, String cid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not HashMaps are skipped; the first row whose "cid" equals the id
            // wins.
            if (item instanceof HashMap && cid.equals(((HashMap<String, String>) item).get("cid"))) return i;
        }
        return -1;
    }
}
