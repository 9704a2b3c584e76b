/*
 * Shows one instrument's page: header rows for its user manual, data sheet and a count of items
 * transferred to the device, plus a list of feature rows that depends on what the instrument
 * connector reports. onShow registers a local receiver that recounts cloud items whenever a cloud
 * download completes, refreshes the download check marks and rebuilds the feature list; onHide
 * unregisters that receiver. setInstrument and setInstrumentConnector supply the two inputs, and
 * the connector's change callback rebuilds the feature list again. Feature taps go to MainActivity
 * show methods, some only after the instrument reports a non-busy status.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.model.ModelList;

import it.sellevan.app.core.DataToken;
import it.sellevan.app.core.HeaderParser;
import it.sellevan.app.core.IStatusHeader;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.events.ClearMainContentIntent;
import it.sellevan.app.events.CloudDownloadCompleteIntent;
import it.sellevan.app.events.LocalBroadcastReceiver;
import it.sellevan.app.events.ShowProgrammingSettings;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.InstrumentStatusCommand;
import it.sellevan.app.instruments.commands.InstrumentStatusCommandForMacrotest;
import it.sellevan.app.instruments.commands.ProgrammedHeaderCommand;
import it.sellevan.app.utils.UrlManagerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlvm.iphone.NSData;

public class InstrumentDataFragment extends LeftDrawerMenuFragment
{
    /**
     * Instrument set through setInstrument; it drives the title, the document rows and the cloud
     * item count, and may be null when the title and document visibility are computed.
     */
    private Instrument instrument;

    /**
     * Header rows found in registerHeaderListeners; handleFeaturesList shows or hides them
     * depending on whether the instrument has a non-empty URL for each document.
     */
    private View userManualItem;
    private View dataSheetItem;
    /**
     * Counter inside the transferred-data row, filled by readCloudItems with the number of cloud
     * items loaded.
     */
    private TextView dataTransferredCountView;
    /**
     * Source of the connected instrument; the feature rows are judged from its getInstrument(),
     * not from the instrument field.
     */
    private InstrumentConnector instrumentConnector;
    private InstrumentsHelper instrumentsHelper;

    /**
     * Created anew on each onShow, so onHide unregisters whichever receiver the latest onShow
     * registered.
     */
    private LocalBroadcastReceiver<CloudDownloadCompleteIntent> cloudDownloadCompleteIntentReceiver;

    /**
     * Kept so the same Runnable can be passed to unInstrumentChange when the connector is
     * replaced.
     */
    private Runnable instrumentConnectedHandler;

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_intrumentdata;
    }

    /**
     * Falls back to the previous title while no instrument has been set.
     */
    @Override
    public String getActionBarText(String prevTitle) {
        return instrument != null ? instrument.getName() : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    /**
     * Looks up the header rows in the view returned by the superclass and builds the helper here,
     * so both exist before onShow reads them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final Resources resources = getResources();

        // The URL manager is built for the device's default language, so document URLs follow the
        // current locale.
        instrumentsHelper = new InstrumentsHelper(UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), resources));

        registerHeaderListeners(view);

        return view;
    }

    /**
     * Each time the fragment is shown it clears the main content area, starts listening for
     * finished cloud downloads, loads the current count, refreshes the check marks and rebuilds
     * the feature list.
     */
    @Override
    protected void onShow()
    {
        super.onShow();

        ClearMainContentIntent.sendLocalBroadcast(getActivity());

        // Captured so the anonymous classes below can reach the fragment, since this inside them
        // refers to the anonymous instance.
        final InstrumentDataFragment fragment = this;

        this.cloudDownloadCompleteIntentReceiver = new LocalBroadcastReceiver<CloudDownloadCompleteIntent>() {
            @Override
            public void onReceiveIntent(Context context, CloudDownloadCompleteIntent intent) {
                fragment.readCloudItems();
            }
        };
        CloudDownloadCompleteIntent.registerLocalReceiver(getActivity(), this.cloudDownloadCompleteIntentReceiver);

        // Loads the count once right away instead of waiting for the first download-complete
        // event.
        this.readCloudItems();

        updateHeaderViewItem(getView());

        // The feature container starts hidden; handleFeaturesList makes it visible again only when
        // the connector reports an instrument.
        getView().findViewById(R.id.fragment_instrumentdata_features_container).setVisibility(View.GONE);
        handleFeaturesList();
    }

    /**
     * Must pair with onShow, which registered the receiver being removed here.
     */
    @Override
    protected void onHide()
    {
        super.onHide();

        CloudDownloadCompleteIntent.unregisterLocalReceiver(getActivity(), this.cloudDownloadCompleteIntentReceiver);
    }

    /**
     * Loads the instrument's cloud items through the helper and writes their count into the
     * counter, for example 3 items gives the text "3".
     */
    private void readCloudItems()
    {
        final InstrumentDataFragment fragment = this;
        this.instrumentsHelper.startCloudItemDbLoading(this.getActivity(), this.instrument, new InstrumentsHelper.CloudItemDbLoadingCallback() {
            @Override
            public void run(ModelList<CloudItem> cloudItems) {
                fragment.dataTransferredCountView.setText(String.valueOf(cloudItems.size()));
            }
        });
    }

    /**
     * Posts the whole rebuild through runOnUiThread, so it can be triggered both from onShow and
     * from the connector's change callback. Every feature row gets its click listener again on
     * each run, which replaces the earlier one, and is shown only when a connected instrument
     * exists and reports that feature.
     */
    private void handleFeaturesList()
    {
        final InstrumentDataFragment fragment = this;

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read inside the posted Runnable, so this is the view at the moment the Runnable
                // runs, not when it was posted.
                View view = fragment.getView();

                // Both start true and are cleared when there is no instrument or its URL is null
                // or empty; for example a data sheet URL of "" hides the data sheet row.
                boolean showUserManual = true;
                boolean showDataSheet = true;

                if (
                    fragment.instrument == null
                    ||
                    (
                        fragment.instrument.getUserManualUrl() == null
                        ||
                        fragment.instrument.getUserManualUrl().isEmpty()
                    )
                ) {
                    showUserManual = false;
                }

                if (
                    fragment.instrument == null
                    ||
                    (
                        fragment.instrument.getDataSheetUrl() == null
                        ||
                        fragment.instrument.getDataSheetUrl().isEmpty()
                    )
                ) {
                    showDataSheet = false;
                }
                if (showUserManual) {
                    fragment.userManualItem.setVisibility(View.VISIBLE);
                }
                else {
                    fragment.userManualItem.setVisibility(View.GONE);
                }
                if (showDataSheet) {
                    fragment.dataSheetItem.setVisibility(View.VISIBLE);
                }
                else {
                    fragment.dataSheetItem.setVisibility(View.GONE);
                }

                // The loader is shown while the connector is still waiting for an instrument and
                // hidden otherwise.
                if (fragment.instrumentConnector.waitingForInstrument()) {
                    view.findViewById(R.id.fragment_instrumentdata_features_loader).setVisibility(View.VISIBLE);
                }
                else {
                    view.findViewById(R.id.fragment_instrumentdata_features_loader).setVisibility(View.GONE);
                }

                // Feature checks below use this connected instrument; when it is null every
                // feature row is hidden.
                Instrument instrumentConnected = fragment.instrumentConnector.getInstrument();

                View multimeterItem = view.findViewById(R.id.instrument_multimeter);
                multimeterItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onMultimeterItemClick(v);
                    }
                });
                // Unlike the other features, the multimeter check depends on the connected
                // instrument's current firmware version.
                if (instrumentConnected != null && instrumentConnected.hasFeatureMultimeter(instrumentConnected.getCurrentFirmwareVersion())) {
                    multimeterItem.setVisibility(View.VISIBLE);
                }
                else {
                    multimeterItem.setVisibility(View.GONE);
                }

                View inMemoryDataItem = view.findViewById(R.id.instrument_in_memory_data);
                inMemoryDataItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onInMemoryDataItemClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureInMemoryData()) {
                    inMemoryDataItem.setVisibility(View.VISIBLE);
                }
                else {
                    inMemoryDataItem.setVisibility(View.GONE);
                }

                View statusItem = view.findViewById(R.id.instrument_status);
                statusItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onStatusItemClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureStatus()) {
                    statusItem.setVisibility(View.VISIBLE);
                }
                else {
                    statusItem.setVisibility(View.GONE);
                }

                View settingsItem = view.findViewById(R.id.instrument_recorder_settings);
                settingsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onSettingsItemClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureSettings()) {
                    settingsItem.setVisibility(View.VISIBLE);
                }
                else {
                    settingsItem.setVisibility(View.GONE);
                }

                View smartCheckItem = view.findViewById(R.id.instrument_smart_check);
                smartCheckItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onSmartCheckItemClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureSmartCheck()) {
                    smartCheckItem.setVisibility(View.VISIBLE);
                }
                else {
                    smartCheckItem.setVisibility(View.GONE);
                }

                // This is what reverses the GONE set in onShow once the connector has an
                // instrument.
                View instrumentDataView = view.findViewById(R.id.fragment_instrumentdata_features_container);

                if (fragment.instrumentConnector != null && fragment.instrumentConnector.getInstrument() != null) {
                    instrumentDataView.setVisibility(View.VISIBLE);
                }
                else {
                    instrumentDataView.setVisibility(View.GONE);
                }


                View ivCurveItem = view.findViewById(R.id.instrument_iv_curve);
                ivCurveItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onIVCurveFeatureClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureIVCurve()) {
                    ivCurveItem.setVisibility(View.VISIBLE);
                }
                else {
                    ivCurveItem.setVisibility(View.GONE);
                }

                View ivckItem = view.findViewById(R.id.instrument_ivck);
                ivckItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onIVCKFeatureClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureIVCK()) {
                    ivckItem.setVisibility(View.VISIBLE);
                }
                else {
                    ivckItem.setVisibility(View.GONE);
                }

                View ivdbItem = view.findViewById(R.id.instrument_ivdb);
                ivdbItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onIVDBFeatureClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureIVDB()) {
                    ivdbItem.setVisibility(View.VISIBLE);
                }
                else {
                    ivdbItem.setVisibility(View.GONE);
                }

                View inMemorySafetyTestsItem = view.findViewById(R.id.instrument_in_memory_safety_tests);
                inMemorySafetyTestsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onInMemorySafetyTestsItemClick(v);
                    }
                });
                if (instrumentConnected != null && instrumentConnected.hasFeatureInMemorySafetyTests()) {
                    inMemorySafetyTestsItem.setVisibility(View.VISIBLE);
                }
                else {
                    inMemorySafetyTestsItem.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Only stores the instrument; the views pick it up the next time onShow runs.
     */
    public void setInstrument(Instrument instrument)
    {
        this.instrument = instrument;
    }

    /**
     * Wires the header rows: a tap opens the downloaded file or starts a download, and a long
     * press always downloads again.
     */
    private void registerHeaderListeners(View headerView)
    {
        final InstrumentDataFragment fragment = this;

        this.userManualItem = headerView.findViewById(R.id.instrument_data_user_manual);
        this.userManualItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onUserManualItemClick(v);
            }
        });
        this.userManualItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.onUserManualItemLongClick(v);
                // Returning true consumes the long press, so the plain click handler does not also
                // run for the same touch.
                return true;
            }
        });

        this.dataSheetItem = headerView.findViewById(R.id.instrument_data_data_sheet);
        this.dataSheetItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onDataSheetItemClick(v);
            }
        });
        this.dataSheetItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.onDataSheetItemLongClick(v);
                return true;
            }
        });

        View dataTransferredItem = headerView.findViewById(R.id.instrument_data_transferred_on_device);
        dataTransferredItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onDataTransferredItemClick(v);
            }
        });
        // The counter is a child of the transferred-data row, so it is looked up inside that row.
        this.dataTransferredCountView = (TextView) dataTransferredItem.findViewById(R.id.instrument_data_transferred_on_device_counter);
    }

    /**
     * Casts the host to MainActivity, so this fragment is expected to live inside that activity.
     */
    private void onDataTransferredItemClick(View v)
    {
        ((MainActivity) this.getActivity()).showCloudItemsFragment(this.instrument);
    }


    /**
     * Hides both progress indicators and shows each check mark only when the matching local file
     * exists. INVISIBLE keeps the space of these small views in the layout, unlike GONE.
     */
    private void updateHeaderViewItem(View headerView)
    {
        View progress = headerView.findViewById(R.id.instrument_data_user_manual_progress);
        progress.setVisibility(View.INVISIBLE);

        View check = headerView.findViewById(R.id.instrument_data_user_manual_check);
        File userManual = this.instrumentsHelper.getUserManual(this.getActivity(), this.instrument);
        if (userManual.exists()) {
            check.setVisibility(View.VISIBLE);
        }
        else {
            check.setVisibility(View.INVISIBLE);
        }

        View progress2 = headerView.findViewById(R.id.instrument_data_data_sheet_progress);
        progress2.setVisibility(View.INVISIBLE);

        View check2 = headerView.findViewById(R.id.instrument_data_data_sheet_check);
        File dataSheet = this.instrumentsHelper.getDataSheet(this.getActivity(), this.instrument);
        if (dataSheet.exists()) {
            check2.setVisibility(View.VISIBLE);
        }
        else {
            check2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the data sheet progress indicator and starts the download; on failure a toast is
     * posted to the UI thread, and in either outcome the header is refreshed, which hides the
     * indicator again.
     */
    private void downloadDataSheet()
    {
        // Unlike downloadUserManual, the check mark is left as it is while the download runs.
        this.getView().findViewById(R.id.instrument_data_data_sheet_progress).setVisibility(View.VISIBLE);

        final InstrumentDataFragment fragment = this;
        this.instrumentsHelper.startDataSheetDownload(this.getActivity(), this.instrument, new InstrumentsHelper.DownloadFileListener() {
            public void on_InstrumentsHelper_DownloadFile_Error(InstrumentsHelper.STATUS_CODES error_code)
            {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = fragment.getActivity().getResources().getString(R.string.message_file_download_error);
                        Toast toast = Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                fragment.updateHeaderViewItem(fragment.getView());
            }

            public void on_InstrumentsHelper_DownloadFile_Success(File file)
            {
                fragment.updateHeaderViewItem(fragment.getView());
            }
        });
    }

    /**
     * A long press downloads again even when the file is already on the device.
     */
    private void onDataSheetItemLongClick(View v)
    {
        this.downloadDataSheet();
    }

    /**
     * Same flow as downloadDataSheet, but it also hides the user manual check mark until
     * updateHeaderViewItem sets it again after the download ends.
     */
    private void downloadUserManual()
    {
        this.getView().findViewById(R.id.instrument_data_user_manual_progress).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.instrument_data_user_manual_check).setVisibility(View.GONE);

        final InstrumentDataFragment fragment = this;

        this.instrumentsHelper.startUserManualDownload(this.getActivity(), this.instrument, new InstrumentsHelper.DownloadFileListener() {
            public void on_InstrumentsHelper_DownloadFile_Error(InstrumentsHelper.STATUS_CODES error_code)
            {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = fragment.getActivity().getResources().getString(R.string.message_file_download_error);
                        Toast toast = Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                fragment.updateHeaderViewItem(fragment.getView());
            }

            public void on_InstrumentsHelper_DownloadFile_Success(File file)
            {
                fragment.updateHeaderViewItem(fragment.getView());
            }
        });
    }

    /**
     * When the user manual is already on the device it is opened in an external PDF viewer;
     * otherwise the tap starts the download, and a later tap opens the file.
     */
    private void onUserManualItemClick(View v)
    {
        final File userManual = this.instrumentsHelper.getUserManual(this.getActivity(), this.instrument);
        if (userManual.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(userManual), "application/pdf");
            // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it;
            // setFlags replaces any flags already on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {

                // No activity can show PDFs, so the user gets an alert whose message is a TextView
                // with clickable web links.
                TextView message = new TextView(getActivity());

                message.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
                float scale = getResources().getDisplayMetrics().density;
                // Converts 5 dp to pixels with rounding: density 2.0 gives (int)(10 + 0.5) = 10
                // px, density 1.5 gives (int)(7.5 + 0.5) = 8 px.
                int dpAsPixels = (int) (5*scale + 0.5f);
                message.setPadding(dpAsPixels, 0, dpAsPixels, 0);

                SpannableString s = new SpannableString(getResources().getString(R.string.no_pdf_activity_found_message));
                // Linkify only marks the URLs in the text; the LinkMovementMethod set below is
                // what lets taps on them open the link.
                Linkify.addLinks(s, Linkify.WEB_URLS);
                message.setText(s);
                message.setMovementMethod(LinkMovementMethod.getInstance());

                ((MainActivity) this.getActivity()).showAlert(null, message);
            }
        }
        else {
            this.downloadUserManual();
        }
    }

    /**
     * Mirrors onUserManualItemClick for the data sheet: open the local file in a PDF viewer if it
     * exists, otherwise download it.
     */
    private void onDataSheetItemClick(View v)
    {
        final File dataSheet = this.instrumentsHelper.getDataSheet(this.getActivity(), this.instrument);
        if (dataSheet.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(dataSheet), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                TextView message = new TextView(getActivity());

                message.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (5*scale + 0.5f);
                message.setPadding(dpAsPixels, 0, dpAsPixels, 0);

                SpannableString s = new SpannableString(getResources().getString(R.string.no_pdf_activity_found_message));
                Linkify.addLinks(s, Linkify.WEB_URLS);
                message.setText(s);
                message.setMovementMethod(LinkMovementMethod.getInstance());

                ((MainActivity) this.getActivity()).showAlert(null, message);
            }
        }
        else {
            this.downloadDataSheet();
        }
    }

    /**
     * Forces a fresh download of the user manual, whether or not a copy already exists.
     */
    private void onUserManualItemLongClick(View v)
    {
        this.downloadUserManual();
    }

    private void onMultimeterItemClick(View v)
    {
        ((MainActivity) this.getActivity()).showMultimeterFragment(this.instrumentConnector);
    }

    /**
     * Does nothing when the connector has no instrument. A 9022 goes straight to the recordings
     * list and a solar instrument goes to the IV curve menu; any other instrument first has its
     * status asked for.
     */
    private void onInMemoryDataItemClick(View v)
    {
        if (this.instrumentConnector.getInstrument() != null) {

            if (this.instrumentConnector.getInstrument().is9022()) {
                ((MainActivity) this.getActivity()).showRecordingsFragment(this.instrumentConnector);
            }
            else if (this.instrumentConnector.getInstrument().isSolar()) {
                ((MainActivity) this.getActivity()).showIVCurveMenuFragment(this.instrumentConnector);
            }
            else {
                final InstrumentDataFragment fragment = this;
                this.instrumentConnector.askInstrumentStatus(new ICommandCallback<InstrumentStatusCommand>() {
                    @Override
                    public void call(InstrumentStatusCommand command) {

                        IStatusHeader statusHeader = command.getStatusHeader();

                        // Decision on the status reply: a missing or busy header on a Macrotest
                        // status command asks the user to put the instrument in dump mode; a
                        // present, non-busy header opens the recordings; any other case, such as a
                        // busy header on a plain status command, shows the busy alert.
                        if ((statusHeader == null || statusHeader.isBusy()) && command instanceof InstrumentStatusCommandForMacrotest) {
                            ((MainActivity) fragment.getActivity()).showAlert(null, R.string.verify_error_instrumentshouldbeindumpmode);
                        }
                        else if (statusHeader != null && !statusHeader.isBusy()) {
                            ((MainActivity) fragment.getActivity()).showRecordingsFragment(fragment.instrumentConnector);
                        }
                        else {
                            ((MainActivity) fragment.getActivity()).showAlert(null, R.string.busy);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the main content before opening the status screen for the connected instrument.
     */
    private void onStatusItemClick(View v)
    {
        ClearMainContentIntent.sendLocalBroadcast(this.getActivity());
        ((MainActivity) this.getActivity()).showStatusFragment(this.instrumentConnector);
    }

    /**
     * Asks the instrument's status first; a missing or busy status shows a busy dialog, otherwise
     * the programmed header is read, parsed and broadcast as programming settings.
     */
    private void onSettingsItemClick(View v)
    {
        final InstrumentDataFragment fragment = this;

        this.instrumentConnector.askInstrumentStatus(new ICommandCallback<InstrumentStatusCommand>() {
            public void call(InstrumentStatusCommand command) {

                IStatusHeader statusHeader = command.getStatusHeader();

                if (statusHeader == null || statusHeader.isBusy()) {
                    // The callback result is shown through runOnUiThread because the dialog must
                    // be built on the UI thread.
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getActivity());
                            alertBuilder.setTitle(fragment.getResources().getString(R.string.attenzione));
                            alertBuilder.setMessage(fragment.getResources().getString(R.string.busy));
                            // Not cancelable, so the back key does not close it; only the OK
                            // button dismisses it.
                            alertBuilder.setCancelable(false);
                            alertBuilder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = alertBuilder.create();
                            alert.show();
                        }
                    });
                }
                else {
                    fragment.instrumentConnector.askProgrammedHeader(new ICommandCallback<ProgrammedHeaderCommand>() {
                        public void call(ProgrammedHeaderCommand command)
                        {
                            NSData headerData = command.getDataBlock();
                            // The meta protocol comes from the instrument field, not from the
                            // connector's instrument.
                            MetaProtocol metaProtocol = fragment.instrument.buildMetaProtocol(fragment.getActivity());

                            HeaderParser hederParser = new HeaderParser();

                            try {
                                // Takes the schema from json.datastructures[i].data, where i is
                                // the index ModuleConfigurator finds for the recording data
                                // structure key; a missing key or wrong type throws JSONException.
                                JSONArray dataStructureScheme = metaProtocol.getJson().getJSONArray("datastructures").getJSONObject(ModuleConfigurator.indexDatastructures(metaProtocol, ModuleConfigurator.DATASTRUCTURE_RECORDING_KEY)).getJSONArray("data");
                                // The raw header block is split into tokens according to that
                                // schema, and RecordingHeader is built from the tokens.
                                ArrayList<DataToken> parsedData = hederParser.parse(headerData, dataStructureScheme);
                                RecordingHeader recordingHeader = new RecordingHeader(parsedData);

                                ShowProgrammingSettings.sendLocalBroadcast(fragment.getActivity(), fragment.instrument, recordingHeader, false);
                            }
                            catch (JSONException e) {
                                // On a JSON error the trace is printed and no settings broadcast
                                // is sent, so nothing appears to the user.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    private void onSmartCheckItemClick(View v)
    {
        ((MainActivity) this.getActivity()).showSmartCheckFragment(this.instrumentConnector);
    }

    /**
     * Detaches the change handler from the old connector before swapping, so the old connector no
     * longer rebuilds this fragment's feature list. A new handler is registered only for a
     * non-null connector; passing null just detaches.
     */
    public void setInstrumentConnector(InstrumentConnector instrumentConnector)
    {
        if (this.instrumentConnector != null) {
            this.instrumentConnector.unInstrumentChange(this.instrumentConnectedHandler);
        }

        this.instrumentConnector = instrumentConnector;

        if (this.instrumentConnector != null) {
            final InstrumentDataFragment fragment = this;
            this.instrumentConnectedHandler = new Runnable() {
                @Override
                public void run() {
                    fragment.handleFeaturesList();
                }
            };
            this.instrumentConnector.onInstrumentChange(this.instrumentConnectedHandler);
        }
    }

    /**
     * This and the two handlers below all clear the main content first and then open a different
     * menu for the same connector.
     */
    private void onIVCurveFeatureClick(View v)
    {
        ClearMainContentIntent.sendLocalBroadcast(this.getActivity());
        ((MainActivity) this.getActivity()).showIVCurveMenuFragment(this.instrumentConnector);
    }

    private void onIVCKFeatureClick(View v)
    {
        ClearMainContentIntent.sendLocalBroadcast(this.getActivity());
        ((MainActivity) this.getActivity()).showIVCKFeatureMenuFragment(this.instrumentConnector);
    }

    private void onIVDBFeatureClick(View v)
    {
        ClearMainContentIntent.sendLocalBroadcast(this.getActivity());
        ((MainActivity) this.getActivity()).showIVDBFeatureMenuFragment(this.instrumentConnector);
    }

    /**
     * Same decision on the status reply as onInMemoryDataItemClick, but it uses the safety-test
     * status request and opens the in-memory safety tests screen when the header is present and
     * not busy. It does nothing when the connector has no instrument.
     */
    private void onInMemorySafetyTestsItemClick(View v)
    {
        if (this.instrumentConnector.getInstrument() != null) {
            final InstrumentDataFragment fragment = this;
            this.instrumentConnector.askInstrumentStatusForSafetyTests(new ICommandCallback<InstrumentStatusCommand>() {
                @Override
                public void call(InstrumentStatusCommand command) {

                    IStatusHeader statusHeader = command.getStatusHeader();

                    if ((statusHeader == null || statusHeader.isBusy()) && command instanceof InstrumentStatusCommandForMacrotest) {
                        ((MainActivity) fragment.getActivity()).showAlert(null, R.string.verify_error_instrumentshouldbeindumpmode);
                    }
                    else if (statusHeader != null && !statusHeader.isBusy()) {
                        ((MainActivity) fragment.getActivity()).showInMemorySafetyTestsFragment(fragment.instrumentConnector);
                    }
                    else {
                        ((MainActivity) fragment.getActivity()).showAlert(null, R.string.busy);
                    }
                }
            });
        }
    }

}
