/*
 * Hosts the single screen of the app and hands the left drawer, right drawer, main chart area,
 * toolbar and cloud handling each to its own manager object, exposing thin show, hide and enable
 * methods that fragments and managers call back into. Local broadcasts registered in onCreate
 * drive chart loading: a cloud item or module data is turned into a ModuleConfigurator on a
 * background task, stored as the shared current configuration, rebroadcast, and then drawn with
 * the last measure selection. Each receiver is paired with an unregister runnable queued for
 * onDestroy, and pause and resume listeners registered by other components run with those
 * lifecycle events. The activity also downloads PDF reports once storage permissions are granted,
 * checks per-serial unlock codes against a table file chosen by device language, and lists device
 * images, videos and audio off the UI thread.
 */
package it.sellevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.ThumbableItem;
import com.pelsavik.android.Utils;

import it.sellevan.app.communication.ReportProxy;
import it.sellevan.app.core.AnomaliesUtils;
import it.sellevan.app.core.AnomalyHeaderAndDatablock;
import it.sellevan.app.core.BinaryFile;
import it.sellevan.app.core.CloudUtils;
import it.sellevan.app.core.EN50160Utils;
import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVPanelConfiguration;
import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MeasureGroup;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.ModuleData;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.events.ClearMainContentIntent;
import it.sellevan.app.events.InstrumentDisconnectedIntent;
import it.sellevan.app.events.LocalBroadcastReceiver;
import it.sellevan.app.events.MeasuresSelectedChangeIntent;
import it.sellevan.app.events.ModuleConfigReadyIntent;
import it.sellevan.app.events.ShowAnomaliesIntent;
import it.sellevan.app.events.ShowHarmonicsIntent;
import it.sellevan.app.events.ShowPhasorsIntent;
import it.sellevan.app.events.ShowProgrammingSettings;
import it.sellevan.app.events.ShowRMSIntent;
import it.sellevan.app.events.ShowWaveFormIntent;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.ui.ChartFragmentManager;
import it.sellevan.app.ui.CloudManager;
import it.sellevan.app.ui.DrawerLayoutManager;
import it.sellevan.app.ui.LeftDrawerManager;
import it.sellevan.app.ui.RightDrawerManager;
import it.sellevan.app.ui.ToolbarManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Receives the list built by startReadDeviceImages, startReadDeviceVideo or
     * startReadDeviceAudio; it is called from onPostExecute, so it runs on the UI thread.
     */
    public interface DeviceMediaCallback {
        public void run(ArrayList<ThumbableItem> imageItems);
    }

    /**
     * Selects which pair of ReportProxy URLs downloadReport uses; the constant's name also becomes
     * the prefix of the saved PDF file name.
     */
    private enum ReportType {
        IV,
        SMART_ENERGY,
        VERIFY,
        EN50160
    }

    /**
     * Key in the activity's own preferences whose value, default true, decides whether logInfo may
     * warn about the display; the dialog checkbox stores the inverse of its checked state.
     */
    public static final String KEY_PREF_SHOW_UNSUPPORTED_DEVICE_DISPLAY_ALERT = "pref_show_unsupported_device_display_alert";
    /**
     * Name of the shared preferences file that holds unlock codes, one entry per lowercased serial
     * number.
     */
    public static final String UNLOCK_CODE_PREFERENCES_KEY = "unlock_code";

    /**
     * Written on the background thread of startLoadDataSourceTask each time a cloud item is
     * loaded, so it holds the last cloud item opened.
     */
    private CloudItem currentCloudItem;
    /**
     * One unregister runnable per receiver added by registerLocalReceivers; onDestroy runs them
     * all in registration order.
     */
    private ArrayList<Runnable> onDestroyListeners = new ArrayList<>();

    private DrawerLayoutManager drawerLayoutManager;
    private ChartFragmentManager chartFragmentManager;
    private LeftDrawerManager leftDrawerManager;
    private RightDrawerManager rightDrawerManager;
    private CloudManager cloudManager;
    private ToolbarManager toolbarManager;

    /**
     * Last selection delivered by MeasuresSelectedChangeIntent and passed to the chart manager
     * whenever a chart is drawn; it stays null until the first such broadcast.
     */
    private ArrayList<Measure> selectedMeasures;

    /**
     * Filled in onPostCreate, so it is still null while onCreate runs.
     */
    public DisplayMetrics metrics;

    private View backButton;
    private InstrumentConnector instrumentConnector;

    /**
     * Cache for isDebuggable; null means the flag has not been read yet.
     */
    private Boolean _isDebuggable = null;

    /**
     * Runnables run by onPause and onResume; the register methods skip entries already present, so
     * each runnable runs at most once per event.
     */
    private ArrayList<Runnable> onPauseListeners = new ArrayList<>();
    private ArrayList<Runnable> onResumeListeners = new ArrayList<>();

    /**
     * Current configuration shared by the background loader, the chart and the IV screens; it is
     * read and replaced only through the synchronized accessors below.
     */
    private ModuleConfigurator moduleConfig;

    /**
     * downloadReport keeps the request code, the pending JSON and its report type in these three
     * fields, so onRequestPermissionsResult can retry the same download once the user answers.
     */
    private int writeExternalStorageRequestCodeForDownloadReport;
    private String reportDataString;
    private ReportType reportType;

    static {
        // Loads the native library when the class is first used; if it cannot be loaded, class
        // initialization fails and no activity instance can be created.
        System.loadLibrary("chilkat");
    }

    /**
     * Getter and setter both lock on the activity instance, so a read made from any thread pairs
     * with the latest completed write.
     */
    public synchronized ModuleConfigurator getModuleConfig() {
        return moduleConfig;
    }
    public synchronized void setModuleConfig(ModuleConfigurator moduleConfig) {
        this.moduleConfig = moduleConfig;
    }

    /**
     * Registers nine local receivers that route broadcasts from fragments to this activity's show
     * methods, each followed by a runnable that unregisters it in onDestroy. The receivers read
     * the manager fields only when a broadcast arrives, so those managers must have been created
     * in onCreate before then.
     */
    private void registerLocalReceivers() {
        final MainActivity activity = this;

        LocalBroadcastReceiver<MeasuresSelectedChangeIntent> measuresSelectedChangeReceiver = MeasuresSelectedChangeIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<MeasuresSelectedChangeIntent>() {
            @Override
            public void onReceiveIntent(Context context, MeasuresSelectedChangeIntent intent) {
                // The selection is stored before the chart is updated, so later showChartFragment
                // calls reuse the same list.
                activity.selectedMeasures = intent.getMeasures();
                activity.chartFragmentManager.setMeasureSelected(activity.getModuleConfig(), activity.selectedMeasures);
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                MeasuresSelectedChangeIntent.unregisterLocalReceiver(activity, measuresSelectedChangeReceiver);
            }
        });

        LocalBroadcastReceiver<ClearMainContentIntent> clearMainContentReceiver = ClearMainContentIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<ClearMainContentIntent>() {
            @Override
            public void onReceiveIntent(Context context, ClearMainContentIntent intent) {
                activity.onClearMainContent();
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ClearMainContentIntent.unregisterLocalReceiver(activity, clearMainContentReceiver);
            }
        });

        LocalBroadcastReceiver<ShowWaveFormIntent> showWaveFormReceiver = ShowWaveFormIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<ShowWaveFormIntent>() {
            @Override
            public void onReceiveIntent(Context context, ShowWaveFormIntent intent) {
                // A cloud item takes precedence; module data in the intent is used only when no
                // cloud item is set. The harmonics, RMS and phasor receivers below follow the same
                // rule.
                if (intent.getCloudItem() != null) {
                    activity.showWaveFormChart(intent.getCloudItem());
                } else {
                    activity.showWaveFormChart(intent.getModuleData());
                }
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ShowWaveFormIntent.unregisterLocalReceiver(activity, showWaveFormReceiver);
            }
        });

        LocalBroadcastReceiver<ShowHarmonicsIntent> showHarmonicsReceiver = ShowHarmonicsIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<ShowHarmonicsIntent>() {
            @Override
            public void onReceiveIntent(Context context, ShowHarmonicsIntent intent) {
                if (intent.getCloudItem() != null) {
                    activity.showHarmonicsChart(intent.getCloudItem());
                } else {
                    activity.showHarmonicsChart(intent.getModuleData());
                }
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ShowHarmonicsIntent.unregisterLocalReceiver(activity, showHarmonicsReceiver);
            }
        });

        LocalBroadcastReceiver<ShowRMSIntent> showRMSReceiver = ShowRMSIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<ShowRMSIntent>() {
            @Override
            public void onReceiveIntent(Context context, ShowRMSIntent intent) {
                if (intent.getCloudItem() != null) {
                    activity.showRMS(intent.getCloudItem());
                } else {
                    activity.showRMS(intent.getModuleData());
                }
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ShowRMSIntent.unregisterLocalReceiver(activity, showRMSReceiver);
            }
        });

        LocalBroadcastReceiver<ShowPhasorsIntent> showPhasorsReceiver = ShowPhasorsIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<ShowPhasorsIntent>() {
            @Override
            public void onReceiveIntent(Context context, ShowPhasorsIntent intent) {
                if (intent.getCloudItem() != null) {
                    activity.showPhasors(intent.getCloudItem());
                } else {
                    activity.showPhasors(intent.getModuleData());
                }
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ShowPhasorsIntent.unregisterLocalReceiver(activity, showPhasorsReceiver);
            }
        });

        LocalBroadcastReceiver<ShowAnomaliesIntent> showAnomaliesReceiver = ShowAnomaliesIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<ShowAnomaliesIntent>() {
            @Override
            public void onReceiveIntent(Context context, ShowAnomaliesIntent intent) {
                // The configurator comes from the intent, not from the shared field, so anomalies
                // can be shown for data other than the chart currently loaded.
                activity.showAnomalies(intent.getModuleConfigurator());
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ShowAnomaliesIntent.unregisterLocalReceiver(activity, showAnomaliesReceiver);
            }
        });

        LocalBroadcastReceiver<ShowProgrammingSettings> showProgrammingSettingsReceiver = ShowProgrammingSettings.registerLocalReceiver(this, new LocalBroadcastReceiver<ShowProgrammingSettings>() {
            @Override
            public void onReceiveIntent(Context context, ShowProgrammingSettings intent) {
                // The read-only flag from the intent is passed through unchanged to the settings
                // view.
                activity.showProgrammingSettings(intent.getInstrument(), intent.getRecordingHeader(), intent.isReadOnly());
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                ShowProgrammingSettings.unregisterLocalReceiver(activity, showProgrammingSettingsReceiver);
            }
        });

        LocalBroadcastReceiver<InstrumentDisconnectedIntent> instrumentDisconnectedIntentReceiver = InstrumentDisconnectedIntent.registerLocalReceiver(this, new LocalBroadcastReceiver<InstrumentDisconnectedIntent>() {
            @Override
            public void onReceiveIntent(Context context, InstrumentDisconnectedIntent intent) {
                // Silent disconnects are ignored; otherwise the left drawer returns to its home
                // screen and the message resource carried by the intent is shown in an alert
                // without a title.
                if (!intent.isSilent()) {
                    activity.leftDrawerManager.backToHome();
                    activity.showAlert(null, intent.getDisconnectionMessageRes());
                }
            }
        });
        registerOnDestroy(new Runnable() {
            @Override
            public void run() {
                InstrumentDisconnectedIntent.unregisterLocalReceiver(activity, instrumentDisconnectedIntentReceiver);
            }
        });
    }

    /**
     * Only adds to the list; nothing removes entries, so every runnable added here runs once in
     * onDestroy.
     */
    private void registerOnDestroy(Runnable r) {
        onDestroyListeners.add(r);
    }

    private void onClearMainContent() {
        clearMainContent();
    }

    /**
     * Disables the right drawer and clears the chart area; reached directly or through
     * ClearMainContentIntent via onClearMainContent.
     */
    public void clearMainContent() {
        drawerLayoutManager.disableRightDrawer();
        chartFragmentManager.clear();
    }

    /**
     * Opens the left drawer and lists the anomalies that AnomaliesUtils extracts from the
     * configurator's header and module data, together with its measure groups and the recording
     * start date from the header.
     */
    private void showAnomalies(ModuleConfigurator moduleConfigurator) {
        showLeftDrawer();
        ArrayList<AnomalyHeaderAndDatablock> anomalies = AnomaliesUtils.getAnomaliesForHeader(moduleConfigurator.getHeader(), moduleConfigurator.getModuleData());
        leftDrawerManager.showAnomalies(anomalies, moduleConfigurator.getArrGrandezze(), moduleConfigurator.getHeader().getRecordingDateBegin());
    }

    /**
     * Every chart entry point has a cloud-item form and a module-data form. Both start the
     * background load; the cloud form then closes the left drawer through showMainLoader(true),
     * while the module-data form leaves it as it is. Waveform, harmonics and phasors enable the
     * right drawer once loading ends.
     */
    private void showPhasors(CloudItem cloudItem) {
        loadDataSource(cloudItem, ModuleConfigurator.Functionality.PHASOR, true);

        showMainLoader(true);
    }
    private void showPhasors(ModuleData moduleData) {
        loadDataSource(moduleData, ModuleConfigurator.Functionality.PHASOR, true);

        showMainLoader(false);
    }

    private void showHarmonicsChart(CloudItem cloudItem) {
        showMainLoader(true);
        loadDataSource(cloudItem, ModuleConfigurator.Functionality.HARMONICS, true);
    }
    private void showHarmonicsChart(ModuleData moduleData) {
        loadDataSource(moduleData, ModuleConfigurator.Functionality.HARMONICS, true);

        showMainLoader(false);
    }

    /**
     * RMS disables the right drawer now, and loadDataSource is given enableRightDrawer false, so
     * showChartFragment disables it again after loading.
     */
    private void showRMS(CloudItem cloudItem){
        drawerLayoutManager.disableRightDrawer();
        loadDataSource(cloudItem, ModuleConfigurator.Functionality.RMS, false);

        showMainLoader(true);
    }
    private void showRMS(ModuleData moduleData){
        drawerLayoutManager.disableRightDrawer();
        loadDataSource(moduleData, ModuleConfigurator.Functionality.RMS, false);

        showMainLoader(false);
    }

    /**
     * The settings view takes the main area with the right drawer disabled and the left drawer
     * hidden.
     */
    private void showProgrammingSettings(Instrument instrument, RecordingHeader header, boolean readOnly) {
        drawerLayoutManager.disableRightDrawer();
        chartFragmentManager.showProgrammingSettings(instrument, header, readOnly);
        drawerLayoutManager.hideLeftDrawer();
    }

    private void showWaveFormChart(CloudItem cloudItem) {
        loadDataSource(cloudItem, ModuleConfigurator.Functionality.WAVEFORM, true);

        showMainLoader(true);
    }
    private void showWaveFormChart(ModuleData moduleData) {
        loadDataSource(moduleData, ModuleConfigurator.Functionality.WAVEFORM, true);

        showMainLoader(false);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: receivers and asset files come first, the content view is set before
        // the managers are built on this activity, the drawer, cloud, left and right managers must
        // exist before restoreState hands them the saved bundle, and the chart manager is created
        // last.
        super.onCreate(savedInstanceState);

        // Replaces the default handler for uncaught exceptions on every thread: the stack trace is
        // logged, the thread waits one second, then the process exits with status 1, so no other
        // handler sees the crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(MainActivity.class.getSimpleName(), Log.getStackTraceString(ex));
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
                System.exit(1);
            }
        });
        registerLocalReceivers();

        final View decorView = getWindow().getDecorView();
        // Fullscreen is set once and set again every time the system UI visibility changes, so the
        // status bar hides again after the user reveals it.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                });

		/** copy installation files from assets */
	    installAssetsFiles();

        //controllo se ho la cartella esiste nella memoria
        File tempFolder = getCacheDir();
        // Creates the cache directory if it is missing; getPublicCacheDir returns this same
        // directory.
        if (!tempFolder.exists())
            tempFolder.mkdirs();

        // Opens a writable database once and closes it at once, so any setup the helper performs
        // on opening happens at start-up rather than on first use.
        HTDatabaseHelper db = new HTDatabaseHelper(this);
        db.getWritableDatabase();
        db.close();

        setContentView(R.layout.activity_main);
        // Logs screen details and may show the unsupported-display dialog.
        logInfo();

        instrumentConnector = new InstrumentConnector(this);
        drawerLayoutManager = new DrawerLayoutManager(this);
        cloudManager = new CloudManager(this);

        leftDrawerManager = new LeftDrawerManager(this, instrumentConnector);
        // The left drawer starts on the instruments list.
        leftDrawerManager.showInstrumentsFragment();

        rightDrawerManager = new RightDrawerManager(this);
        toolbarManager = new ToolbarManager(this);

        backButton = findViewById(R.id.main_back_button);

        // Only on recreation; restoreState uses the four managers built above.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // Created after restoreState; the receivers and most show methods use this field, so it
        // must be set before any broadcast is delivered.
        chartFragmentManager = new ChartFragmentManager(this, instrumentConnector);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Display metrics are read here, after onCreate has finished, which is why the metrics
        // field is unset before this point.
        metrics = getResources().getDisplayMetrics();
    }

    @Override
    protected void onPause() {
        // Pause listeners run before the superclass pause, and resume listeners after the
        // superclass resume, so on both events they see the activity while it is still or already
        // in the resumed state.
        for (Runnable r : onPauseListeners) {
            r.run();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (Runnable r : onResumeListeners) {
            r.run();
        }
    }

    /**
     * Reapplies fullscreen, then hands the bundle to each manager in the same order
     * onSaveInstanceState writes it.
     */
    private void restoreState(Bundle savedState) {
        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        drawerLayoutManager.restoreState(savedState);
        cloudManager.restoreState(savedState);
        leftDrawerManager.restoreState(savedState);
        rightDrawerManager.restoreState(savedState);
    }

    /**
     * Each manager writes its own state into the shared bundle; restoreState reads it back in the
     * same order.
     */
    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        drawerLayoutManager.saveInstanceState(outState);
        cloudManager.saveInstanceState(outState);
        leftDrawerManager.saveInstanceState(outState);
        rightDrawerManager.saveInstanceState(outState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the request code issued by the most recent downloadReport call is handled. Every
        // listed permission must be granted; downloadReport then checks the permissions again
        // itself and starts the download only if none is missing.
        if (requestCode == writeExternalStorageRequestCodeForDownloadReport) {
            boolean allPermissionsGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                int grantResult = grantResults[i];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                }
            }

            if (allPermissionsGranted) {
                downloadReport(reportDataString, reportType);
            } else {
                showToast(getString(R.string.all_permissions_must_be_granted));
            }
        }
    }

    /**
     * Writes to the activity's private preferences with commit, which stores the value before
     * returning.
     */
    private void setPreferenceBoolean(String key, boolean value) {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Logs the detected layout, orientation, density and size in dp, then, unless the user turned
     * it off, decides from the layout and density strings whether to warn that the display is
     * unsupported.
     */
    private void logInfo() {
        String orientation = Utils.getScreenOrientation(this);
        String layout = Utils.getScreenLayout(this);
        String density = getResources().getString(R.string.android_screen_density);
        String sw = String.format("Detected device %s with orientation %s and screen density %s, width %fdp, height %fdp", layout, orientation, density, Utils.getScreenWidth(this), Utils.getScreenHeight(this));
        Log.i(this.getClass().getSimpleName(), sw);

        // Both lists run from smallest to largest, so positions returned by indexOf can be
        // compared as sizes.
        ArrayList<String> screenSizes = new ArrayList<>();
        screenSizes.add("undefined");
        screenSizes.add("small");
        screenSizes.add("normal");
        screenSizes.add("large");
        screenSizes.add("xlarge");

        ArrayList<String> screenDensities = new ArrayList<>();
        screenDensities.add("none");
        screenDensities.add("ldpi");
        screenDensities.add("mdpi");
        screenDensities.add("hdpi");
        screenDensities.add("xhdpi");
        screenDensities.add("xxhdpi");
        screenDensities.add("xxxhdpi");

        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // The preference defaults to true, so the check runs on first launch.
        if (sharedPref.getBoolean(KEY_PREF_SHOW_UNSUPPORTED_DEVICE_DISPLAY_ALERT, true)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(R.string.unsupported_device_display_message);
            CheckBox checkbox = (CheckBox) View.inflate(this, R.layout.checkbox, null);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box stores false, which stops the alert on later launches;
                    // unchecking it stores true again.
                    setPreferenceBoolean(KEY_PREF_SHOW_UNSUPPORTED_DEVICE_DISPLAY_ALERT, !isChecked);
                }
            });
            checkbox.setText(R.string.unsupported_device_display_message_not_show);
            alertDialogBuilder.setView(checkbox);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // indexOf returns -1 for a string not in the lists, which counts as smaller than any
            // entry. Example: layout "small" (1) is below "normal" (2), so the alert shows; layout
            // "normal" with density "hdpi" (3) is below "xhdpi" (4), so it shows; layout "large"
            // (3) never shows it, whatever the density.
            int screenLayoutIndex = screenSizes.indexOf(layout);
            int screenDensityIndex = screenDensities.indexOf(density);
            if (screenLayoutIndex < screenSizes.indexOf("normal")) {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (screenLayoutIndex == screenSizes.indexOf("normal")) {
                if (screenDensityIndex < screenDensities.indexOf("xhdpi")) {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }
    }

    public void showLeftDrawer() {
        drawerLayoutManager.showLeftDrawer();
    }
    public void hideLeftDrawer() {
        drawerLayoutManager.hideLeftDrawer();
    }

    public void showRightDrawer() {
        drawerLayoutManager.showRightDrawer();
    }
    public void hideRightDrawer() {
        drawerLayoutManager.hideRightDrawer();
    }

    public boolean isRightDrawerVisible() {
        return drawerLayoutManager.isRightDrawerVisible();
    }
    public boolean isLeftDrawerOpen() {
        return drawerLayoutManager.isLeftDrawerOpen();
    }
    public boolean isRightDrawerOpen() {
        return drawerLayoutManager.isRightDrawerOpen();
    }

    /**
     * Copies each file in the asset folder installation_files into the app's private files
     * directory, skipping names already present there, so an existing copy is never replaced by a
     * newer asset. If listing fails the array stays empty and nothing is copied; a failing file is
     * logged and the loop moves on to the next one.
     */
    private void installAssetsFiles() {
        AssetManager am = getAssets();
        String list[] = {};
        try {
            list = am.list("installation_files");
        } catch (IOException e) {
            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
        }

        for (String filename : list) {
            try {
                String path = new File("installation_files", filename).getPath();
                InputStream is = null;
                is = am.open(path);
                // The asset stream is opened even when the copy already exists; in that case it is
                // closed without being read.
                File file = getFileStreamPath(filename);
                if (!file.exists()) {
                    FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                    try {
                        byte[] result = Utils.inputStreamToByteArray(is);
                        out.write(result);
                    } finally {
                        out.close();
                    }
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the configurator's measure groups and header into the right drawer, with the IV curve
     * help shown only when asked, and switches the drawer to the measure list.
     */
    public void showMeasures(ModuleConfigurator moduleConfigurator, boolean showIVCurveHelp) {
        ArrayList<MeasureGroup> measureGroups = moduleConfigurator.getArrGrandezze();
        rightDrawerManager.loadMeasures(measureGroups, showIVCurveHelp, moduleConfigurator.getHeader());
        rightDrawerManager.showMeasures();
    }

    /**
     * Shows the loading view in the main area; the caller decides whether the left drawer closes
     * at the same time.
     */
    public void showMainLoader(boolean hideLeftDrawer) {
        chartFragmentManager.showMainLoader();
        if(hideLeftDrawer) {
            hideLeftDrawer();
        }
    }

    /**
     * Draws the chart from the shared configuration and the last measure selection, so
     * setModuleConfig must have run first; the right drawer is then enabled or disabled as
     * requested.
     */
    public void showChartFragment(boolean hideLeftDrawer, boolean enableRightDrawer) {
        chartFragmentManager.showChart(getModuleConfig(), selectedMeasures);
        if(hideLeftDrawer) {
            hideLeftDrawer();
        }
        if (enableRightDrawer) {
            drawerLayoutManager.enableRightDrawer();
        } else {
            drawerLayoutManager.disableRightDrawer();
        }
    }

    /**
     * Pushes a harmonics chart for one measure onto the main area as a back-stack entry, locks the
     * left drawer, shows a back button and fills the right drawer with one row per harmonic. The
     * runnable handed over with the transaction undoes this: it hides the back button, re-enables
     * the left drawer, restores the logo and shows the measure list again.
     */
    public void showAnnotationHarmonicsChartFragments(final MetaProtocol metaProtocol, final Measure measure, final ArrayList<Double> harmonics, final String mainTitle) {
        /** show chart fragment */
        FragmentManager fragmentManager ;
        FragmentTransaction fragmentTransaction ;
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        /** build fragment and data source */
        HarmonicsChartFragments chartFragment = new HarmonicsChartFragments();
        ArrayList<Measure> measures = new ArrayList<>();
        measures.add(measure);
        ArrayList<ArrayList<Double>> dataSource = new ArrayList<>();
        dataSource.add(harmonics);
        // Index 0 of the harmonics list is taken as the fundamental; the rows built below label
        // that same entry as number 1.
        chartFragment.setFundamentalIndex(0);
        chartFragment.setData(metaProtocol, dataSource, measures);
        fragmentTransaction.add(R.id.main_content, chartFragment);

        final MainActivity activity = this;
        final String backStackEntryName =  Utils.addToBackStackFragment(fragmentManager, fragmentTransaction, new Runnable() {
            @Override
            public void run() {
                activity.disableBackButton();
                activity.enableLeftDrawer();
                activity.setMainTitle(null);
                activity.rightDrawerManager.showMeasures();
            }
        });
        fragmentTransaction.commit();

        hideLeftDrawer();
        disableLeftDrawer();

        /** set back button action */
        enableBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                activity.rightDrawerManager.showMeasures();
                // The measure list is shown first, then the entry is popped by the name the helper
                // returned; POP_BACK_STACK_INCLUSIVE removes that entry and any added above it.
                fragmentManager.popBackStack(backStackEntryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        setMainTitle(mainTitle);

        /** set SubData in right drawer */
        String harmonicLabel = getResources().getString(R.string.armoniche);
        ArrayList<LinkedHashMap<Integer, String>> subdata = new ArrayList<>();
        // Rows are numbered from 1, so index 0 becomes "label 1". Values get two decimals followed
        // by the unit, for example 3.456 with unit V gives "3.46V"; the decimal separator follows
        // the default locale.
        for (int i = 0; i < harmonics.size(); i++) {
            Double harmonicValue = harmonics.get(i);

            LinkedHashMap<Integer, String> data = new LinkedHashMap<>();
            data.put(R.id.list_section_header_title, harmonicLabel);
            data.put(R.id.list_item_harmonics_title, String.format("%s %d", harmonicLabel, i+1));
            data.put(R.id.list_item_harmonics_value, String.format("%.2f%s", harmonicValue, measure.getMeasureunit()));
            subdata.add(data);
        }

        // Every row repeats the same section header title, with the harmonics list item layout for
        // each row.
        rightDrawerManager.loadSubData(subdata, R.layout.list_item_harmonics);

        /** show SubData in right drawer */
        rightDrawerManager.showSubData();
    }

    /**
     * A null title shows the logo and hides the title view; any other value, including the empty
     * string used by showReportFragment, hides the logo and shows the title view with that text.
     */
    private void setMainTitle(String title) {
        View mainLogoView = findViewById(R.id.main_logo);
        TextView mainTitleView = (TextView) findViewById(R.id.main_title);

        if (title == null) {
            mainLogoView.setVisibility(View.VISIBLE);
            mainTitleView.setText("");
            mainTitleView.setVisibility(View.GONE);
        } else {
            mainLogoView.setVisibility(View.GONE);
            mainTitleView.setText(title);
            mainTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the button also replaces its single click listener; disableBackButton hides it and
     * drops the listener.
     */
    public void enableBackButton(View.OnClickListener clickListener) {
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(clickListener);
    }
    public void disableBackButton() {
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(null);
    }

    /**
     * Builds a ModuleConfigurator on a background thread from either a CloudItem or ModuleData,
     * then on the UI thread stores it as the shared configuration, broadcasts it, draws the chart
     * and loads the measure list.
     */
    private void startLoadDataSourceTask(final Object cloudItemOrModuleData, final ModuleConfigurator.Functionality functionality, final boolean hideLeftDrawer, final boolean enableRightDrawer) {
        final MainActivity activity = this;
        AsyncTask<Object, Void, ModuleConfigurator> task = new AsyncTask<Object, Void, ModuleConfigurator>() {

            @Override
            protected ModuleConfigurator doInBackground(Object... params) {
                // A CloudItem is opened through CloudUtils off the UI thread, ModuleData is used
                // as is, and any other argument reaches ModuleConfigurator with null data.
                Object arg = params[0];
                ModuleData mData = null;

                if (arg instanceof CloudItem) {
                    activity.currentCloudItem = (CloudItem) arg;
                    CloudUtils cloudutils = new CloudUtils(activity);
                    mData = cloudutils.openCloudItem((CloudItem) arg);
                } else if (arg instanceof ModuleData) {
                    mData = (ModuleData) arg;
                }
                ModuleConfigurator moduleConfig = new ModuleConfigurator(mData, functionality, activity);
                return moduleConfig;
            }

            @Override
            protected void onPostExecute(ModuleConfigurator moduleConfig) {
                // Runs on the UI thread. The result is stored before the broadcast, so receivers
                // and the two calls after it all read the same configuration through
                // getModuleConfig.
                activity.setModuleConfig(moduleConfig);
                ModuleConfigReadyIntent.sendLocalBroadcast(activity, activity.getModuleConfig());
                activity.showChartFragment(hideLeftDrawer, enableRightDrawer);
                activity.showMeasures(activity.getModuleConfig(), false);
            }
        };

        // THREAD_POOL_EXECUTOR runs loads in parallel instead of one after another on the serial
        // default executor, so two quick requests may finish in either order, and the last one to
        // finish sets the configuration.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cloudItemOrModuleData);
    }
    /**
     * Both overloads pass hideLeftDrawer false, so the chart step after loading never closes the
     * left drawer; only the showMainLoader call in the show methods does.
     */
    private void loadDataSource(ModuleData moduleData, ModuleConfigurator.Functionality functionality, boolean enableRightDrawer) {
        startLoadDataSourceTask(moduleData, functionality, false, enableRightDrawer);
    }
    private void loadDataSource(CloudItem cloudItem, ModuleConfigurator.Functionality functionality, boolean enableRightDrawer) {
        startLoadDataSourceTask(cloudItem, functionality, false, enableRightDrawer);
    }

    public int getMaxMeasureSelectable() {
        return 16;
    }

    /**
     * The resource-id overloads turn ids into strings and end in the three-argument form with
     * buttons shown.
     */
    public void showAlert(final int titleStringResId, final String message) {
        showAlert(getResources().getString(titleStringResId), message);
    }

    public void showAlert(final String title, final int wrappedMessageStringResId) {
        showAlert(title, getResources().getString(wrappedMessageStringResId));
    }

    public void showAlert(final int titleStringResId, int wrappedMessageStringResId) {
        showAlert(getResources().getString(titleStringResId), getResources().getString(wrappedMessageStringResId));
    }

    public void showAlert(final String title, final Object message) {
        showAlert(title, message, true);
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from background tasks.
     * Without buttons there is no OK button, and a touch outside the dialog closes it.
     */
    public void showAlert(final String title, final Object message, final boolean showButtons) {
        final MainActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                if (title != null) {
                    alertDialogBuilder.setTitle(title);
                }

                if (showButtons) {
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }

                // A message that is neither a String nor a View leaves the dialog with no content,
                // only the title if any.
                if (message instanceof String) {
                    alertDialogBuilder.setMessage((String) message);
                } else if (message instanceof View) {
                    alertDialogBuilder.setView((View) message);
                }

                AlertDialog alertDialog = alertDialogBuilder.create();

                if (!showButtons) {
                    alertDialog.setCanceledOnTouchOutside(true);
                }
                alertDialog.show();
            }
        });
    }

    /**
     * Posted to the UI thread and built with the application context, so it can be called from
     * background threads.
     */
    public void showToast(final String message) {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the platform OK and Cancel labels for the two buttons.
     */
    public void showConfirmDialog(final int titleStringResource, final int messageStringResource, final Runnable okCallback, final Runnable cancelCallback) {
        showConfirmDialog(titleStringResource, messageStringResource, okCallback, cancelCallback, android.R.string.ok, android.R.string.cancel);
    }

    public void showConfirmDialog(
            final int titleStringResource,
            final int messageStringResource,
            final Runnable okCallback,
            final Runnable cancelCallback,
            final int okRes,
            final int cancelRes)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(titleStringResource);
        alertBuilder.setMessage(messageStringResource);
        alertBuilder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both callbacks are run without a null check, so callers must pass non-null
                // runnables; each runs before the dialog is dismissed.
                okCallback.run();
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton(cancelRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelCallback.run();
                dialog.dismiss();
            }
        });
        // The builder is configured on the caller's thread, but the dialog is created and shown on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertBuilder.show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runs the unregister runnables queued by registerLocalReceivers, then drops the connector
        // reference before the superclass teardown.
        for (Runnable r : onDestroyListeners) {
            r.run();
        }

        instrumentConnector=null;

        super.onDestroy();
    }

    /**
     * Without a text resource the button text is set to an empty string, so a label left by an
     * earlier call is cleared.
     */
    public void setRightToolbarButtonClick(View.OnClickListener onClickListener) {
        toolbarManager.setRightButtonText("");
        toolbarManager.setRightButtonClick(onClickListener);
    }
    public void setRightToolbarButtonClick(View.OnClickListener onClickListener, int buttonTextResourceId) {
        toolbarManager.setRightButtonText(buttonTextResourceId);
        toolbarManager.setRightButtonClick(onClickListener);
    }

    public void showRightProgress() {
        toolbarManager.showRightProgress();
    }

    public void hideRightProgress() {
        toolbarManager.hideRightProgress();
    }

    public InstrumentConnector getInstrumentConnector() {
        return instrumentConnector;
    }

    public void showInstrumentDataFragment(Instrument instrument) {
        leftDrawerManager.showInstrumentDataFragment(instrument);
    }

    public void showCloudItemsFragment(Instrument instrument) {
        leftDrawerManager.showCloudItemsFragment(instrument);
    }

    public void showCloudItemFunctionalityFragment(CloudItem cloudItem) {
        leftDrawerManager.showCloudItemFunctionalityFragment(cloudItem);
    }

    public void showInrushEventsFragment(CloudItem cloudItem) {
        leftDrawerManager.showInrushEventsFragment(cloudItem);
    }

    public void showVerifyMeasureFragment(CloudItem cloudItem) {
        leftDrawerManager.showVerifyMeasureFragment(cloudItem);
        // The main area is emptied while the left drawer shows the verify list for this cloud
        // item.
        chartFragmentManager.showEmptyContent();
    }
    public void showVerifyMeasureFragment(ArrayList<VerifyTestCollection> verifyTestCollection, int[] markerFilter) {
        leftDrawerManager.showVerifyMeasureFragment(verifyTestCollection, markerFilter);
    }

    public void showMultimeterFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showMultimeterFragment(instrumentConnector);
    }

    public void showRecordingsFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showRecordingsFragment(instrumentConnector);
    }

    public void showStatusFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showStatusFragment(instrumentConnector);
    }

    public void showVerifyDetailFragment(VerifyTestCollection vtc) {
        // The left drawer is hidden before the detail fragment fills the main area.
        drawerLayoutManager.hideLeftDrawer();
        chartFragmentManager.showVerifyDetailFragment(vtc);
    }

    public void showSmartCheckFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showSmartCheckFragment(instrumentConnector);
    }

    public File getPublicCacheDir() {
        return this.getCacheDir();
    }

    /**
     * FLAG_DEBUGGABLE is read once from the application info and cached in the Boolean field for
     * later calls.
     */
    public boolean isDebuggable() {
        if (_isDebuggable == null) {
            _isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        return _isDebuggable;
    }

    /**
     * Lists device images on a background thread and hands the list to the callback on the UI
     * thread.
     */
    public void startReadDeviceImages(final DeviceMediaCallback callback) {
        final MainActivity activity = this;
        AsyncTask<Void, Void, ArrayList<ThumbableItem>> task = new AsyncTask<Void, Void, ArrayList<ThumbableItem>>() {

            @Override
            protected ArrayList<ThumbableItem> doInBackground(Void... params) {
                ArrayList<ThumbableItem> retVal = new ArrayList<>();
                // Queries every image row on external storage with no projection, selection or
                // sort order, so all columns come back in provider order.
                Cursor imagecursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null);

                while (imagecursor.moveToNext()) {
                    int id = imagecursor
                            .getInt(imagecursor
                                    .getColumnIndex(MediaStore.Images.Media._ID));

                    String filePath = imagecursor
                            .getString(imagecursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));

                    // One micro thumbnail is fetched per row, on the background thread, before the
                    // item is added.
                    Bitmap img = MediaStore.Images.Thumbnails.getThumbnail(
                            activity.getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);

                    retVal.add(new ThumbableItem(id, filePath, img));
                }

                imagecursor.close();

                return retVal;
            }

            @Override
            protected void onPostExecute(ArrayList<ThumbableItem> imageItems) {
                super.onPostExecute(imageItems);
                // Called once with the full list, which is empty when the query finds no rows.
                callback.run(imageItems);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as the image list, for video rows with video thumbnails; the column indices are
     * looked up with the image column constants.
     */
    public void startReadDeviceVideo(final DeviceMediaCallback callback) {
        final MainActivity activity = this;
        AsyncTask<Void, Void, ArrayList<ThumbableItem>> task = new AsyncTask<Void, Void, ArrayList<ThumbableItem>>() {

            @Override
            protected ArrayList<ThumbableItem> doInBackground(Void... params) {
                ArrayList<ThumbableItem> retVal = new ArrayList<>();

                Cursor videocursor = activity.getContentResolver()
                        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                null, null, null, null);
                while (videocursor.moveToNext()) {
                    int id = videocursor
                            .getInt(videocursor
                                    .getColumnIndex(MediaStore.Images.Media._ID));
                    String filePath = videocursor
                            .getString(videocursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                    Bitmap img = MediaStore.Video.Thumbnails.getThumbnail(
                            activity.getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    retVal.add(new ThumbableItem(id, filePath, img));
                }

                videocursor.close();
                return retVal;
            }

            @Override
            protected void onPostExecute(ArrayList<ThumbableItem> videoItems) {
                super.onPostExecute(videoItems);
                callback.run(videoItems);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as the image list, for audio rows, except that no thumbnail is fetched from the
     * provider.
     */
    public void startReadDeviceAudio(final DeviceMediaCallback callback) {
        final MainActivity activity = this;
        AsyncTask<Void, Void, ArrayList<ThumbableItem>> task = new AsyncTask<Void, Void, ArrayList<ThumbableItem>>() {

            @Override
            protected ArrayList<ThumbableItem> doInBackground(Void... params) {
                ArrayList<ThumbableItem> retVal = new ArrayList<>();

                ContentResolver cr = activity.getContentResolver();

                Cursor cursor = cr.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

                while (cursor.moveToNext()) {
                    //Variable para obtener el id
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    //Variable para obtener el data
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    //Asignamos al bitmap el icono por defecto
                    Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play_over_video);
                    // Every audio item carries the same drawable as its image, decoded again for
                    // each row.
                    retVal.add(new ThumbableItem(id, filePath, img));
                }

                cursor.close();
                return retVal;
            }

            @Override
            protected void onPostExecute(ArrayList<ThumbableItem> videoItems) {
                super.onPostExecute(videoItems);
                callback.run(videoItems);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports only whether the device declares the camera feature; getCameraInstance is what
     * actually opens it.
     */
    public boolean checkCameraHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns null when Camera.open throws; the error is logged, so callers must check the result
     * before use.
     */
    public Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        return c;
    }

    /**
     * Duplicates are detected with contains, that is by equals, so the same runnable instance is
     * added once; unregistering removes one matching entry.
     */
    public void registerOnPauseListener(Runnable r) {
        if (!onPauseListeners.contains(r)) {
            onPauseListeners.add(r);
        }
    }
    public void unregisterOnPauseListener(Runnable r) {
        onPauseListeners.remove(r);
    }

    public void registerOnResumeListener(Runnable r) {
        if (!onResumeListeners.contains(r)) {
            onResumeListeners.add(r);
        }
    }
    public void unregisterOnResumeListener(Runnable r) {
        onResumeListeners.remove(r);
    }

    public void forgotMeasureSelected(){
        rightDrawerManager.forgotMeasureSelected();
    }

    public void clearMeasureList() {
        rightDrawerManager.clearMeasureList();
    }

    /**
     * The main area is emptied while the left drawer shows the IV tree for these cloud items.
     */
    public void showIVTreeMenuFragment(ArrayList<CloudItem> cloudItems) {
        leftDrawerManager.showIVTreeMenuFragment(cloudItems);
        chartFragmentManager.showEmptyContent();
    }

    /**
     * Stores the given configurator as the shared configuration and broadcasts it before the right
     * drawer, measure list with IV help and loader are shown; the chart itself is drawn last with
     * the stored configuration and the last selection.
     */
    public void showIVChartFragment(HashMap<IVGenericCollection, CloudItem> cloudItemMap, Collection<IVGenericCollection> selectedIVTreeMeasures, ModuleConfigurator moduleConfigurator) {
        setModuleConfig(moduleConfigurator);

        ModuleConfigReadyIntent.sendLocalBroadcast(this, getModuleConfig());

        drawerLayoutManager.enableRightDrawer();
        showMeasures(getModuleConfig(), true);
        showMainLoader(false);

        chartFragmentManager.showIVChartFragment(cloudItemMap, selectedIVTreeMeasures, getModuleConfig(), selectedMeasures);
    }

    public void showIVMeasureInfoMenuFragment(IVTreeMenuFragment callerFragment, CloudItem cloudItem, ViewGroup measureItem, IVGenericCollection collection) {
        leftDrawerManager.showIVMeasureInfoMenuFragment(callerFragment, cloudItem, measureItem, collection);
    }

    public void showIVParametersListMenuFragment(IVTreeMenuFragment callerFragment, ViewGroup measureItem, IVGenericCollection collection) {
        leftDrawerManager.showIVParametersListMenuFragment(callerFragment, measureItem, collection);
    }

    public void showIVCurveMenuFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showIVCurveMenuFragment(instrumentConnector);
    }

    /**
     * The collection must be an IVCollection, since it is cast without a check. Its pre-computed
     * data and maximum power point are recalculated first, and only then is the updated collection
     * passed to the info fragment and the tree fragment.
     */
    public void setNewTempPanelConfiguration(ViewGroup measureItem, IVGenericCollection collection, IVTreeMenuFragment callerFragment) {
        ((IVCollection) collection).generatePreCalcData();
        ((IVCollection) collection).setNewPmaxPointWithEfficiencyLoss();

        leftDrawerManager.setNewTempPanelConfigToIVMeasureInfoMenuFragment(collection);
        leftDrawerManager.setNewTempPanelConfigToIVTreeMenuFragment(measureItem, collection, callerFragment);
    }

    public void showIVChooseCloudItemsForComparisonMenuFragment(ArrayList<CloudItem> cloudItems) {
        leftDrawerManager.showIVChooseCloudItemsForComparisonMenuFragment(cloudItems);
    }

    public void showIVComparisonMenuFragment(ArrayList<CloudItem> cloudItems) {
        leftDrawerManager.showIVComparisonMenuFragment(cloudItems);
    }

    public View getLeftDrawerActionButton() {
        return findViewById(R.id.left_drawer_actionbar_generic_action_button);
    }

    public void showIVCKFeatureMenuFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showIVCKFeatureMenuFragment(instrumentConnector);
    }
    public void showIVCKTreeMenuFragment(ArrayList<CloudItem> cloudItems) {
        leftDrawerManager.showIVCKTreeMenuFragment(cloudItems);
    }
    public void showIVCKDetailMenuFragment(CloudItem relatedCloudItem, ViewGroup measureItem, IVGenericCollection collection) {
        leftDrawerManager.showIVCKDetailMenuFragment(relatedCloudItem, measureItem, collection);
    }
    public void showIVCKParametersListMenuFragment(ViewGroup measureItem, IVGenericCollection collection) {
        leftDrawerManager.showIVCKParametersListMenuFragment(measureItem, collection);
    }

    public void showIVDBFeatureMenuFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showIVDBFeatureMenuFragment(instrumentConnector);
    }

    /**
     * The right drawer is disabled and the loader shown, keeping the left drawer open, before the
     * entry view replaces it.
     */
    public void showIVDBEntryDetail(IVPanelConfiguration panelConfig) {
        drawerLayoutManager.disableRightDrawer();
        showMainLoader(false);
        chartFragmentManager.showIVDBEntryFragment(panelConfig);
    }

    public void showIVCKValuesFragment(HashMap<IVGenericCollection, CloudItem> cloudItemMap, Collection<IVGenericCollection> selectedIVTreeMeasures, ModuleConfigurator moduleConfigurator) {
        drawerLayoutManager.disableRightDrawer();
        showMainLoader(false);
        chartFragmentManager.showIVCKValuesFragment(cloudItemMap, selectedIVTreeMeasures, getModuleConfig(), selectedMeasures);
    }

    public void saveNewConfiguration(ViewGroup relatedMeasureItem, IVGenericCollection collection, CloudItem cloudItem, boolean overwrite) {
        leftDrawerManager.saveNewConfiguration(relatedMeasureItem, collection, cloudItem, overwrite);
    }

    /**
     * Unlike showAlert, this builds and shows the dialog on the calling thread, so it must be
     * called on the UI thread. It has no buttons; a touch outside closes it.
     */
    public void showPopupMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        if(title!=null)
            alertDialogBuilder.setTitle(title);

        if(message!=null)
            alertDialogBuilder.setMessage(message);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
    public void showInMemorySafetyTestsFragment(InstrumentConnector instrumentConnector) {
        leftDrawerManager.showInMemorySafetyTestsFragment(instrumentConnector);
    }

    /**
     * Keys are the lowercased serial, so "AB12" and "ab12" read the same entry; an unknown serial
     * gives the empty string.
     */
    public String readUnlockCodeFromPreferences(String serialNumber) {
        SharedPreferences prefs = getSharedPreferences(UNLOCK_CODE_PREFERENCES_KEY, MODE_PRIVATE);
        String unlockCode = prefs.getString(serialNumber.toLowerCase(), "");
        return unlockCode;
    }

    /**
     * Shows a dialog with a single text field and only an OK button; the dialog cannot be closed
     * by a touch outside. On OK the code is checked, stored when valid, and the callback, if any,
     * receives the result.
     */
    public void  showInsertUnlockCodeDialog(final String serialNumber, final Callback<Boolean> callback){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(String.format("S/N: %1$s", serialNumber));
        builder.setMessage(getString(R.string.insert_unlock_code));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(Utils.convertDpToPixel(30, this), Utils.convertDpToPixel(20, this), Utils.convertDpToPixel(30, this), Utils.convertDpToPixel(10, this));
        final EditText input = new EditText(this);
        input.setTextColor(getResources().getColor(R.color.primary_text));
        linearLayout.addView(input, inputParams);

        builder.setView(linearLayout);

        final MainActivity activity = this;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                String unlockCode = input.getText().toString();
                // Only a valid code is saved; an invalid one leaves any stored code for this
                // serial untouched.
                if (activity.isValidUnlockCode(unlockCode, serialNumber)) {
                    activity.saveUnlockCodeInPreferences(unlockCode, serialNumber);

                    if (callback != null) {
                        callback.call(true);
                    }
                } else if (callback != null) {
                    callback.call(false);
                }
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * The expected code is generated again from the serial on every call; nothing is read from
     * preferences.
     */
    public boolean isValidUnlockCode(String unlockCode, String serialNumber) {
        // Whitespace is removed from the entered code, and the comparison ignores case. "1234
        // 5678" therefore matches "12345678". An empty expected code (no table) matches nothing.
        String expected = generateUnlockCode(serialNumber);
        return !expected.isEmpty() && expected.equalsIgnoreCase(unlockCode.replaceAll("\\s", ""));
    }

    /**
     * Turns the last eight characters of the serial into four indexes, then for each index takes
     * two bytes from a table file chosen by device language and appends the number
     * BinaryFile.word_le gives for them, padded to three digits. The result is empty when the
     * serial is too short, when neither language matches, or when the file cannot be read.
     */
    private String generateUnlockCode(String serialNumber) {
        String r = "";
        serialNumber = serialNumber.replaceAll("\\s", "").toUpperCase();

        // Whitespace is removed and letters are uppercased first. Serials shorter than 8
        // characters give an empty code; longer ones keep only the last 8, so "AB12CD34XY" becomes
        // "12CD34XY".
        if (serialNumber.length() >= 8) {
            if (serialNumber.length() > 8) {
                serialNumber = serialNumber.substring(serialNumber.length() - 8);
            }

            char[] strArr = serialNumber.toCharArray();
            int[] snArr = new int[4];
            for (int i = 0; i < 4; i++) {
                // Each pair gives first + second * 36. For "12CD34XY": "12" gives 1 + 2*36 = 73,
                // "CD" gives 12 + 13*36 = 480, "34" gives 3 + 4*36 = 147, "XY" gives 33 + 34*36 =
                // 1257. A pair can reach at most 35 + 35*36 = 1295.
                snArr[i] = convertChar(strArr[i * 2]) + convertChar(strArr[i * 2 + 1]) * 36;
            }
            // snArr[3] is reduced last, so the first three lines still add the full value. With
            // the example above: (1257+73)%1000 = 330, (1257+480+1)%1000 = 738, (1257+147+2)%1000
            // = 406, then 1257%1000 = 257.
            snArr[0] = (snArr[3] + snArr[0]) % 1000;
            snArr[1] = (snArr[3] + snArr[1] + 1) % 1000;
            snArr[2] = (snArr[3] + snArr[2] + 2) % 1000;
            snArr[3] = snArr[3] % 1000;

            InputStream is = null;
            try {
                // The table file is picked by device language; with neither language no stream is
                // opened, the block below is skipped and the code stays empty.
                if (Utils.deviceHasChineseLanguage()) {
                    is = openFileInput("khhCinese");
                } else if (Utils.deviceHasRussianLanguage()) {
                    is = openFileInput("khhRusso");
                }

                if (is != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    // Copies the whole stream into memory one byte per read.
                    byte[] buffer = new byte[1];
                    int count = is.read(buffer);
                    while (count != -1) {
                        dos.write(buffer, 0, count);
                        count = is.read(buffer);
                    }

                    byte[] khhBytes = baos.toByteArray();
                    baos.close();
                    dos.close();
                    is.close();

                    for (int i = 0; i < 4; i++) {
                        // Each index is below 1000, so the highest byte read is at 999*2 + 1 =
                        // 1999; the table must hold at least 2000 bytes.
                        byte[] num = new byte[]{khhBytes[snArr[i] * 2], khhBytes[snArr[i] * 2 + 1]};

                        int u = BinaryFile.word_le(num);
                        // %03d pads each number to three digits, so the code has at least 12
                        // characters; wider numbers are kept in full.
                        r += String.format("%03d", u);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return r;
    }

    /**
     * Digits map to 0 to 9 through their character codes, which are below 58, and uppercase
     * letters A to Z map to 10 to 35; the caller uppercases the serial first.
     */
    private int convertChar(char c) {
        return ((byte) c < 58 ? (byte) c - '0' : (byte) c - 'A' + 10);
    }

    /**
     * Stores the code with whitespace removed under the lowercased serial; apply writes to disk in
     * the background.
     */
    private void saveUnlockCodeInPreferences(String unlockCode, String serialNumber) {

        SharedPreferences prefs = getSharedPreferences(UNLOCK_CODE_PREFERENCES_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(serialNumber.toLowerCase(), unlockCode.replaceAll("\\s", ""));
        editor.apply();
    }

    /**
     * Clears every stored unlock code in the unlock-code preferences file.
     */
    public void removeAllUnlockCodesFromPreferences() {
        SharedPreferences prefs = getSharedPreferences(UNLOCK_CODE_PREFERENCES_KEY, MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public CloudManager getCloudManager(){return cloudManager;}

    /**
     * Does nothing while the chart manager has not been created yet.
     */
    public void updateCloudIconInDashboard(boolean cloudConnection){
        if(chartFragmentManager != null)
            chartFragmentManager.updateCloudIconInDashboard(cloudConnection);
    }

    /**
     * Does nothing while the left drawer manager has not been created; otherwise opens the drawer
     * before the search starts.
     */
    public void startInstrumentSearch() {
        if(leftDrawerManager != null) {
            showLeftDrawer();
            leftDrawerManager.startInstrumentSearch();
        }
    }

    public void showDashboardFragment() {
        if (chartFragmentManager != null) {
            chartFragmentManager.showDashboardFragment();
        }
    }

    /**
     * Locks the left drawer and shows a back button that unlocks it and returns to the dashboard.
     */
    public void showChooseDemoFragment() {
        if (chartFragmentManager != null) {
            chartFragmentManager.showChooseDemoFragment();
        }

        disableLeftDrawer();
        final MainActivity activity = this;
        enableBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.disableBackButton();
                activity.enableLeftDrawer();
                activity.showDashboardFragment();
            }
        });
    }

    /**
     * These four drawer helpers do nothing while the drawer manager has not been created yet.
     */
    public void enableLeftDrawer() {
        if(drawerLayoutManager!=null)
            drawerLayoutManager.enableLeftDrawer();
    }

    public void disableLeftDrawer() {
        if(drawerLayoutManager!=null)
            drawerLayoutManager.disableLeftDrawer();
    }

    public void enableRightDrawer() {
        if(drawerLayoutManager!=null)
            drawerLayoutManager.enableRightDrawer();
    }

    public void disableRightDrawer() {
        if(drawerLayoutManager!=null)
            drawerLayoutManager.disableRightDrawer();
    }

    /**
     * Shows the EN50160 view for the shared configuration, hides the left drawer and enables the
     * right drawer.
     */
    public void showEN50160Fragment() {
        chartFragmentManager.showEN50160Fragment(getModuleConfig());
        hideLeftDrawer();
        drawerLayoutManager.enableRightDrawer();
    }

    /**
     * combinedResults must hold at least two lists: index 0 supplies the rows shown here, index 1
     * is read into a local, and the whole list is handed to the right drawer manager. Rows are
     * built on the UI thread.
     */
    public void loadSubDataInRightDrawer(final String headerTitle, final ArrayList<ArrayList<EN50160Utils.Result>> combinedResults) {
        final ArrayList<EN50160Utils.Result> allResults = combinedResults.get(0);
        final ArrayList<EN50160Utils.Result> list = combinedResults.get(1);
        final MainActivity activity = this;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing, so no view work happens on a closing
                // screen.
                if(!activity.isFinishing()) {
                    ArrayList<LinkedHashMap<Integer, String>> subdata = new ArrayList<>();
                    ArrayList<ArrayList<Integer>> colorsArrays = new ArrayList<>();

                    // The first color list belongs to the section header; each result then adds
                    // its own list of a title color and a value color, so colorsArrays holds one
                    // more entry than there are results.
                    ArrayList<Integer> headerColors = new ArrayList<>();
                    headerColors.add(activity.getResources().getColor(R.color.primary_text));
                    colorsArrays.add(headerColors);

                    for (EN50160Utils.Result r : allResults) {
                        LinkedHashMap<Integer, String> data = new LinkedHashMap<>();
                        Measure measure = r.getMeasure();
                        Double value = r.getRatio();
                        data.put(R.id.list_section_header_title, headerTitle);
                        data.put(R.id.list_item_harmonics_title, measure.getName());
                        // Double.equals treats NaN as equal to NaN, so a NaN ratio shows "---".
                        // Otherwise one decimal plus the unit, for example 95.04 with unit % gives
                        // "95.0%".
                        data.put(R.id.list_item_harmonics_value, !value.equals(Double.NaN) ? String.format(Locale.getDefault(), "%.1f%s", value, measure.getMeasureunit()) : "---");
                        subdata.add(data);

                        ArrayList<Integer> colors = new ArrayList<>();
                        colors.add(activity.getResources().getColor(R.color.primary_text));

                        // A value colored green or red by isSuccessful only when it is a number;
                        // "---" rows keep the primary text color.
                        if (!value.equals(Double.NaN)) {
                            colors.add(r.isSuccessful() ? activity.getResources().getColor(R.color.success_color) : activity.getResources().getColor(R.color.error_color));
                        } else {
                            colors.add(activity.getResources().getColor(R.color.primary_text));
                        }

                        colorsArrays.add(colors);
                    }

                    activity.rightDrawerManager.loadSubData(subdata, R.layout.list_item_harmonics, colorsArrays, combinedResults);
                    activity.rightDrawerManager.showSubData();
                }
            }
        });
    }

    /**
     * The four public download methods serialize the JSON and differ only in the report type
     * passed on.
     */
    public void downloadSolarReport(JSONObject jsonObject) {
        downloadReport(jsonObject.toString(), ReportType.IV);
    }

    public void downloadSmartEnergyReport(JSONObject jsonObject) {
        downloadReport(jsonObject.toString(), ReportType.SMART_ENERGY);
    }

    public void downloadVerifyReport(JSONObject jsonObject) {
        downloadReport(jsonObject.toString(), ReportType.VERIFY);
    }

    public void downloadEN50160Report(JSONObject jsonObject) {
        downloadReport(jsonObject.toString(), ReportType.EN50160);
    }

    /**
     * Saves the JSON and type for a possible retry, asks for storage permissions if any is missing
     * and returns, and otherwise downloads the PDF in the background and offers to view the
     * report.
     */
    private void downloadReport(final String reportDataString, final ReportType reportType) {
        this.reportDataString = reportDataString;
        this.reportType = reportType;

        ArrayList<String> requiredPermissions = new ArrayList<>();
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permission);
            }
        }

        // A fresh request code from Utils.getUniqueId is stored, so onRequestPermissionsResult
        // answers only this request.
        if (requiredPermissions.size() > 0) {
            writeExternalStorageRequestCodeForDownloadReport = Utils.getUniqueId();
            ActivityCompat.requestPermissions(
                    this,
                    requiredPermissions.toArray(new String[requiredPermissions.size()]),
                    writeExternalStorageRequestCodeForDownloadReport
            );
        } else {
            final View progressDialog = findViewById(R.id.main_progress_dialog);
            final ProgressBar progressCircle = (ProgressBar) findViewById(R.id.main_progress);
            final ProgressBar loader = (ProgressBar) findViewById(R.id.main_progress_indeterminate);

            // The indeterminate loader shows until the first progress update swaps it for the
            // progress circle.
            loader.setVisibility(View.VISIBLE);
            progressCircle.setVisibility(View.GONE);

            // Drawer state is captured before both drawers are hidden, so the report view can
            // restore it on back.
            final boolean wasLeftDrawerOpen = isLeftDrawerOpen();
            final boolean wasRightDrawerOpen = isRightDrawerOpen();
            hideLeftDrawer();
            hideRightDrawer();
            progressDialog.setVisibility(View.VISIBLE);

            final MainActivity activity = this;
            AsyncTask<Void, Integer, File> download = new AsyncTask<Void, Integer, File>() {
                boolean anErrorOccurred = false;
                String reportUrl = null;
                String reportPdfUrl = null;
                String reportFileNamePrefix = null;

                @Override
                protected File doInBackground(Void... args) {
                    // Each type sets a viewing URL, a PDF URL and the file name prefix; only the
                    // PDF URL is used for the download, and the viewing URL is kept for
                    // showReportFragment.
                    switch (reportType) {
                        case IV:
                            reportUrl = ReportProxy.getSolarReportUrl();
                            reportPdfUrl = ReportProxy.getSolarReportPdfUrl();
                            reportFileNamePrefix = reportType.toString();
                            break;
                        case SMART_ENERGY:
                            reportUrl = ReportProxy.getSmartEnergyReportUrl();
                            reportPdfUrl = ReportProxy.getSmartEnergyReportPdfUrl();
                            reportFileNamePrefix = reportType.toString();
                            break;
                        case VERIFY:
                            reportUrl = ReportProxy.getVerifyReportUrl();
                            reportPdfUrl = ReportProxy.getVerifyReportPdfUrl();
                            reportFileNamePrefix = reportType.toString();
                            break;
                        case EN50160:
                            reportUrl = ReportProxy.getEN50160ReportUrl();
                            reportPdfUrl = ReportProxy.getEN50160ReportPdfUrl();
                            reportFileNamePrefix = reportType.toString();
                            break;
                    }

                    HttpURLConnection connection = null;
                    BufferedInputStream input = null;
                    OutputStream output = null;
                    File reportFile = null;

                    try {
                        // Turns off HTTP keep-alive for the whole process, not only this
                        // connection.
                        System.setProperty("http.keepAlive", "false");
                        URL url = new URL(reportPdfUrl);

                        // The cast to HttpsURLConnection is made only when the PDF URL starts with
                        // https, ignoring case.
                        if (reportPdfUrl.toLowerCase().startsWith("https")) {
                            connection = (HttpsURLConnection) url.openConnection();
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                        }

                        // Expect the response to the query within 60 seconds.
                        connection.setReadTimeout(60000);
                        // Connecting is given the same 60 second limit as reading.
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("connection", "close");
                        connection.setDoOutput(true);

                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        writer.write(reportDataString);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                        connection.connect();

                        // this will be useful so that you can show a typical 0-100% progress bar
                        int lenghtOfFile = connection.getContentLength();
                        // An unknown content length, reported as -1, is replaced by 500000 so the
                        // percentage below still has a divisor.
                        if (lenghtOfFile < 0) {
                            lenghtOfFile = 500000;
                        }

                        // download the file
                        input = new BufferedInputStream(connection.getInputStream(), 1024);

                        // Saved in the public Downloads folder as the type name, an underscore, a
                        // yyyyMMdd_HHmmss timestamp and .pdf, so the file name differs from second
                        // to second.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        reportFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), reportFileNamePrefix + "_" + timeStamp + ".pdf");
                        reportFile.getParentFile().mkdirs();
                        output = new FileOutputStream(reportFile);

                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Percentage capped at 100. Example: 250000 bytes read of 500000 gives
                            // 50; once the total passes the length, 100 is reported.
                            publishProgress((int) ((total <= lenghtOfFile ? total * 100 / lenghtOfFile : 100)));
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.println(Log.ASSERT, getClass().getSimpleName(), e.toString());
                        anErrorOccurred = true;

                        // On any failure the streams and connection are closed; the file, if
                        // already created, is deleted later in onPostExecute.
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException exc) {
                                exc.printStackTrace();
                            }
                        }
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException exc) {
                                exc.printStackTrace();
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return reportFile;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Runs on the UI thread; the first update swaps the loader for the progress
                    // circle.
                    loader.setVisibility(View.GONE);
                    progressCircle.setVisibility(View.VISIBLE);
                    progressCircle.setProgress(values[0]);
                }

                @Override
                protected void onPostExecute(final File reportFile) {
                    progressDialog.setVisibility(View.GONE);
                    progressCircle.setProgress(0);

                    // A failed download shows an alert without buttons and deletes any partial
                    // file.
                    if (anErrorOccurred) {
                        activity.showAlert(null, activity.getString(R.string.message_file_download_error), false);

                        if (reportFile != null) {
                            reportFile.delete();
                        }
                    } else {
                        // File download terminated
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_report_download_complete, null, false);
                        View viewReportButton = dialogView.findViewById(R.id.dialog_report_download_complete_view_report_button);
                        builder.setView(dialogView);
                        final AlertDialog dialog = builder.create();

                        viewReportButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the viewing URL in a web view, posting the same JSON as
                                // the download, and passes the drawer state captured before the
                                // download.
                                activity.showReportFragment(reportUrl, reportDataString.getBytes(), wasLeftDrawerOpen, wasRightDrawerOpen);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            };

            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows the report as a POST web view pushed on the back stack, with both drawers hidden and
     * locked and a back button that pops it. The runnable handed over with the transaction unlocks
     * the left drawer, reopens drawers that were open before, and brings back the logo.
     */
    public void showReportFragment(
            String url,
            byte[] reportData,
            final boolean wasLeftDrawerOpen,
            final boolean wasRightDrawerOpen
    ) {
        // Read before the right drawer is disabled below; the right drawer is re-enabled on back
        // only if it was usable now.
        final boolean wasRightDrawerVisible = isRightDrawerVisible();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        WebViewFragment f = new WebViewFragment();
        f.setUrl(url);
        f.setPostData(reportData);
        f.setIsPostRequest(true);
        fragmentTransaction.add(R.id.main_content, f);
        final MainActivity activity = this;

        final String backStackEntryName =  Utils.addToBackStackFragment(fragmentManager, fragmentTransaction, new Runnable() {
            @Override
            public void run() {
                activity.disableBackButton();
                activity.enableLeftDrawer();

                if (wasLeftDrawerOpen) {
                    activity.showLeftDrawer();
                }

                if (wasRightDrawerVisible) {
                    activity.enableRightDrawer();

                    if (wasRightDrawerOpen) {
                        activity.showRightDrawer();
                    }
                }

                activity.setMainTitle(null);
            }
        });
        fragmentTransaction.commit();

        hideLeftDrawer();
        disableLeftDrawer();
        hideRightDrawer();
        disableRightDrawer();

        /** set back button action */
        enableBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                // Pops by the name returned from the helper, inclusive, which removes this web
                // view entry and any added above it.
                fragmentManager.popBackStack(backStackEntryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        // An empty title hides the logo while showing no text.
        setMainTitle("");
    }
}
