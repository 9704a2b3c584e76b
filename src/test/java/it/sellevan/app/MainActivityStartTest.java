/*
 * Drives the app in Robolectric through AppHarness, starting the main activity and checking what
 * its first screen, its left drawer and its lifecycle leave in place. Two tests call
 * AppHarness.start(null) and check the screen at once, while the drawer test calls start() and
 * waits for the catalogue before it connects. Each harness is stopped again, inside finally where
 * later steps can throw, so the next start begins from a new activity.
 */
package it.sellevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** D1: the app's start shows the dashboard and the instruments drawer, and warns on small screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Test
    public void startShowsDashboardAndInstrumentsDrawer() throws Exception {
        AppHarness app = AppHarness.start(null);
        try {
            MainActivity activity = app.activity;
            // With no screen qualifier no alert may show; the normal-mdpi test below expects one.
            assertNull("no display alert on a large screen", ShadowAlertDialog.getLatestAlertDialog());
            for (int id : new int[]{R.id.fragment_dashboard_cloud_button, R.id.fragment_dashboard_demo_button,
                    R.id.fragment_dashboard_connect_instrument_button, R.id.fragment_dashboard_download_ht_sales_app_button}) {
                assertTrue(activity.findViewById(id).isShown());
            }
            assertEquals("v1.0", ((TextView) activity.findViewById(R.id.fragment_dashboard_app_version)).getText().toString());
            // the database exists and the left drawer holds the instruments list with the demo items
            assertTrue(activity.getDatabasePath("ht_database").exists());
            assertNotNull(activity.findViewById(R.id.instruments_clouditems_demo));
            activity.findViewById(R.id.left_drawer_button).performClick();
            // The drawer's opening is left to settle before its texts are collected, so the search
            // entry is already shown when read.
            app.settle(1000);
            List<String> drawerTexts = AppStart.visibleTexts(activity.findViewById(R.id.left_drawer), new java.util.ArrayList<>());
            assertTrue(drawerTexts.toString(), drawerTexts.contains(activity.getString(R.string.ricerca_strumenti)));
            // installAssetsFiles copied the shipped protocol into the app's files
            assertTrue(new File(activity.getFilesDir(), "instr-protocol-5.json").exists());
        } finally {
            app.stop();
        }
    }

    @Test
    public void drawerPagesFollowAPauseAndARestart() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            // The start-up catalogue sync ends first, so the WiFi connection's tasks do not queue
            // behind it.
            app.waitForCatalogue();
            // a screen over the app pauses it: the instruments list still takes the connection
            app.controller.pause().resume();
            app.connectOverWifi(R.id.instrument_multimeter);
            // home and back: the hidden instruments list keeps the instrument it handed on
            app.controller.pause().stop().restart().start().resume();
            // Runs the work posted by the restart before the connector is checked.
            AppHarness.idle();
            assertNotNull(app.activity.getInstrumentConnector().getInstrument());
        } finally {
            app.stop();
        }
    }

    @Test
    @Config(qualifiers = "normal-mdpi")
    public void normalLowDensityScreenWarnsUntilToldNotTo() throws Exception {
        AppHarness app = AppHarness.start(null);
        // On a normal-mdpi screen the activity shows its unsupported-display alert during start.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        // The alert's view is the "don't show again" checkbox; checking it and dismissing should
        // leave the preference false, as checked below.
        CheckBox dontShow = (CheckBox) org.robolectric.Shadows.shadowOf(alert).getView();
        dontShow.setChecked(true);
        alert.dismiss();
        app.stop();

        // Clears the recorded latest dialog, so the null check after the second start sees only
        // dialogs from that start.
        ShadowAlertDialog.reset();
        app = AppHarness.start(null);
        assertNull("the preference keeps the alert away", ShadowAlertDialog.getLatestAlertDialog());
        // The default true comes back when the key is absent, so false shows the key was written.
        assertFalse(app.activity.getPreferences(0).getBoolean(MainActivity.KEY_PREF_SHOW_UNSUPPORTED_DEVICE_DISPLAY_ALERT, true));
        app.stop();
    }
}
