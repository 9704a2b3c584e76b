/*
 * Lists the safety-test recordings stored on a connected instrument, downloads a chosen one into a
 * locally saved zip, and deletes the last recording or all recordings on the instrument. When the
 * fragment is shown it asks the connector for recording info. The finished callback turns each
 * RecordingInfoCommand into a list row and a payloadMap entry, and the progress callback shows a
 * percentage. Tapping a row asks for confirmation, opens a progress dialog and starts a download.
 * The download's progress callback advances the bar by command type. Its finished callback
 * collects each measure's header, data and attachment bytes, then asks for a name before saving.
 * The cancel button and the connector callbacks share the isDownloadActive flag, and most view
 * changes are posted through runOnUiThread because connector callbacks may arrive on another
 * thread.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chilkatsoft.CkString;
import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.Callback;
import com.pelsavik.android.DateUtils;
import com.pelsavik.android.FileUtils;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.PayloadRecInfo;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.database.models.CachedVerifyCloudItem;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.LocalCloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.AnomalyBlockCommand;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.DataBlockCommand;
import it.sellevan.app.instruments.commands.DataOfTestNumberCommand;
import it.sellevan.app.instruments.commands.DownloadRecordingFakeCommandQueue;
import it.sellevan.app.instruments.commands.HeaderOfTestNumberCommand;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.ICommandQueue;
import it.sellevan.app.instruments.commands.ListOfStringsAssociatedToLevelMarkerCommand;
import it.sellevan.app.instruments.commands.NumAnomalyBlocksCommand;
import it.sellevan.app.instruments.commands.NumDataBlocksCommand;
import it.sellevan.app.instruments.commands.NumberOfRecordingsForMacrotestCommand;
import it.sellevan.app.instruments.commands.ReadingDataForAnomaliesFakeCommand;
import it.sellevan.app.instruments.commands.RecordingHeaderCommand;
import it.sellevan.app.instruments.commands.RecordingInfoCommand;
import it.sellevan.app.instruments.commands.RecordingsDeleteAllCommand;
import it.sellevan.app.instruments.commands.RecordingsDeleteLastCommand;
import it.sellevan.app.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

/**
 * Builds its layout through LeftDrawerMenuFragment's getLayout and drives all instrument traffic
 * through the injected InstrumentConnector, which must be set with setInstrumentConnector before
 * the fragment is shown.
 */
public class InMemorySafetyTestsFragment extends LeftDrawerMenuFragment {

    /**
     * Holds the PayloadRecInfo behind each list row, keyed by the row's "record_index" string. A
     * row click needs this map to pass the recording's data type to the download. Entries are
     * overwritten when a later rebuild produces the same index, and the map is emptied only in
     * onHide.
     */
    private HashMap<String, PayloadRecInfo> payloadMap = new HashMap<String, PayloadRecInfo>();
    /**
     * Used without a null check in getActionBarText, onShow and the info callbacks, so it has to
     * be set before the fragment is shown.
     */
    private InstrumentConnector instrumentConnector;
    private SectionedListAdapter listAdapter;

    private View progressBar;
    private View emptyText;
    private TextView progressText;
    private ListView listView;
    private View deleteAllButton;
    private View deleteLastButton;
    /**
     * Recreated on every download by initProgressDialog. The download callbacks read its max and
     * progress to size their increments.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to true when a download starts and cleared by the cancel confirmation. The download
     * progress callback stops the queue when this is false, and the finished callback then skips
     * saving.
     */
    private boolean isDownloadActive;

    /**
     * Must be called before onShow, which immediately asks this connector for the recordings list.
     */
    public void setInstrumentConnector(InstrumentConnector instrumentConnector) {
        this.instrumentConnector = instrumentConnector;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recordings;
    }

    @Override
    protected String getActionBarText(String prevTitle) {
        // Shows the instrument name followed by the stored-data label, and falls back to the
        // caller's previous title when the connector has no instrument yet.
        return instrumentConnector.getInstrument() != null
                ? String.format("%s %s", instrumentConnector.getInstrument().getName(),
                        getResources().getString(R.string.data_stored_label))
                : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout, so every findViewById below depends on getLayout
        // returning the recordings layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final InMemorySafetyTestsFragment fragment = this; // necessario perché fragment variable is accessed from within inner class. needs to be declared final

        progressBar = view.findViewById(R.id.recordings_progress);
        // Starts in the loading state: the progress bar is visible while the list and the empty
        // text stay hidden until updateListView decides which one to show.
        progressBar.setVisibility(View.VISIBLE);
        progressText = (TextView) view.findViewById(R.id.recordings_progress_text);
        emptyText = view.findViewById(R.id.recordings_text_empty);
        emptyText.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.recordings_list);
        // Single choice mode lets onItemClickListener mark the tapped row as checked while its
        // confirmation dialog is open.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);
        listView.setVisibility(View.GONE);

