/*
 * Runs the instrument documents flow against a local web host serving DocsServer.FOLDER on port
 * 80. It waits for the catalogue toast, opens the left drawer, grants coarse location, starts a
 * search and taps the first instrument found. The first tap on the manual downloads it, and the
 * copy is compared byte for byte with uploads/manual-5.pdf. Once a PDF viewer is registered with
 * the shadow package manager, a second tap must start an ACTION_VIEW intent for that file. A long
 * press fetches the data sheet; with the viewer removed, a tap must start nothing and show the
 * alert instead.
 */
package it.sellevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.docs.DocsServer;
import stubs.web.WebHosts;

/**
 * I6: the user manual and the data sheet of the instrument found over WiFi (the stand-in
 * PQA820), fetched from the docs.example stand-in and opened in a PDF viewer, or an alert when
 * the device has none.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumentDocumentsTest {

    @Test
    public void manualAndDataSheetAreDownloadedThenOpened() throws Exception {
        WebHosts web = new WebHosts(new File(DocsServer.FOLDER)).start(80);
        AppHarness app = AppHarness.start();
        try {
            MainActivity activity = app.activity;
            // The catalogue update from the cloud has rewritten the instruments' rows.
            AppHarness.waitFor(() -> activity.getString(R.string.message_cloud_instruments_done).equals(ShadowToast.getTextOfLatestToast()));
            activity.findViewById(R.id.left_drawer_button).performClick();
            // Lets the drawer open before its views are tapped.
            app.settle(1000);
            // Coarse location is granted before tapping the search area.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            activity.findViewById(R.id.instruments_connected_progress_container).performClick();
            ListView found = activity.findViewById(R.id.instruments_connected_listView);
            // Waits for at least one instrument; the row at position 0 is the one tapped.
            AppHarness.waitFor(() -> found.getAdapter().getCount() > 0);
            found.getAdapter().getView(0, null, found).performClick();
            // Waits until the connector holds an instrument; after that the manual button must be
            // shown.
            AppHarness.waitFor(() -> activity.getInstrumentConnector().getInstrument() != null);
            assertTrue(shown(activity, R.id.instrument_data_user_manual));

            // No local copy: the first tap downloads the manual, the next one opens it.
            File manual = new File(activity.getExternalFilesDir(null), "instr-manual-5.pdf");
            activity.findViewById(R.id.instrument_data_user_manual).performClick();
            // The check mark beside the button marks a finished download.
            AppHarness.waitFor(() -> shown(activity, R.id.instrument_data_user_manual_check));
            assertArrayEquals(Files.readAllBytes(new File(DocsServer.FOLDER, "uploads/manual-5.pdf").toPath()),
                    Files.readAllBytes(manual.toPath()));
            // A made-up viewer component with a filter for ACTION_VIEW, the DEFAULT category, the
            // file scheme and application/pdf. With checkActivities(true), a started intent must
            // match such a filter.
            ComponentName viewer = new ComponentName("viewer.pdf", "viewer.pdf.View");
            IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
            pdf.addCategory(Intent.CATEGORY_DEFAULT);
            pdf.addDataScheme("file");
            pdf.addDataType("application/pdf");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            activity.findViewById(R.id.instrument_data_user_manual).performClick();
            // getNextStartedActivity returns the recorded intent and consumes it.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(manual), view.getData());
            assertEquals("application/pdf", view.getType());

            // A long press fetches the data sheet; with no PDF viewer, opening it shows the alert.
            File dataSheet = new File(activity.getExternalFilesDir(null), "instr-datasheet-5.pdf");
            // A long press, not a tap, is what starts the data sheet download.
            activity.findViewById(R.id.instrument_data_data_sheet).performLongClick();
            AppHarness.waitFor(() -> shown(activity, R.id.instrument_data_data_sheet_check));
            // Only a non-empty file is checked, not its content.
            assertTrue(dataSheet.length() > 0);
            // With the viewer removed and checkActivities still on, no activity matches a PDF
            // intent.
            shadowOf(activity.getPackageManager()).removeActivity(viewer);
            activity.findViewById(R.id.instrument_data_data_sheet).performClick();
            AppHarness.idle();
            // No started activity; the app must show the alert instead.
            assertNull(shadowOf(activity).getNextStartedActivity());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertTrue(texts(alert.getWindow().getDecorView()).contains(activity.getString(R.string.no_pdf_activity_found_message)));
        } finally {
            app.stop();
            web.stop();
        }
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and it is attached to a
     * window.
     */
    private static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Walks the view tree depth first, appending each TextView's text followed by a newline, so
     * contains finds a message at any depth; buttons count too, being TextViews.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
