/*
 * Adds a SmartCheck transfer screen on top of the verify-measure view. The transfer button
 * downloads the instrument's last macrotest through the InstrumentConnector and turns each
 * matching header/data file pair into a cached cloud item saved to an app file. The last such item
 * is handed to setCloudItem. While no transfer is running, a scheduled task keeps pinging the
 * instrument: it is stopped when a transfer starts or the fragment is hidden, and restarted when
 * the download callback finishes. setInstrumentConnector must be called before the title is built,
 * because getActionBarText reads the connector without a null check.
 */
package it.sellevan.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.FileUtils;

import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.database.models.CachedVerifyCloudItem;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.CommandInfo;
import it.sellevan.app.instruments.commands.DownloadRecordingFakeCommandQueue;
import it.sellevan.app.instruments.commands.ICommandCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

public class SmartCheckFragment extends VerifyMeasureFragment {

    private InstrumentConnector instrumentConnector;
    private View listContainer;
    private ScheduledThreadPoolExecutor executor;

    @Override
    protected int getLayout() {
        return R.layout.fragment_smartcheck;
    }

    @Override
    protected String getActionBarText(String previousTitle) {
        // Uses the connected instrument's name as the title, and falls back to the previous title
        // when the connector has no instrument.
        return instrumentConnector.getInstrument() != null ? String.format("%s", instrumentConnector.getInstrument().getName()) : previousTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    public void setInstrumentConnector(InstrumentConnector instrumentConnector) {
        this.instrumentConnector = instrumentConnector;
        // Each time a connector is set, the parent's setVerifyTestCollection is called with null
        // and the array {1, 0, 0}.
        setVerifyTestCollection(null, new int[] {1, 0, 0});
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the parent's onCreateView so they already hold false while it builds the
        // view.
        usingHeaderView = false;
        useSectionHeaders = false;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View transferButton = view.findViewById(R.id.smartcheck_transfer_button);
        final SmartCheckFragment fragment = this;
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.startTransfer();
            }
        });
        listContainer = view.findViewById(R.id.smartcheck_list_container);
        // The list stays hidden until a transfer starts, and onHide hides it again.
        listContainer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onHide() {
        super.onHide();
        listContainer.setVisibility(View.GONE);
        stopKeepAliveInstrument();
    }

    private void startTransfer() {
        // Without a connector and an instrument, pressing the button does nothing.
        if(instrumentConnector != null && instrumentConnector.getInstrument() != null) {
            // Stops the pings and clears the list, the checked state and the main content before
            // downloading; the download callback restarts the pings afterwards.
            stopKeepAliveInstrument();
            listAdapter.clear();
            clearChecked();
            getMainActivity().clearMainContent();
            final SmartCheckFragment fragment = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.listAdapter.notifyDataSetChanged();
                }
            });
            listContainer.setVisibility(View.VISIBLE);
            // The first callback handles the finished queue; the second is empty.
            instrumentConnector.startDownloadLastMeasureMacrotest(getActivity(), new Callback<DownloadRecordingFakeCommandQueue>() {
                @Override
                public void call(DownloadRecordingFakeCommandQueue commands) {
                    Command lastCommand = commands.getLastExecutedCommand();
                    // Success means a last executed command exists and is not in error; otherwise
                    // only an error toast is shown.
                    if(lastCommand != null && !lastCommand.inError()) {
                        MetaProtocol mp = instrumentConnector.getInstrument().buildMetaProtocol(getActivity());
                        JSONArray heading = mp.getDataStructure(ModuleConfigurator.DATASTRUCTURE_VERIFY_SAFETY_HEADER_KEY);
                        CachedVerifyCloudItem cloudItem = null;
                        // Each header file is matched to the data file stored under the same
                        // measure id. A pair is skipped if either file is missing or if a read
                        // fails, and a failed read is logged. The data file is read only after the
                        // header read succeeds.
                        for(Map.Entry<Short, File> headEntry : commands.getMacrotestHeaderFiles().entrySet()) {
                            Short measureId = headEntry.getKey();
                            File verifyHead = headEntry.getValue();
                            File verifyData = commands.getMacrotestDataFiles().get(measureId);
                            if(verifyHead != null && verifyData != null) {
                                byte[] headData;
                                try {
                                    headData = FileUtils.read(verifyHead);
                                } catch (IOException exception) {
                                    headData = null;
                                    Log.e(getClass().getSimpleName(), String.format("Error on read verify head data from %s", verifyHead.getAbsolutePath()), exception);
                                }
                                byte[] verifyTest;
                                if(headData != null) {
                                    try {
                                        verifyTest = FileUtils.read(verifyData);
                                    } catch (IOException exception) {
                                        verifyTest = null;
                                        Log.e(getClass().getSimpleName(), String.format("Error on read verify data from %s", verifyData.getAbsolutePath()), exception);
                                    }
                                    if(verifyTest != null) {
                                        VerifyHeader header = new VerifyHeader(headData, heading);
                                        // cloudItem is overwritten for each usable pair, so only
                                        // the last one in the header map's iteration order reaches
                                        // setCloudItem.
                                        cloudItem = CachedVerifyCloudItem.create(header, instrumentConnector.getInstrument());
                                        File appFile = cloudItem.getAppFile(getActivity());
                                        // An existing app file is kept, so repeating a transfer
                                        // doesn't rewrite it. A save failure is only logged, and
                                        // the item is still used.
                                        if(!appFile.exists()) {
                                            try {
                                                cloudItem.saveAppFile(getActivity(), headData, verifyTest);
                                            } catch (IOException exception) {
                                                Log.e(getClass().getSimpleName(), String.format("Error on saving app file for verify order %d", header.getOrder()), exception);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(cloudItem != null) {
                            setCloudItem(cloudItem);
                        }
                    } else {
                        // Posted through runOnUiThread so the toast shows whichever thread runs
                        // the callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.message_device_reading_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Reached from both the success branch and the error branch, so the pings
                    // resume either way.
                    startKeepAliveInstrument();
                }
            }, new Callback<DownloadRecordingFakeCommandQueue>() {
                @Override
                public void call(DownloadRecordingFakeCommandQueue commands) {

                }
            });
        }
    }

    // Periodically queries the instrument so the connection stays alive
    private void startKeepAliveInstrument() {
        // Only one executor exists at a time, so repeated calls add no second schedule.
        if(executor == null) {
            executor = new ScheduledThreadPoolExecutor(5);
            final SmartCheckFragment fragment = this;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The returned CommandInfo is ignored by the empty callback.
                    fragment.instrumentConnector.askCommandInfo(new ICommandCallback<CommandInfo>() {
                        @Override
                        public void call(CommandInfo info) {
                        }
                    });
                }
            };
            // The first ping runs at once and then repeats every 2 minutes; started at minute 0,
            // it fires at 0, 2, 4 and so on until shutdown.
            executor.scheduleAtFixedRate(runnable, 0, 2, TimeUnit.MINUTES);
        }
    }

    private void stopKeepAliveInstrument() {
        // shutdown blocks further runs but lets a running ping finish. Nulling the field lets
        // startKeepAliveInstrument create a fresh executor next time.
        if(executor != null && !executor.isShutdown() && !executor.isTerminated() && !executor.isTerminating()) {
            executor.shutdown();
            executor = null;
        }
    }
}
