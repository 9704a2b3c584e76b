package it.sellevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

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
import java.util.LinkedHashMap;

import it.sellevan.app.communication.ReportProxy;
import it.sellevan.app.core.EN50160Utils;
import it.sellevan.app.core.Measure;
import stubs.docs.DocsServer;
import stubs.web.WebHosts;
import stubs.webview.ShadowPostingWebView;

/**
 * Rep1 for EN50160: from the results the EN50160 chart hands to the right drawer, "generate
 * report" asks for the client heading and the results, asks for storage, saves the PDF that the
 * reports.example stand-in builds, and "view report" shows its HTML page in WebViewFragment.
 * (CloudItemFunctionalityFragment adds no EN50160 row yet, so the test starts where
 * EN50160ChartFragment calls MainActivity.loadSubDataInRightDrawer.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class EN50160ReportTest {

    @Test
    public void reportIsSavedAsPdfAndShownInTheApp() throws Exception {
        WebHosts web = new WebHosts(new File(DocsServer.FOLDER)).start(80);
        AppHarness app = AppHarness.start();
        try {
            MainActivity activity = app.activity;
            ArrayList<EN50160Utils.Result> results = new ArrayList<>(Arrays.asList(result(0, "Frequency", 100.0), result(1, "Flicker", 93.5)));
            activity.loadSubDataInRightDrawer("EN50160", new ArrayList<>(Arrays.asList(results, new ArrayList<>(results.subList(1, 2)))));
            AppHarness.idle();
            activity.findViewById(R.id.sub_data_generate_report_button).performClick();
            AppHarness.idle();
            DialogFragment select = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SelectEN50160ResultsDialogFragment");
            ((EditText) select.getDialog().findViewById(R.id.dialog_fragment_select_measures_ragione_sociale_input)).setText("Rossi Impianti");
            select.getDialog().findViewById(R.id.dialog_fragment_select_measures_proceed_button).performClick();
            select.getDialog().findViewById(R.id.dialog_fragment_select_measures_select_all_measures_wrapper).performClick();
            select.getDialog().findViewById(R.id.dialog_fragment_select_measures_confirm_button).performClick();
            AppHarness.idle();

            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

            File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("EN50160_") && n.endsWith(".pdf"));
            assertEquals(1, saved.length);
            try (PDDocument pdf = Loader.loadPDF(saved[0])) {
                String text = new PDFTextStripper().getText(pdf);
                assertTrue(text, text.contains("Rossi Impianti") && text.contains("Frequency") && text.contains("Flicker"));
            }

            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            done.findViewById(R.id.dialog_report_download_complete_view_report_button).performClick();
            AppHarness.idle();
            WebView page = activity.findViewById(R.id.fragment_webview_webview);
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
            assertEquals(ReportProxy.getEN50160ReportUrl(), shown.baseUrl);
            assertTrue(shown.data, shown.data.contains("Rossi Impianti") && shown.data.contains("Flicker"));
        } finally {
            app.stop();
            web.stop();
        }
    }

    private static EN50160Utils.Result result(int index, String name, double ratio) {
        EN50160Utils.Result r = new EN50160Utils.Result();
        r.setIndex(index);
        r.setMeasure(new Measure(name, "EN50160", "%", "#000000"));
        r.setRatio(ratio);
        r.setSuccessful(ratio >= 95);
        r.setRefRatio(95);
        r.setNOfSamples(1008);
        r.setNOfSamplesInsideRange((int) (1008 * ratio / 100));
        r.setSamplesDistribution(new LinkedHashMap<>());
        r.setOutOfRangePeriods(new ArrayList<>());
        r.setRegistrationPeriod("01/09/2016 - 08/09/2016");
        return r;
    }
}
