/*
 * Runs one EN50160 report end to end. A local web host is started on port 80, serving
 * DocsServer.FOLDER. The test then taps the recording demo's EN50160 row and SubDataFragment's
 * generate-report button, which opens SelectEN50160ResultsDialogFragment. It fills the heading and
 * selects all results, then grants storage by calling onRequestPermissionsResult itself. It reads
 * the saved PDF with PDFBox and checks the HTML recorded by ShadowPostingWebView for "view
 * report". The finally block stops both the app and the web host, whichever assertion fails.
 */
package it.sellevan.app;

import static it.sellevan.app.AppHarness.rowWith;
import static it.sellevan.app.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.sellevan.app.communication.ReportProxy;
import stubs.docs.DocsServer;
import stubs.web.WebHosts;
import stubs.webview.ShadowPostingWebView;

/**
 * Rep1 for EN50160: from the app's start, the recording demo's EN50160 row loads the analysis'
 * results into the right drawer; its "generate report" asks for the client heading and the
 * results, asks for storage, saves the PDF that the reports.example stand-in builds, and
 * "view report" shows its HTML page in WebViewFragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class EN50160ReportTest {

    private AppHarness app;

    @Test
    public void reportIsSavedAsPdfAndShownInTheApp() throws Exception {
        // Started before the app and stopped last in finally, so the host answers every request
        // the app makes during the test.
        WebHosts web = new WebHosts(new File(DocsServer.FOLDER)).start(80);
        app = AppHarness.start();
        app.waitForCatalogue();
        try {
            MainActivity activity = app.activity;
            // the recording demo, from the dashboard's demo tile, and its EN50160 row
            app.lastFragment(DashboardFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_button).performClick();
            AppHarness.idle();
            app.lastFragment(DashboardDemoFragment.class).getView().findViewById(R.id.fragment_dashboard_demo_recording_button).performClick();
            ListView menu = app.lastFragment(CloudItemFunctionalityFragment.class).listView;
            // rowWith returns null until a row with the EN50160 text exists, so the wait ends once
            // the demo's menu lists it.
            AppHarness.waitFor(() -> rowWith(menu, activity.getString(R.string.en50160)) != null);
            rowWith(menu, activity.getString(R.string.en50160)).performClick();
            // The signal is a visible SubDataFragment whose generate-report button is VISIBLE,
            // since that button is what the next step taps.
            AppHarness.waitFor(() -> activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SubDataFragment && f.isVisible()
                    && f.getView().findViewById(R.id.sub_data_generate_report_button).getVisibility() == View.VISIBLE));
            app.lastFragment(SubDataFragment.class).getView().findViewById(R.id.sub_data_generate_report_button).performClick();
            AppHarness.idle();
            // Looked up by its tag; its first step asks for the heading, whose hint must be the
            // company-heading string.
            DialogFragment select = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SelectEN50160ResultsDialogFragment");
            EditText company = select.getDialog().findViewById(R.id.dialog_fragment_select_measures_ragione_sociale_input);
            assertEquals(activity.getString(R.string.report_heading_company), company.getHint().toString());
            company.setText("Rossi Impianti");
            // Proceeding moves the same dialog on to the list of analysis results.
            select.getDialog().findViewById(R.id.dialog_fragment_select_measures_proceed_button).performClick();
            // the results' dialog spans half the screen at least, and each result's name reads on one line
            app.settle(300);
            // The width is compared with integer division, so a 1024-pixel-wide window needs a
            // dialog at least 512 wide.
            assertTrue(select.getDialog().getWindow().getDecorView().getWidth() >= activity.getWindow().getDecorView().getWidth() / 2);
            ViewGroup results = select.getDialog().findViewById(R.id.dialog_fragment_select_measures_container);
            // Only the first result row is checked: its title must fit on a single line.
            assertEquals(1, ((TextView) results.getChildAt(0).findViewById(R.id.item_text_with_checkbox_title)).getLineCount());
            // Selecting all results is why the PDF must contain both V1N 95% and V1N 100%.
            select.getDialog().findViewById(R.id.dialog_fragment_select_measures_select_all_measures_wrapper).performClick();
            select.getDialog().findViewById(R.id.dialog_fragment_select_measures_confirm_button).performClick();
            AppHarness.idle();

            // The test answers the permission request itself: it takes the last request and checks
            // that it includes WRITE_EXTERNAL_STORAGE. It then grants every requested permission
            // to the application and passes a result with each entry set to PERMISSION_GRANTED.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            // A showing alert dialog marks the end of saving, so the file checks below run only
            // after it appears.
            AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // Only one PDF with this prefix and suffix may be in Downloads; a second one from the
            // same run fails the length check.
            File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("EN50160_") && n.endsWith(".pdf"));
            assertEquals(1, saved.length);
            // try-with-resources closes the loaded document even if the text assertion fails.
            try (PDDocument pdf = Loader.loadPDF(saved[0])) {
                String text = new PDFTextStripper().getText(pdf);
                assertTrue(text, text.contains("Rossi Impianti") && text.contains("V1N 95%") && text.contains("V1N 100%"));
            }

            // The latest dialog must hold both the saved-in-downloads message and the view-report
            // text.
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(texts(done.getWindow().getDecorView(), new ArrayList<>()).containsAll(List.of(
                    activity.getString(R.string.report_saved_in_downloads), activity.getString(R.string.report_view))));
            done.findViewById(R.id.dialog_report_download_complete_view_report_button).performClick();
            AppHarness.idle();
            WebView page = activity.findViewById(R.id.fragment_webview_webview);
            // The shadow records the last loadDataWithBaseURL call. Its base URL must equal
            // ReportProxy's EN50160 URL, and its data must contain the typed heading and a result.
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
            assertEquals(ReportProxy.getEN50160ReportUrl(), shown.baseUrl);
            assertTrue(shown.data, shown.data.contains("Rossi Impianti") && shown.data.contains("V1N 100%"));
        } finally {
            app.stop();
            web.stop();
        }
    }
}
