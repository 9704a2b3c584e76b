package it.sellevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.instruments.connectors.WiFiConnector;
import stubs.cloud.CloudGateway;
import stubs.instrument.InstrumentServer;
import stubs.instrument.SignalModel;

/**
 * Starts the app as Android would (MainActivity through Robolectric's activity controller), with
 * the stand-in servers of stubs/servers on 127.0.0.1 and the app's settings pointed at them: the
 * cloud gateway on the port that R.string.BASE_URL names, the instrument on a free port set in
 * WiFiConnector's statics. Used by the job tests and by AppStart.
 */
public final class AppHarness {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final InstrumentServer instrument;
    public final CloudGateway cloud;
    public final File cloudData;

    private AppHarness(InstrumentServer instrument, Consumer<File> cloudSetup) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = context.getString(R.string.BASE_URL);
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        cloudData = Files.createTempDirectory("cloud").toFile();
        copyFolder(new File("stubs/servers/cloud-data").toPath(), cloudData.toPath());
        if (cloudSetup != null) cloudSetup.accept(cloudData);
        cloud = new CloudGateway(port, cloudData, new File("src/main/assets/installation_files"),
                context.getString(R.string.JSONGATEWAY_URL), context.getString(R.string.INSTRUMENT_IMAGES_URL));
        cloud.start();
        this.instrument = instrument;
        if (instrument != null) {
            instrument.start();
            WiFiConnector.WIFI_ADDRESS = "127.0.0.1";
            WiFiConnector.WIFI_PORT = instrument.getPort();
        }
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // the app's handler ends the process without a word on the test's output: print first
            final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                e.printStackTrace();
                appHandler.uncaughtException(thread, e);
            });
        } catch (RuntimeException | Error e) {
            cloud.stop();
            if (instrument != null) instrument.stop();
            throw e;
        }
        activity = controller.get();
        idle();
    }

    /** The app started with the cloud stand-in and the stand-in PQA820. */
    public static AppHarness start() throws Exception {
        return start(InstrumentServer.pqa820(0, new File(InstrumentServer.PROTOCOL_FILE).toPath()));
    }

    /** The app started with the cloud stand-in and the given stand-in instrument (or none). */
    public static AppHarness start(InstrumentServer instrument) throws Exception {
        return new AppHarness(instrument, null);
    }

    /** As start(instrument), the cloud stand-in's data folder first changed by cloudSetup. */
    public static AppHarness start(InstrumentServer instrument, Consumer<File> cloudSetup) throws Exception {
        return new AppHarness(instrument, cloudSetup);
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run on for about the given time, drawing the window as a
     * display would at each step, so that animations (a drawer sliding in) run to their end.
     */
    public void settle(long millis) {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 50) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results there),
     * its clock keeping pace with the time waited, so that delayed posts (Handler.postDelayed) run.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Waits for the catalogue sync that the instruments list starts at every start: it fetches the
     * instruments' protocol files anew, and an item opened meanwhile finds none.
     */
    public void waitForCatalogue() {
        String done = activity.getString(R.string.message_cloud_instruments_done);
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(done));
    }

    /**
     * Searches over WiFi from the instruments list, taps the first instrument found and waits for
     * its feature menu to show the given feature. The drawer's 300 ms slide ends at once, so that
     * the instruments list is hidden (and stops taking connector broadcasts) before the instrument
     * confirms the selection.
     */
    public View connectOverWifi(int featureId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        View instruments = fragment(InstrumentsFragment.class).getView();
        instruments.findViewById(R.id.instruments_connected_progress_container).performClick();
        ListView found = instruments.findViewById(R.id.instruments_connected_listView);
        waitFor(() -> found.getAdapter().getCount() > 0);
        found.getAdapter().getView(0, null, found).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View data = fragment(InstrumentDataFragment.class).getView();
        waitFor(() -> activity.getInstrumentConnector().getInstrument() != null
                && data.findViewById(featureId).getVisibility() == View.VISIBLE);
        return data;
    }

    /** The view of a media form the app opened (a DialogFragment by its tag). */
    public View modal(String tag) {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Records with a media form's start/stop buttons; Robolectric's recorder writes nothing, so the "recording" is put where the app records to. */
    public void record(View modal, String file, byte[] content) throws IOException {
        modal.findViewById(R.id.verify_photo_btn_camera).performClick();
        modal.findViewById(R.id.verify_photo_btn_camera_start).performClick();
        Files.write(new File(activity.getCacheDir(), file).toPath(), content);
        modal.findViewById(R.id.verify_photo_btn_camera_stop).performClick();
        modal.findViewById(R.id.verify_photo_btn_ok).performClick();
        idle();
    }

    /**
     * The light lines across a chart's dark plot area (an inrush threshold): rows light at 5/8 and
     * 7/8 of its width (a line between two rows lights each by half) and dark 3 px above and below,
     * a run of such rows counted once. The test class draws with NATIVE graphics.
     */
    public static int lightLines(View plot) {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        plot.draw(new android.graphics.Canvas(picture));
        int a = plot.getWidth() * 5 / 8, b = plot.getWidth() * 7 / 8;
        int lines = 0;
        boolean previous = false;
        for (int y = 3; y < plot.getHeight() - 3; y++) {
            boolean line = light(picture.getPixel(a, y)) && light(picture.getPixel(b, y))
                    && !light(picture.getPixel(a, y - 3)) && !light(picture.getPixel(a, y + 3));
            if (line && !previous) lines++;
            previous = line;
        }
        return lines;
    }

    private static boolean light(int pixel) {
        return Math.min(android.graphics.Color.red(pixel), Math.min(android.graphics.Color.green(pixel), android.graphics.Color.blue(pixel))) > 0x70;
    }

    /** The value annotation of a measure under the chart's marker. */
    public static View annotation(ChartFragment chart, String measure) {
        for (int column : new int[] {R.id.chart_annotation_container_column1, R.id.chart_annotation_container_column2}) {
            ViewGroup container = chart.getView().findViewById(column);
            for (int i = 0; i < container.getChildCount(); i++) {
                View a = container.getChildAt(i);
                if (measure.equals(((TextView) a.findViewById(R.id.chart_annotation_title)).getText().toString())) return a;
            }
        }
        throw new AssertionError("no annotation for " + measure);
    }

    /**
     * R6: a voltage's or current's annotation opens, over the chart, the harmonics at the cursor,
     * titled with its instant: the averages of the stand-in's signal over that period, whose
     * fundamental and 3rd and 5th harmonics SignalModel gives. Then back to the chart.
     */
    public void harmonicsAtTheCursor(ChartFragment chart, String measure) {
        annotation(chart, measure).performClick();
        idle();
        // the overlay, added over the main content's own instance
        HarmonicsChartFragments harmonics = lastFragment(HarmonicsChartFragments.class);
        waitFor(() -> harmonics.isVisible() && harmonics.dataSerie != null && !harmonics.dataSerie.isEmpty());
        assertTrue(fragment(SubDataFragment.class).isVisible());
        String instant = ((TextView) activity.findViewById(R.id.main_title)).getText().toString();
        assertEquals(((TextView) chart.getView().findViewById(R.id.chart_time_annotation)).getText().toString(), instant);

        // the instrument's clock reads as UTC: the period under the cursor, from the recording's start
        RecordingHeader header = activity.getModuleConfig().getHeader();
        long start = LocalDateTime.of(2000 + header.tknValue("startofrecording.year"), header.tknValue("startofrecording.month"),
                header.tknValue("startofrecording.day"), header.tknValue("startofrecording.hour"),
                header.tknValue("startofrecording.minute")).toEpochSecond(ZoneOffset.UTC);
        int period = header.getIntegrationPeriod();
        long from = start + (LocalDateTime.parse(instant, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))
                .toEpochSecond(ZoneOffset.UTC) - start) / period * period;
        boolean current = measure.startsWith("I");
        double fundamental = 0;
        for (int s = 0; s < period; s++) fundamental += (current ? SignalModel.irms(0, from + s) : SignalModel.vrms(0, from + s)) / period;
        List<Object> orders = harmonics.dataSerie.get(0).getValues();
        assertEquals(49, orders.size());
        assertEquals(fundamental, (Double) orders.get(0), fundamental * 0.005);
        assertEquals(fundamental * (current ? SignalModel.I_H3 : SignalModel.V_H3), (Double) orders.get(2), fundamental * 0.0005);
        assertEquals(fundamental * (current ? SignalModel.I_H5 : SignalModel.V_H5), (Double) orders.get(4), fundamental * 0.0005);
        assertEquals(0, (Double) orders.get(1), 1e-9);

        activity.findViewById(R.id.main_back_button).performClick();
        idle();
        assertFalse(harmonics.isAdded());
    }

    /** The activity's added fragment of that class. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.getClass() == type) return (T) f;
        }
        throw new AssertionError(type.getSimpleName() + " not added");
    }

    /** The activity's fragment of that class added last: an overlay over the main content's own instance. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T lastFragment(Class<T> type) {
        T found = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.getClass() == type) found = (T) f;
        }
        if (found != null) return found;
        throw new AssertionError(type.getSimpleName() + " not added");
    }

    /** The first row of the list that shows the text, or null. */
    public static View rowWith(ListView list, String text) {
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null && texts(row, new java.util.ArrayList<>()).contains(text)) return row;
        }
        return null;
    }

    /** From an instrument's feature menu: the items downloaded from it, once those named are listed. */
    public ListView onDevice(View features, String... names) {
        features.findViewById(R.id.instrument_data_transferred_on_device).performClick();
        idle();
        ListView items = fragment(CloudItemsLeftDrawerFragment.class).getView().findViewById(R.id.cloud_listView);
        for (String name : names) waitFor(() -> rowWith(items, name) != null);
        return items;
    }

    /** The texts of the view's text views, in order, added to texts. */
    public static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** Answers the app's file-name prompt: the latest dialog, once it shows its field. */
    public static void nameItem(String name) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(prompt.getWindow().getDecorView()).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first edit text in the view. */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Lets the app's AsyncTasks end, and their results run on the main looper, for at most that long. */
    public static void idleTasks(long millis) {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + millis; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                && System.currentTimeMillis() < end; ) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        idle();
    }

    /** Ends the activity and stops the stand-ins. */
    public void stop() throws IOException {
        // Lets the instrument go first, as the app does on going home: a connection left open
        // would fail once the stand-in stops, and the app's handlers would then meet a destroyed
        // activity on a background thread (its uncaught-exception handler ends the test JVM).
        if (activity.getInstrumentConnector() != null) activity.getInstrumentConnector().setInstrument(null, true);
        idle();
        // Lets the app's background tasks (a chart's series, an analysis) end first too, for a
        // few seconds at most: one that meets the destroyed activity would end the test JVM.
        idleTasks(3000);
        controller.pause().stop().destroy();
        cloud.stop();
        if (instrument != null) instrument.stop();
    }

    private static void copyFolder(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
