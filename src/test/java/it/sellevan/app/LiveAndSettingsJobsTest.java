package it.sellevan.app;

import static it.sellevan.app.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import it.sellevan.app.core.SnapshotSteinmetzDataSource;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;
import stubs.instrument.Pqa820;

/**
 * Live measures (multimeter samples shown as RMS table, waveform, harmonics and phasors, kept as
 * a snapshot item) and the recorder settings (read, edit, program) from the app's start against
 * the stand-in PQA820 over WiFi, through the views the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAndSettingsJobsTest {

    private AppHarness app;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app = AppHarness.start();
        // the instrument catalogue's start-up sync from the cloud (many downloads at once) ends
        // first, as a user sees it end, so that the connection's tasks do not queue behind it
        String synced = string(R.string.message_cloud_instruments_done);
        AppHarness.waitFor(() -> ShadowToast.showedToast(synced));
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private boolean visible(Class<? extends Fragment> type) {
        return app.activity.getFragmentManager().getFragments().stream().anyMatch(f -> f.getClass() == type && f.isVisible());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Searches over WiFi, taps the analyser found and waits for its feature menu. */
    private View connect() {
        return app.connectOverWifi(R.id.instrument_multimeter);
    }

    /** Opens the multimeter and waits for two live samples. */
    private ListView samples() {
        connect().findViewById(R.id.instrument_multimeter).performClick();
        ListView samples = app.fragment(MultimeterFragment.class).getView().findViewById(R.id.multimeter_listView);
        AppHarness.waitFor(() -> samples.getAdapter().getCount() > 1);
        return samples;
    }

    /** The RMS table's value of a quantity (the cell after its title). */
    private double rms(String quantity) {
        List<String> cells = texts(app.fragment(RMSFragment.class).getView(), new ArrayList<>());
        return Double.parseDouble(cells.get(cells.indexOf(quantity) + 1).replace(',', '.'));
    }

    private void tool(int buttonId, Class<? extends Fragment> viewer) {
        app.fragment(MultimeterFragment.class).getView().findViewById(buttonId).performClick();
        AppHarness.waitFor(() -> visible(viewer));
    }

    /** Opens the recorder settings and waits until they show the instrument's programmed header. */
    private View settings(View data) {
        data.findViewById(R.id.instrument_recorder_settings).performClick();
        AppHarness.waitFor(() -> visible(ProgrammingSettingsFragment.class));
        View form = app.fragment(ProgrammingSettingsFragment.class).getView();
        AppHarness.waitFor(() -> Pqa820.SERIAL.equals(((TextView) form.findViewById(R.id.prog_settings_seriale)).getText().toString()));
        return form;
    }

    private static String selected(View form, int spinnerId) {
        return String.valueOf(((Spinner) form.findViewById(spinnerId)).getSelectedItem());
    }

    /** Selects the first entry of a spinner whose text differs from the given one; returns its text. */
    private static String selectOtherThan(View form, int spinnerId, String text) {
        Spinner spinner = form.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (!String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                spinner.setSelection(i);
                AppHarness.idle();
                return String.valueOf(spinner.getItemAtPosition(i));
            }
        }
        throw new AssertionError("a single entry");
    }

    private static void selectText(View form, int spinnerId, String text) {
        Spinner spinner = form.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                spinner.setSelection(i);
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private void save() {
        app.activity.findViewById(R.id.right_toolbar_button).performClick();
    }

    @Test
    public void l1LiveMultimeterSamplesTheAnalyserAndShowsTheRmsTable() {
        ListView samples = samples();
        AppHarness.waitFor(() -> visible(RMSFragment.class));
        // the stand-in's mains on phase 1: about 230 V and 4-12 A of fundamental, a little more with its harmonics (SignalModel)
        assertEquals(230, rms("Urms"), 5);
        assertTrue(rms("Irms") > 4 && rms("Irms") < 12.1);

        app.fragment(MultimeterFragment.class).getView().findViewById(R.id.multimeter_delete_all_button).performClick();
        AppHarness.idle();
        assertEquals(0, samples.getAdapter().getCount());
    }

    @Test
    public void l2ShowsALiveSampleAsWaveformHarmonicsAndPhasors() {
        ListView samples = samples();
        samples.getAdapter().getView(0, null, samples).performClick();
        AppHarness.waitFor(() -> visible(RMSFragment.class));
        double urms = rms("Urms");

        tool(R.id.multimeter_waveform_button, SnapshotChartFragment.class);
        SnapshotChartFragment wave = app.fragment(SnapshotChartFragment.class);
        AppHarness.waitFor(() -> wave.dataSerie != null && !wave.dataSerie.isEmpty());
        double peak = 0;
        for (Object v : wave.dataSerie.get(0).getValues()) peak = Math.max(peak, Math.abs((Double) v));
        assertEquals(urms * Math.sqrt(2), peak, urms * 0.15);

        tool(R.id.multimeter_harmonics_button, HarmonicsChartFragments.class);
        HarmonicsChartFragments harmonics = app.fragment(HarmonicsChartFragments.class);
        AppHarness.waitFor(() -> harmonics.dataSerie != null && !harmonics.dataSerie.isEmpty());
        List<Object> orders = harmonics.dataSerie.get(0).getValues();
        assertEquals(urms, (Double) orders.get(1), 1);
        assertEquals(0.03, Math.abs((Double) orders.get(3)) / (Double) orders.get(1), 0.002);

        tool(R.id.multimeter_phasor_button, PhasorsFragment.class);
        // the current lags the voltage by acos(0.92)
        SnapshotSteinmetzDataSource phasors = app.activity.getModuleConfig().getSnapshotsteinmetzdatablock();
        assertEquals(urms, phasors.entryWithName("v1").getModulo(), 1);
        assertEquals(Math.acos(0.92), phasors.entryWithName("v1").getFase() - phasors.entryWithName("i1").getFase(), 0.02);
    }

    @Test
    public void l3SavesALiveSampleAsASnapshotItem() throws Exception {
        ListView samples = samples();
        samples.getAdapter().getView(0, null, samples).findViewById(R.id.list_item_button_save).performClick();
        AppHarness.nameItem("Panel 7");

        CloudItem item = null;
        for (CloudItem i : new CloudItemsHelper().getCloudItems(app.activity)) {
            if ("Panel 7".equals(i.getFilename())) item = i;
        }
        assertNotNull(item);
        assertEquals(CloudItem.Category.snapshot, item.getCategory());
        assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
        assertEquals("5", item.getInstrumentId());
        String zip = item.getAppFilename();
        String[] tsi = new String(ZipUtils.extractByteArray(app.activity, zip, "tsi", true), StandardCharsets.UTF_8).split("\r");
        assertEquals(List.of(Pqa820.NAME, Pqa820.SERIAL, Pqa820.FIRMWARE), List.of(tsi[0], tsi[1], tsi[2]));
        // the sample: one SNAPSHOTHEADER+DATABLOCK record of the length the .tsi gives
        assertEquals(Integer.parseInt(tsi[3]), ZipUtils.extractByteArray(app.activity, zip, "tsn", true).length);
    }

    @Test
    public void ps1ReadsEditsAndProgramsTheRecorderSettings() {
        View data = connect();
        View form = settings(data);
        // each value has its caption
        assertTrue(texts(form, new ArrayList<>()).containsAll(List.of(string(R.string.prog_settings_system), string(R.string.prog_settings_tv_ratio),
                string(R.string.stato_intperiod), string(R.string.prog_settings_min_percent), string(R.string.prog_settings_max_percent))));
        String period = selected(form, R.id.prog_settings_periodiintegrazione);
        String newPeriod = selectOtherThan(form, R.id.prog_settings_periodiintegrazione, period);
        save();
        AppHarness.waitFor(() -> string(R.string.programmazione_ok).equals(ShadowToast.getTextOfLatestToast()));

        // read back from the instrument
        selectText(form, R.id.prog_settings_periodiintegrazione, period);
        settings(data);
        AppHarness.waitFor(() -> newPeriod.equals(selected(form, R.id.prog_settings_periodiintegrazione)));
        assertNotEquals(period, newPeriod);
    }

    @Test
    public void ps1SavesAfterAPauseWithNoNeutralClampList() throws Exception {
        View data = connect();
        // a protocol without neutral clamps (no clamp2): the header's neutral clamp is shown as read
        java.nio.file.Path protocol = new java.io.File(app.activity.getFilesDir(), "instr-protocol-5.json").toPath();
        String text = new String(java.nio.file.Files.readAllBytes(protocol), StandardCharsets.UTF_8);
        String withoutClamp2 = text.replaceFirst("\\{\"name\": \"clamp2\".*?\\]\\}\\]\\}, ", "");
        assertNotEquals(text, withoutClamp2);
        java.nio.file.Files.write(protocol, withoutClamp2.getBytes(StandardCharsets.UTF_8));
        View form = settings(data);
        // a screen over the app pauses it: the save action comes back with the screen
        app.controller.pause().resume();
        save();
        AppHarness.waitFor(() -> string(R.string.programmazione_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ps1RefusesAStartAfterTheStop() {
        View data = connect();
        View form = settings(data);
        String programmed = string(R.string.program_tipo_programmato);
        selectText(form, R.id.prog_settings_inizio_recording_tipo, programmed);
        selectText(form, R.id.prog_settings_fine_recording_tipo, programmed);
        ((TextView) form.findViewById(R.id.prog_settings_inizio_recording)).setText("02-03-30 12:00");
        ((TextView) form.findViewById(R.id.prog_settings_fine_recording)).setText("02-03-30 11:00");
        save();
        String refused = string(R.string.program_errore_datainiziomaggioredatafine);
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // nothing was sent: the instrument still starts by hand
        settings(data);
        String manual = string(R.string.program_tipo_manuale);
        AppHarness.waitFor(() -> manual.equals(selected(form, R.id.prog_settings_inizio_recording_tipo)));
    }
}
