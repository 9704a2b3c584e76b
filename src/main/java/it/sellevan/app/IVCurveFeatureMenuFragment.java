/*
 * Lists the IV plants reported by the connected instrument and downloads the IV curve of the one
 * the user picks. Each time the fragment is shown it asks the connector for the plant list. The
 * reply becomes IVPlant objects, which the connector filters; the result is then rebuilt into a
 * cardinality-keyed map and adapter rows on the UI thread. A confirmed row click opens a progress
 * dialog and starts the download with three callbacks: init sets the bar's size, update advances
 * it per executed queue, and finish fills it and saves the bytes. The isDownloadActive flag is
 * shared by the cancel button and the finish callback, so a cancelled download is discarded
 * instead of saved.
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
import android.widget.ListView;

import com.pelsavik.android.Callback;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.IVPlant;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.ICommandQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;

public class IVCurveFeatureMenuFragment extends LeftDrawerMenuFragment {

    private View               deleteLastButton, deleteAllButton, progressBar, emptyText;
    private ListView           listView;
    private ProgressDialog     progressDialog;
    /**
     * Lets a clicked row's "cardinality" string be turned back into its IVPlant; if two plants
     * share a cardinality, the later one replaces the earlier in the map while both rows stay in
     * the adapter.
     */
    private HashMap<Integer,
            IVPlant>           plantsMap     = new HashMap<>();
    /**
     * Filtered plant list last delivered by the connector; buildMap reads it on the UI thread.
     */
    private ArrayList<IVPlant> plants;
    private SectionedListAdapter listAdapter;

    private InstrumentConnector instrumentConnector;

    /**
     * Set when the user confirms a download, and cleared by stopDownloadRecording or when there is
     * no connector; the finished callback saves data only while it is true.
     */
    private boolean isDownloadActive;

    /**
     * Must be called before the fragment is shown, because onShow and getActionBarText dereference
     * the connector without a null check.
     */
    public void setInstrumentConnector(InstrumentConnector instrumentConnector) {
        this.instrumentConnector = instrumentConnector;
    }

    @Override
    protected int getLayout() {
        return R.layout.iv_curve_menu_fragment;
    }

    @Override
    protected String getActionBarText(String prevTitle) {
        // With an attached instrument the title is "<instrument name> - <feature label>",
        // otherwise the caller's previous title is kept.
        return instrumentConnector.getInstrument() != null ? String.format("%s - %s", instrumentConnector.getInstrument().getName(),
                getResources().getString(R.string.iv_curve_instrument_feature)) : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Starts in the loading state: spinner visible, empty text and list hidden until
        // updateListView decides which one to show.
        plants = new ArrayList<>();
        progressBar = view.findViewById(R.id.iv_curve_menu_progress);
        progressBar.setVisibility(View.VISIBLE);

        emptyText = view.findViewById(R.id.iv_curve_menu_text_empty);
        emptyText.setVisibility(View.GONE);

        listView = (ListView)view.findViewById(R.id.iv_curve_menu_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);
        listView.setVisibility(View.GONE);

        final IVCurveFeatureMenuFragment fragment = this;

        listAdapter = new SectionedListAdapter(getActivity(), R.layout.list_item_title, new String[]{"title"}, new int[]{R.id.list_item_title});
        listAdapter.setHideViewOnNull(true);
        // Rows are ordered by cardinality parsed as an integer, so "10" sorts after "2", which a
        // plain string comparison would reverse.
        listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Integer.valueOf(lhs.get("cardinality")).compareTo(Integer.valueOf(rhs.get("cardinality")));
            }
        });
        // The adapter hands over the row's key/value map, which onItemClickListener uses to find
        // the plant.
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View view, HashMap<String, String> item, int position) {
                fragment.onItemClickListener(parent, view, item, position);
            }
        });

        listView.setAdapter(listAdapter);

        deleteLastButton = view.findViewById(R.id.fragment_iv_curve_menu_deletelast);
        deleteLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        deleteAllButton = view.findViewById(R.id.fragment_iv_curve_menu_deleteall);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Clears the highlight left from an earlier selection before the list is requested again.
        disableItemSelected();
        instrumentConnector.getIVPlantsList(getIVPlantsListCallback());
    }

    @Override
    protected void onHide() {
        // Returns the view to the loading state and drops old rows, so the next onShow starts from
        // the spinner rather than stale data.
        disableItemSelected();

        plantsMap.clear();
        listAdapter.clear();

        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        super.onHide();
    }

    private Callback<ICommandQueue> getIVPlantsListCallback() {
        final IVCurveFeatureMenuFragment fragment = this;

        return new com.pelsavik.android.Callback<ICommandQueue>() {
            @Override
            public void call(ICommandQueue queue) {
                // Only the received payload of the first executed command is read; it carries the
                // plant list.
                ArrayList<Command> commands = new ArrayList<>(queue.getExecutedCommands());
                final ArrayList<IVPlant> plants = new ArrayList<>();

                byte[] payloadRX = commands.get(0).getPayloadRX();

                // Each received byte becomes one plant, with the byte widened to a signed int as
                // its cardinality.
                for (int cardinality : payloadRX) {
                    plants.add(new IVPlant(getResources(), cardinality));
                }

                // Only the list returned through this callback reaches the fragment's plants
                // field; the local list here shadows that field.
                instrumentConnector.discardPlantsWithNoMeasures(plants, new Callback<ArrayList<IVPlant>>() {
                    @Override
                    public void call(ArrayList<IVPlant> argument) {
                        // An empty filtered result empties the list, so the empty-list message
                        // shows.
                        fragment.plants = new ArrayList<>(argument);

                        updateListView();
                    }
                });
            }
        };
    }

    private void updateListView() {
        // The callback may arrive off the UI thread, so the map and adapter rows are rebuilt on
        // the UI thread, before notifyDataSetChanged.
        final IVCurveFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.buildMap();
                fragment.listAdapter.notifyDataSetChanged();

                progressBar.setVisibility(View.GONE);

                // The choice between list and empty message is made after the rebuild, using the
                // adapter's current row count.
                if (listAdapter.getCount() > 0) {
                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Both containers are cleared first, so repeated loads replace rows instead of appending
     * duplicates.
     */
    private void buildMap() {
        plantsMap.clear();
        listAdapter.clear();

        for (IVPlant plant : plants) {
            HashMap<String, String> itemMap = new HashMap<>();

            itemMap.put("title", plant.getLabel());
            itemMap.put("cardinality", String.valueOf(plant.getCardinality()));

            plantsMap.put(plant.getCardinality(), plant);
            listAdapter.add(itemMap);
        }
    }

    private void onItemClickListener(ViewGroup parent, View view, HashMap<String, String> item, int position) {
        // Marks the clicked row as checked while the confirmation dialog is open.
        listView.setItemChecked(position, true);

        IVPlant plant = plantsMap.get(Integer.valueOf(item.get("cardinality")));

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getResources().getString(R.string.attenzione));
        alertBuilder.setMessage(getResources().getString(R.string.procedere_dump));
        alertBuilder.setCancelable(false);

        final IVCurveFeatureMenuFragment fragment = this;

        // On "yes" the progress dialog is created before the download starts, so the init callback
        // finds a dialog to make determinate.
        alertBuilder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initProgressDialog(getResources().getString(R.string.download_recording_started_message));

                isDownloadActive = true;

                if (instrumentConnector != null) {
                    if (instrumentConnector.getInstrument().isSolar()) {
                        // The download is started only when the instrument reports isSolar.
                        instrumentConnector.startDownloadIVCurve(
                                plant,
                                getDownloadIVCurveInitProgressCallback(),
                                getDownloadIVCurveUpdateProgressCallback(),
                                getDownloadIVCurveFinishedCallback()
                        );
                    }

                } else {
                    // The click runs on the UI thread, where runOnUiThread executes immediately,
                    // so the dialog created just above already exists and can be dismissed here.
                    isDownloadActive = false;
                    progressDialog.dismiss();
                }

                dialog.dismiss();
            }
        });

        // On "no" nothing is downloaded; the row highlight is only cleared.
        alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.disableItemSelected();
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Replaces any open progress dialog with a new indeterminate one, which stays indeterminate
     * until the init callback supplies the queue count.
     */
    private void initProgressDialog(final String message) {
        final IVCurveFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(true);
                // The button is added with a null listener and its view listener is replaced after
                // show(), because the button view exists only once the dialog is shown; a click
                // then asks for confirmation instead of closing the dialog at once.
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

                progressDialog.show();

                Button dialogButton = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showConfirmDialog(R.string.attenzione, R.string.fermare_dump, new Runnable() {
                            @Override
                            public void run() {
                                fragment.stopDownloadRecording();
                                progressDialog.dismiss();

                            }
                        }, new Runnable() {
                            @Override
                            public void run() { }
                        });
                    }
                });
            }
        });
    }

    /**
     * Called by the connector with the queues it is about to execute, before any of them runs.
     */
    private Callback<ArrayList<ICommandQueue>> getDownloadIVCurveInitProgressCallback() {
        final IVCurveFeatureMenuFragment fragment = this;

        return new Callback<ArrayList<ICommandQueue>>() {
            @Override
            public void call(final ArrayList<ICommandQueue> queuesToExecute) {
                Log.e(getClass().getSimpleName(), "Init determinate ProgressDialog");
                fragment.initProgressDialogWithQueue(queuesToExecute);
            }
        };
    }

    private void initProgressDialogWithQueue(final ArrayList<ICommandQueue> queue) {
        final IVCurveFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setIndeterminate(false);
                // A null format hides the "current/max" number text under the bar.
                progressDialog.setProgressNumberFormat(null);

                // One step per queue plus one final step for the finish callback; for example 4
                // queues give a max of 5, with 4 update steps and the last step added at the end.
                progressDialog.setMax(queue.size() + 1);
                progressDialog.setProgress(0);
                // The button and its listener are reinstalled as in initProgressDialog; confirming
                // here also clears the row highlight.
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

                progressDialog.show();

                Button dialogButton = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showConfirmDialog(R.string.attenzione, R.string.fermare_dump, new Runnable() {
                            @Override
                            public void run() {
                                fragment.stopDownloadRecording();
                                disableItemSelected();

                                progressDialog.dismiss();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() { }
                        });
                    }
                });
            }
        });
    }

    private Callback<Boolean> getDownloadIVCurveUpdateProgressCallback() {
        final IVCurveFeatureMenuFragment fragment = this;

        return new Callback<Boolean>() {
            @Override
            public void call(Boolean commandQueueExecuted) {
                // Only a true value, meaning a queue finished executing, advances the bar.
                if (commandQueueExecuted) {
                    Log.e(getClass().getSimpleName(), "Update determinate ProgressDialog");
                    fragment.updateProgressDialog();
                }
            }
        };
    }

    private Callback<ArrayList<Byte>> getDownloadIVCurveFinishedCallback() {
        final IVCurveFeatureMenuFragment fragment = this;

        return new Callback<ArrayList<Byte>>() {
            @Override
            public void call(ArrayList<Byte> downloadedIVIDataArrayList) {
                // A download stopped by the user is not saved.
                if (!isDownloadActive) {
                    instrumentConnector.clearDownloadedIVIData();
                    return;
                }
                Log.e(getClass().getSimpleName(), "Bytes downloaded!! Building CloudItem..");
                // Adding the whole max fills the bar whatever its current value, because the
                // progress is clamped at max.
                progressDialog.incrementProgressBy(progressDialog.getMax());
                progressDialog.dismiss();
                // Unboxes the Byte list into the byte[] that saveIVCurveData takes.
                byte[] downloadedIVIData = ArrayUtils.toPrimitive(downloadedIVIDataArrayList.toArray(new Byte[downloadedIVIDataArrayList.size()]));
                // The connector's download buffer is cleared in both branches, before saving here.
                instrumentConnector.clearDownloadedIVIData();
                IVUtils.saveIVCurveData(fragment.getActivity(),downloadedIVIData,instrumentConnector.getInstrument());
            }
        };
    }

    /**
     * Only clears the local flag, so the finished callback does not save; the connector is not
     * called here.
     */
    private void stopDownloadRecording() {
        isDownloadActive = false;
    }

    private void updateProgressDialog() {
        final IVCurveFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Advances the bar by one step per executed queue, on the UI thread because the
                // callback may arrive elsewhere.
                fragment.progressDialog.incrementProgressBy(1);
            }
        });
    }

    private void disableItemSelected() {
        // Only the currently attached row views can be reset
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).setActivated(false);
        }
    }
}