        // Each row map supplies "title" and "subtitle" for the two text views. The "timestamp" and
        // "record_index" keys are carried only for sorting and lookup.
        listAdapter = new SectionedListAdapter(getActivity(),
                R.layout.list_item_title_subtitle,
                new String[] {"title", "subtitle"},
                new int[] {R.id.list_item_title, R.id.list_item_subtitle});
        // A null subtitle hides its view, so recordings without a date show only a title.
        listAdapter.setHideViewOnNull(true);
        // Sorts dated recordings first in chronological order and undated ones after them by
        // recording index.
        listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                // if timestamp is null, the other element should be put first
                if (obj1.get("timestamp") == null && obj2.get("timestamp") != null) {
                    return 1;
                } else if (obj1.get("timestamp") != null && obj2.get("timestamp") == null) {
                    return -1;
                } else if (obj1.get("timestamp") == null && obj2.get("timestamp") == null) {
                    // Undated rows compare their indices as integers, so index 9 sorts before 10,
                    // whereas a string comparison would put "10" first.
                    return Integer.valueOf(obj1.get("record_index")).compareTo(
                            Integer.valueOf(obj2.get("record_index")));
                } else {
                    // Timestamps are fixed-width yyyyMMddHHmmss digit strings, so string order
                    // matches chronological order.
                    return obj1.get("timestamp").compareTo(obj2.get("timestamp"));
                }
            }
        });
        // Row clicks are forwarded with the row's map, which carries the record_index needed for
        // the download.
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View view, HashMap<String, String> obj,
                                int position) {
                fragment.onItemClickListener(parent, view, obj, position);
            }
        });
        listView.setAdapter(listAdapter);

        // Both delete buttons do nothing unless a connector is set and the list has at least one
        // row.
        deleteLastButton = view.findViewById(R.id.fragment_recordings_deletelast);
        deleteLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.deleteLast();
            }
        });
        deleteAllButton = view.findViewById(R.id.fragment_recordings_deleteall);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.deleteAll();
            }
        });

        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Runs on each show. onHide clears the list, so the recordings are fetched fresh every
        // time the fragment becomes visible.
        instrumentConnector.askSafetyTestsInfo(getAskSafetyTestsInfoFinishedCallback(),
                getAskSafetyTestsInfoProgressCallback());
    }

    @Override
    protected void onHide() {
        // Resets to the loading state so the next onShow starts with an empty list and a visible
        // progress bar instead of stale rows.
        payloadMap.clear();
        listAdapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        super.onHide();
    }

    private void onItemClickListener(ViewGroup parent, View view, HashMap<String, String> obj,
                                     int position) {

        // Ensure clicked item is checked
        listView.setItemChecked(position, true);

        // The record index is parsed as a short for the connector call. A value outside the short
        // range would throw NumberFormatException here.
        final short recordIndex = Short.valueOf(obj.get("record_index"));

        // Looked up by the same string key that rebuildList stored, to get the data type the
        // download needs.
        final PayloadRecInfo payloadRecInfo = payloadMap.get(obj.get("record_index"));

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getResources().getString(R.string.attenzione));
        alertBuilder.setMessage(getResources().getString(R.string.procedere_dump));
        // Not cancelable, so the dialog closes only through the Yes or No buttons.
        alertBuilder.setCancelable(false);

        final InMemorySafetyTestsFragment fragment = this;

        alertBuilder.setPositiveButton(getResources().getString(R.string.si),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The click runs on the UI thread, so runOnUiThread inside initProgressDialog runs
                // immediately and progressDialog is already assigned when the else branch below
                // dismisses it.
                fragment.initProgressDialog(
                        fragment.getResources().getString(R.string.download_recording_started_message));
                // Must be true before the download starts, because the first progress callback
                // stops the queue if it sees false.
                fragment.isDownloadActive=true;
                // Without a connector nothing starts, so the flag is reset and the dialog that was
                // just opened is closed again.
                if (fragment.instrumentConnector != null) {
                    fragment.instrumentConnector.startDownloadSafetyTests(fragment.getActivity(),
                            recordIndex, payloadRecInfo.getDataType(),
                            fragment.getDownloadSafetyTestsFinishedCallback(),
                            fragment.getDownloadSafetyTestsProgressCallback());

                }else {
                    fragment.isDownloadActive=false;
                    fragment.progressDialog.dismiss();
                }
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    // region Download callbacks

    private Callback<DownloadRecordingFakeCommandQueue> getDownloadSafetyTestsProgressCallback() {

        final InMemorySafetyTestsFragment fragment = this;
        return new Callback<DownloadRecordingFakeCommandQueue>() {

            // Per-phase progress state. A null progressIncrement means the next counted command
            // recomputes the increment, the displayed total and the counter offset.
            private Integer progressIncrement;
            private Integer totalCount;
            private Integer offsetCounter;

            private void initProgressIncrement(DownloadRecordingFakeCommandQueue queue) {
                initProgressIncrement(queue, 0);
            }

            // Spreads the progress bar's remaining room evenly over the commands still to run.
            // Example: max 100000, progress 3000 after three fixed steps of 1000, so 96500 remains
            // after the 500 reserve. With 50 commands still queued, each step then adds 1930.
            private void initProgressIncrement(DownloadRecordingFakeCommandQueue queue,
                                               int offsetTotal) {
                // offsetTotal lets the header phase add queue.getTotal() to the count of queued
                // commands, so its total covers more than the commands currently queued.
                Float total = (float) (queue.count() + offsetTotal);
                // Keeps 500 units in reserve so the bar does not fill before the finished callback
                // pushes it to the maximum.
                Float remainProgress = (float) (fragment.progressDialog.getMax()
                        - fragment.progressDialog.getProgress() - 500);
                // The increment is at least 1, so the bar still moves when there are more commands
                // than room left.
                progressIncrement = Math.max(Float.valueOf(remainProgress / total).intValue(), 1);
                totalCount = total.intValue();
                // Records how many commands had already run when this phase began, so the
                // displayed counter starts at 1 for the phase's first command.
                offsetCounter = queue.getExecutedCommands().size();
            }

            @Override
            public void call(DownloadRecordingFakeCommandQueue queue) {
                // This is how a user cancel reaches the connector: stopDownloadRecording only
                // clears the flag, and the queue is stopped here on the next progress report.
                if (!fragment.isDownloadActive){
                    queue.stopQueue();
                }
                // Progress is reported for the command about to run, so each message describes the
                // step now starting.
                Command nextCommand = queue.readNextCommand();
                if (nextCommand instanceof NumDataBlocksCommand) {

                    // Setup steps such as counting blocks or reading the header move the bar by a
                    // fixed 1000 out of 100000.
                    fragment.updateProgressDialog(R.string.getting_number_of_datablock_message, 1000);

                } else if (nextCommand instanceof RecordingHeaderCommand) {

                    fragment.updateProgressDialog(R.string.getting_recording_header_message, 1000);

                } else if (nextCommand instanceof DataBlockCommand) {

                    // Computed lazily on the first data block, once the queue knows how many
                    // blocks follow.
                    if (progressIncrement == null) {
                        initProgressIncrement(queue);
                    }

                    // Counter example: if 2 commands had run when the phase began and 6 have run
                    // now, the message shows 6 - 2 + 1 = 5 of totalCount.
                    fragment.updateProgressDialog(String.format(fragment.getResources().
                                    getString(R.string.getting_data_block_message_format),
                            queue.getExecutedCommands().size() - offsetCounter + 1, totalCount),
                            progressIncrement);

                } else if (nextCommand instanceof ReadingDataForAnomaliesFakeCommand) {

                    // Clearing the increment below makes a following anomaly phase compute its own
                    // increment and total instead of reusing the data-block ones.
                    fragment.updateProgressDialog(R.string.reading_anomalies_message, 1000);
                    progressIncrement = null; // reinit in caso di anomalies dopo datablocks

                } else if (nextCommand instanceof NumAnomalyBlocksCommand) {

                    fragment.updateProgressDialog(R.string.getting_anomaly_blocks_message, 1000);

                } else if (nextCommand instanceof AnomalyBlockCommand) {

                    if (progressIncrement == null) {
                        initProgressIncrement(queue);
                    }

                    fragment.updateProgressDialog(String.format(fragment.getResources().
                                    getString(R.string.getting_anomaly_block_message_format),
                            queue.getExecutedCommands().size() - offsetCounter + 1, totalCount),
                            progressIncrement);

                } else if (nextCommand instanceof HeaderOfTestNumberCommand) {

                    // The header phase computes the increment once. The following data and
                    // marker-string commands find it already set and reuse the same increment,
                    // total and offset, so their counters continue the same sequence.
                    if (progressIncrement == null) {
                        initProgressIncrement(queue, queue.getTotal());
                    }

                    fragment.updateProgressDialog(String.format(fragment.getResources().
                                    getString(R.string.verify_downloadheaders),
                            queue.getExecutedCommands().size() - offsetCounter + 1, totalCount),
                            progressIncrement);

                } else if (nextCommand instanceof DataOfTestNumberCommand) {

                    // Computed here only if the data commands run without a header phase before
                    // them, or after a reset.
                    if (progressIncrement == null) {
                        initProgressIncrement(queue);
                    }

                    fragment.updateProgressDialog(String.format(fragment.getResources().
                                    getString(R.string.verify_downloaddatablocks),
                            queue.getExecutedCommands().size() - offsetCounter + 1, totalCount),
                            progressIncrement);

                } else if (nextCommand instanceof ListOfStringsAssociatedToLevelMarkerCommand) {

                    if (progressIncrement == null) {
                        initProgressIncrement(queue);
                    }

                    fragment.updateProgressDialog(String.format(fragment.getResources().
                                    getString(R.string.verify_measuresname),
                            queue.getExecutedCommands().size() - offsetCounter + 1, totalCount),
                            progressIncrement);

                }
            }
        };
    }

    /**
     * Runs when the download queue ends. On success it gathers every measure's files into parallel
     * byte and name lists and hands them to saveCurrentSelectedRecording. On failure it shows an
     * error toast.
     */
    private Callback<DownloadRecordingFakeCommandQueue> getDownloadSafetyTestsFinishedCallback() {

        final InMemorySafetyTestsFragment fragment = this;
        return new Callback<DownloadRecordingFakeCommandQueue>() {
            @Override
            public void call(DownloadRecordingFakeCommandQueue queue) {

                // A download stopped by the user is neither saved nor reported as an error.
                if (!fragment.isDownloadActive) {
                    return;
                }
                // Success is judged only by whether the last executed command exists and is not in
                // error.
                Command lastCommand = queue.getLastExecutedCommand();
                if (lastCommand != null && !lastCommand.inError()) {
                    // Increments by the full maximum, which the progress bar clamps at its max, so
                    // the bar shows complete before the dialog closes.
                    fragment.updateProgressDialog(null, fragment.progressDialog.getMax());
                    fragment.progressDialog.dismiss();

                    // Both maps are needed because each measure id pairs a header file with a data
                    // file. If either map is missing the download counts as a reading error.
                    if (queue.getMacrotestHeaderFiles() != null && queue.getMacrotestDataFiles() != null) {
                        // Build file bytes array
                        final ArrayList<byte[]> files = new ArrayList<byte[]>();
                        final ArrayList<String> filenames = new ArrayList<String>();

                        // Build meta protocol and protocol
                        MetaProtocol mp = fragment.instrumentConnector.getInstrument()
                                .buildMetaProtocol(fragment.getActivity());
                        // The verify-safety header layout from the instrument's meta protocol.
                        // VerifyHeader uses it to decode each header file.
                        JSONArray dataStructure = mp.getDataStructure(ModuleConfigurator.DATASTRUCTURE_VERIFY_SAFETY_HEADER_KEY);

                        // Each header entry is paired with the data file stored under the same
                        // measure id. A measure missing either file is skipped.
                        for (Map.Entry<Short, File> fileEntry : queue.getMacrotestHeaderFiles().entrySet()) {
                            Short measureId = fileEntry.getKey();
                            File hedFile = fileEntry.getValue();
                            File datFile = queue.getMacrotestDataFiles().get(measureId);

                            if (hedFile != null && datFile != null) {

                                File appFile = null;
                                CachedVerifyCloudItem cloudItem = null;
                                VerifyHeader header = null;
                                // If parsing or building the app file throws IOException, appFile
                                // stays null and the raw .hed and .dat files below are used
                                // instead.
                                try {
                                    // Read header file
                                    byte[] headBytes = FileUtils.read(hedFile);

                                    // As this is a verify module, parse files and generate app file
                                    header = new VerifyHeader(headBytes, dataStructure);
                                    cloudItem = CachedVerifyCloudItem.create(header,
                                            fragment.instrumentConnector.getInstrument());
                                    appFile = cloudItem.getAppFile(fragment.getActivity());
                                } catch (IOException e) {
                                    Log.e(getClass().getSimpleName(), String.format("Error on processing CachedVerifyCloudItem for measure %d", measureId), e);
                                }

                                // Names like "12.hed" and "12.dat" for measure 12 match the entry
                                // names looked for inside the app file and are also used for the
                                // raw fallback.
                                final String hedFilename = String.format("%d.hed", measureId);
                                final String datFilename = String.format("%d.dat", measureId);

                                // When an app file was produced, only the entries with the known
                                // names are copied out of it. Any other entries are ignored.
                                if (appFile != null && appFile.exists()) {

                                    // The empty second argument gives bare attachment names so
                                    // they can be compared with the zip entry names.
                                    final String imageFilename = CachedVerifyCloudItem.getImageFilename(header, "");
                                    final String noteFilename = CachedVerifyCloudItem.getNoteFilename(header, "");
                                    final String audioFilename = CachedVerifyCloudItem.getAudioFilename(header, "");
                                    final String movieFilename = CachedVerifyCloudItem.getMovieFilename(header, "");

                                    // The callback appends each matching entry's bytes and name at
                                    // the same time, which keeps files and filenames aligned index
                                    // by index.
                                    cloudItem.iterateAllFiles(fragment.getActivity(), new ZipUtils.FileEntryRunnable() {
                                        @Override
                                        public void run(CkZipEntry fileEntry) {
                                            CkString fName = new CkString();
                                            fileEntry.get_FileName(fName);
                                            String filename = fName.getString();
                                            if (filename.equals(hedFilename)) {
                                                byte[] data = ZipUtils.readEntryData(fileEntry);
                                                files.add(data);
                                                filenames.add(hedFilename);
                                            } else if (filename.equals(datFilename)) {
                                                byte[] data = ZipUtils.readEntryData(fileEntry);
                                                files.add(data);
                                                filenames.add(datFilename);
                                            } else if (filename.equals(imageFilename)) {
                                                byte[] data = ZipUtils.readEntryData(fileEntry);
                                                files.add(data);
                                                filenames.add(imageFilename);
                                            } else if (filename.equals(noteFilename)) {
                                                byte[] data = ZipUtils.readEntryData(fileEntry);
                                                files.add(data);
                                                filenames.add(noteFilename);
                                            } else if (filename.equals(audioFilename)) {
                                                byte[] data = ZipUtils.readEntryData(fileEntry);
                                                files.add(data);
                                                filenames.add(audioFilename);
                                            } else if (filename.equals(movieFilename)) {
                                                byte[] data = ZipUtils.readEntryData(fileEntry);
                                                files.add(data);
                                                filenames.add(movieFilename);
                                            }
                                        }
                                    });

                                    // The app file only serves as the source of these entries and
                                    // is removed once they are copied.
                                    appFile.delete();
                                } else {
                                    // Fallback without an app file: the raw downloaded files are
                                    // read and then deleted. A read failure logs the error and
                                    // moves on to the next measure.
                                    try {
                                        files.add(FileUtils.read(hedFile));
                                        filenames.add(hedFilename);
                                        hedFile.delete();
                                    } catch (IOException e) {
                                        Log.e(fragment.getClass().getSimpleName(), String.format("Error on reading smartchecked hed file  for measure %d", measureId), e);
                                        continue;
                                    }

                                    // The data file is read only after its header was added. A
                                    // failure here skips the rest of this measure.
                                    try {
                                        files.add(FileUtils.read(datFile));
                                        filenames.add(datFilename);
                                        datFile.delete();
                                    } catch (IOException e) {
                                        Log.e(fragment.getClass().getSimpleName(), String.format("Error on reading smartchecked dat file  for measure %d", measureId), e);
                                        continue;
                                    }
                                }
                            }
                        }

                        // Turns the collected bytes into an array ordered like filenames, which
                        // ZipUtils.createZipFile pairs by index.
                        byte[][] fileBytes = new byte[files.size()][];
                        files.toArray(fileBytes);
                        // false keeps names such as "12.hed" as they are instead of prefixing them
                        // with the hash.
                        fragment.saveCurrentSelectedRecording(CloudItem.Category.verify,
                                fileBytes, filenames.toArray(new String[files.size()]), false);

                    } else {
                        // Toasts must be shown on the UI thread, and the callback may run
                        // elsewhere.
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(fragment.getActivity(),
                                        R.string.message_device_reading_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {

                    // On failure the progress dialog is closed inside the posted runnable, after
                    // the error toast is shown.
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Show error message
                            Toast.makeText(fragment.getActivity(),
                                    R.string.message_device_reading_error,
                                    Toast.LENGTH_LONG).show();

                            // Close progress dialog
                            fragment.progressDialog.dismiss();
                        }
                    });
                }
            }

        };
    }

    // endregion

    private void updateListView(final boolean errorOnGetRecordingInfo,
                                final boolean showMacrotestBusyAlert) {
        // Update UI
        final InMemorySafetyTestsFragment fragment = this;
        // Called from rebuildList after the adapter is filled. It switches from the loading state
        // to either the list or the empty text.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter contents changed, so the ListView is told to redraw before the row
                // count is checked.
                fragment.listAdapter.notifyDataSetChanged();
                fragment.progressBar.setVisibility(View.GONE);

                // Show empty text view if no recording has been found
                if (fragment.listAdapter.getCount() > 0) {
                    fragment.emptyText.setVisibility(View.GONE);
                    fragment.listView.setVisibility(View.VISIBLE);
                } else {
                    fragment.emptyText.setVisibility(View.VISIBLE);
                    fragment.listView.setVisibility(View.GONE);
                }

                // A failed macrotest count shows the alert about the instrument's mode instead of
                // the generic error toast. The two messages never appear together.
                if (showMacrotestBusyAlert) {
                    ((MainActivity) fragment.getActivity()).showAlert(null, R.string.verify_error_instrumentshouldbeindumpmode);
                } else if (errorOnGetRecordingInfo) {
                    Toast.makeText(fragment.getActivity(), R.string.message_get_recording_info_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Replaces any earlier dialog with a fresh horizontal one whose neutral button asks before
     * cancelling the download.
     */
    private void initProgressDialog(final String message) {
        final InMemorySafetyTestsFragment fragment = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the previous dialog first keeps two progress dialogs from stacking up
                // after repeated downloads.
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                }
                fragment.progressDialog = new ProgressDialog(fragment.getActivity());

                fragment.progressDialog.setMessage(message);
                fragment.progressDialog.setCancelable(false);

                fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                fragment.progressDialog.setIndeterminate(false);
                // A null number format hides the "x/y" counter, because the raw units out of
                // 100000 mean nothing to the user.
                fragment.progressDialog.setProgressNumberFormat(null);
                // A large maximum leaves enough resolution for per-block increments. With 100000,
                // even a thousand blocks get about 96 units each.
                fragment.progressDialog.setMax(100000);
                fragment.progressDialog.setProgress(0);

                // A null listener is passed here because the real handler is set on the button
                // after show(). A listener set through setButton would dismiss the dialog as soon
                // as it is pressed.
                fragment.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        fragment.getResources().getString(android.R.string.cancel),
                        (DialogInterface.OnClickListener) null);

                fragment.progressDialog.show();

                // The button exists only after show(), which is why this comes after the show
                // call.
                Button dialogButton = fragment.progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ((MainActivity) fragment.getActivity()).showConfirmDialog(
                                R.string.attenzione,
                                R.string.fermare_dump,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the flag is cleared here. The queue stops on its
                                        // next progress report, and the finished callback then
                                        // returns without saving.
                                        fragment.stopDownloadRecording();
                                        fragment.progressDialog.dismiss();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Clears the shared flag that both download callbacks check. Nothing is sent to the instrument
     * directly.
     */
    private void stopDownloadRecording() {
       this.isDownloadActive=false;
    }

    /**
     * Resolves the string resource on the calling thread before posting the update.
     */
    private void updateProgressDialog(int messageId, int progress) {
        String strMessage = getResources().getString(messageId);
        updateProgressDialog(strMessage, progress);
    }

    private void updateProgressDialog(final String message, final int progress) {
        final InMemorySafetyTestsFragment fragment = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.progressDialog.setMessage(message);
                // Progress is relative: each call adds to the current value instead of setting it,
                // so the callers' increments add up over the download.
                fragment.progressDialog.incrementProgressBy(progress);
            }
        });
    }

    /**
     * Builds the list from a finished recording-info query. The same callback is reused after
     * deletions to refresh the list.
     */
    private Callback<ICommandQueue> getAskSafetyTestsInfoFinishedCallback() {
        final InMemorySafetyTestsFragment fragment = this;
        return new Callback<ICommandQueue>() {
            @Override
            public void call(final ICommandQueue queue) {
                // Queues finish on the connector's thread; the list adapter may only change on the UI thread.
                fragment.getActivity().runOnUiThread(new Runnable() { @Override public void run() { rebuildList(queue); } });
            }

            // Runs on the UI thread. It clears the adapter, adds one row per recording info, then
            // lets updateListView choose between the list, the empty text and any error message.
            private void rebuildList(ICommandQueue queue) {

                // Any failed command marks the query as failed, but rows from commands that
                // succeeded are still shown.
                boolean errorOnGetRecordingInfo = false;
                boolean showMacrotestBusyAlert = false;

                // Clear list adapter
                fragment.listAdapter.clear();

                // Analyze executed commands
                for (Command executedCommand : queue.getExecutedCommands()) {
                    if (executedCommand.inError()) {
                        errorOnGetRecordingInfo = true;
                        // This failure also raises the instrument-mode alert, which updateListView
                        // shows instead of the generic error toast.
                        if (executedCommand instanceof NumberOfRecordingsForMacrotestCommand) {
                            showMacrotestBusyAlert = true;
                        }
                    } else if (executedCommand instanceof RecordingInfoCommand) {
                        // An info command without a payload adds no row.
                        PayloadRecInfo item = ((RecordingInfoCommand) executedCommand).getInfo();
                        if (item != null) {
                            HashMap<String, String> itemMap = new HashMap<String, String>();

                            // Add title
                            ArrayList<String> titleParts = new ArrayList<String>();
                            String titleLabel;
                            // An empty label falls back to the localized name of the recording's
                            // data type.
                            if (item.getLabel() != null && !item.getLabel().isEmpty()) {
                                titleLabel = item.getLabel();
                            } else {
                                titleLabel = fragment.getResources()
                                        .getString(item.getDataType().getResourceLabel());
                            }
                            titleParts.add(titleLabel);
                            // Adds the total integration time when it is positive. Example: a
                            // duration of 60 with a number of 5 appends "300 s", giving "Label -
                            // 300 s".
                            if (item.getIntegrationPeriodDuration() * item.getIntegrationPeriodNumber() > 0) {
                                titleParts.add(String.format("%1$d s", item.getIntegrationPeriodDuration() * item.getIntegrationPeriodNumber()));
                            }
                            itemMap.put("title", StringUtils.join(titleParts, " - "));

                            // Add subtitle (date)
                            Date itemDate = item.getDate();
                            // An undated recording gets null subtitle and timestamp values. The
                            // adapter hides the empty subtitle and the comparator sorts the row
                            // after dated rows.
                            if (itemDate == null) {
                                itemMap.put("subtitle", null);
                                itemMap.put("timestamp", null);
                            } else {
                                itemMap.put("subtitle", DateUtils.formatDate(itemDate, "dd/MM/yyyy HH:mm"));
                                itemMap.put("timestamp", DateUtils.formatDate(itemDate, "yyyyMMddHHmmss"));
                            }
                            // Add record index
                            itemMap.put("record_index", String.valueOf(item.getRecordingIndex()));
                            // The map key is the same string that the click handler reads back
                            // from the row.
                            fragment.payloadMap.put(itemMap.get("record_index"), item);

                            fragment.listAdapter.add(itemMap);
                        }
                    }
                }
                // Called from inside the UI-thread runnable; updateListView posts again, and the
                // posted runnable runs immediately there.
                fragment.updateListView(errorOnGetRecordingInfo, showMacrotestBusyAlert);
            }
        };
    }

    /**
     * Shows the query's completion as a percentage of the commands already executed.
     */
    private Callback<ICommandQueue> getAskSafetyTestsInfoProgressCallback() {
        final InMemorySafetyTestsFragment fragment = this;
        return new Callback<ICommandQueue>() {
            @Override
            public void call(ICommandQueue queue) {
                // The total is what has run plus what is still queued, so it stays right even if
                // the queue grows during the query.
                int total = (queue.getExecutedCommands().size() + queue.count());
                // Example: 3 executed and 1 still queued gives 3 / 4 * 100 = 75, shown as "75%".
                final Float progress = Float.valueOf(queue.getExecutedCommands().size()) / Float.valueOf(total) * 100;
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.progressText.setText(String.format("%.0f%%", progress));
                    }
                });
            }
        };
    }

    /**
     * Asks the user for a name, then stores the files as a zip app file of a new local cloud item.
     * The parallel files and filenames arrays must have the same length and order.
     */
    private void saveCurrentSelectedRecording(final CloudItem.Category category,
                                              final byte[][] files, final String[] filenames,
                                              final boolean areFileExtension) {
        // Asks user for the filename to associate with the recording
        final InMemorySafetyTestsFragment fragment = this;
        // The method is called from a connector callback, so the dialog is built on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getActivity());
                alertBuilder.setTitle(fragment.getResources().getString(
                        R.string.salvataggioregistrazione_titolo));
                // The text field starts empty. Leaving it empty produces the time-based default
                // name below.
                final EditText input = new EditText(fragment.getActivity());
                alertBuilder.setView(input);
                alertBuilder.setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Replace special characters in filename
                        String filename = input.getText().toString()
                                .replace("\\", "").replace("/", "").replace("%", "").trim();

                        // Create date object for personal filename
                        final Date now = new Date();

                        // Override filename
                        if (filename.isEmpty()) {
                            // The default name is "rec " followed by the current day, month, year
                            // and time, so unnamed recordings can still be told apart.
                            filename = String.format("rec %1$td-%1$tm-%1$tY %1$tH:%1$tM:%1$tS", now);
                        }

                        // The instrument supplies the unique code for the hash tag and the cid the
                        // new item is linked to.
                        Instrument instrument = fragment.instrumentConnector.getInstrument();

                        // Build hash tag
                        final String hash = CloudItem.buildHashTag(filename, now, instrument.getUniqueCode());

                        // Create a fake cloud item and save app file in app storage
                        LocalCloudItem.Cursor cursor = new LocalCloudItem.Cursor(
                                LocalCloudItem.generateLocalCid(),
                                null, now, category,
                                hash, instrument.getCid(), filename, "",
                                CloudItem.Status.PUBLISHING);
                        // Places the cursor on its single row so that CloudItem.create can read
                        // the values passed above.
                        cursor.moveToFirst();

                        // Create cloud item and save app file
                        CloudItemsHelper cloudItemHelper = new CloudItemsHelper();
                        // The database entry is saved before its zip exists. The catch below
                        // removes it again if building or writing the zip fails.
                        CloudItem savedItem = cloudItemHelper.saveCloudItem(
                                fragment.getActivity(), CloudItem.create(cursor));
                        try {
                            String[] vFileNames = new String[files.length];
                            // true prefixes each name with the hash, so "3.hed" with hash "h"
                            // becomes "h.3.hed". false keeps names unchanged, which is what the
                            // download path passes.
                            if (areFileExtension) {
                                for (int i = 0; i < filenames.length; i++) {
                                    vFileNames[i] = String.format("%s.%s", hash, filenames[i]);//export with proper filename
                                }
                            } else {
                                for (int i = 0; i < filenames.length; i++) {
                                    vFileNames[i] = filenames[i];//export with proper filename
                                }
                            }
                            // Create zip file
                            byte[] zipBytes = ZipUtils.createZipFile(fragment.getActivity(),
                                    files, vFileNames);
                            // Writes the zip bytes as the saved item's app file. An IOException
                            // from this or from building the zip leads to the cleanup below.
                            savedItem.saveAppFile(fragment.getActivity(), zipBytes);
                        } catch (IOException e) {
                            // Deleting the entry keeps a database row from pointing to an app file
                            // that was never written.
                            cloudItemHelper.deleteCloudItem(fragment.getActivity(), savedItem);
                            Log.e(fragment.getClass().getName(), Log.getStackTraceString(e));
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(fragment.getActivity(),
                                            R.string.recording_saving_error_message,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // The dialog is closed whether saving succeeded or failed. A failure is
                        // reported only through the toast.
                        dialog.dismiss();
                    }
                });
                // This dialog has no negative button and is still cancelable, so the user can back
                // out without saving.
                alertBuilder.show();
            }
        });
    }

    private void deleteLast() {
        // Needs a connector and at least one listed recording. Otherwise the click does nothing
        // and no dialog opens.
        if (this.instrumentConnector != null && this.listAdapter != null && listAdapter.getCount() > 0) {
            // Delete last recording
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(getResources().getString(R.string.attenzione));
            alertBuilder.setMessage(getResources().getString(R.string.elimina_ultimaregistrazione_alert));
            alertBuilder.setCancelable(false);

            final InMemorySafetyTestsFragment fragment = this;

            alertBuilder.setPositiveButton(getResources().getString(R.string.si),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Show progress view
                            fragment.progressBar.setVisibility(View.VISIBLE);
                            // Once the instrument confirms, the callback runs a fresh info query.
                            // Its finished callback rebuilds the list and hides the progress bar
                            // again.
                            fragment.instrumentConnector.askDeleteLastRecording(
                                    new ICommandCallback<RecordingsDeleteLastCommand>() {
                                @Override
                                public void call(RecordingsDeleteLastCommand command) {

                                    // Refresh list
                                    fragment.instrumentConnector.askSafetyTestsInfo(
                                            fragment.getAskSafetyTestsInfoFinishedCallback(),
                                            fragment.getAskSafetyTestsInfoProgressCallback());
                                }
                            });
                            dialog.dismiss();
                        }
                    });

            alertBuilder.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

    private void deleteAll() {
        // Same guard as deleteLast: with no connector or an empty list the button is ignored.
        if (this.instrumentConnector != null && this.listAdapter != null && listAdapter.getCount() > 0) {
            // Delete all recordings
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(getResources().getString(R.string.attenzione));
            alertBuilder.setMessage(getResources().getString(R.string.elimina_registrazioni_alert));
            alertBuilder.setCancelable(false);

            final InMemorySafetyTestsFragment fragment = this;

            alertBuilder.setPositiveButton(getResources().getString(R.string.si),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Show progress view
                            fragment.progressBar.setVisibility(View.VISIBLE);
                            // As with deleteLast, the list is refreshed by a new info query once
                            // the delete command completes, whether or not it succeeded.
                            fragment.instrumentConnector.askDeleteAllRecording(
                                    new ICommandCallback<RecordingsDeleteAllCommand>() {
                                @Override
                                public void call(RecordingsDeleteAllCommand command) {

                                    // Refresh list
                                    fragment.instrumentConnector.askSafetyTestsInfo(
                                            fragment.getAskSafetyTestsInfoFinishedCallback(),
                                            fragment.getAskSafetyTestsInfoProgressCallback());
                                }
                            });
                            dialog.dismiss();
                        }
                    });

            alertBuilder.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

}
