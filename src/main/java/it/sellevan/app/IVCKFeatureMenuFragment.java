/*
 * Shows a drawer menu listing the plants on the connected instrument that hold at least one IVCK
 * measure, and lets the user download one plant's data. When the menu is shown, it asks the
 * InstrumentConnector for the plant list. The callback turns each byte of the first executed
 * command's payload into an IVPlant, keeps only plants with measures, and posts a list rebuild to
 * the UI thread. Tapping a row asks for confirmation and then starts the download with three
 * callbacks: one turns the indeterminate progress dialog into a counted one, one advances it for
 * each executed queue, and one saves the bytes. The isDownloadActive flag, cleared when the user
 * confirms Cancel, decides whether the finished bytes are saved or dropped.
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

public class IVCKFeatureMenuFragment extends LeftDrawerMenuFragment {

    private SectionedListAdapter listAdapter;
    private ListView listView;
    private ArrayList<IVPlant> plants;
    /**
     * Keys plants by cardinality so a clicked row, which carries only string fields, can be mapped
     * back to its IVPlant; plants sharing a cardinality keep only the last one added.
     */
    private HashMap<Integer, IVPlant> plantsMap = new HashMap<>();
    private ProgressDialog progressDialog;
    private View progressBar;
    private View emptyText;
    private InstrumentConnector instrumentConnector;
    /**
     * Set true when a download starts and false once the user confirms stopping it; the finished
     * callback reads it to choose between saving and discarding the data.
     */
    private boolean isDownloadActive;
    private View deleteLastButton;
    private View deleteAllButton;

    /**
     * Must be called before the fragment is shown, since getActionBarText, onShow and the download
     * flow dereference the connector.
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
        // Uses the previous title when the connector has no instrument; otherwise shows the
        // instrument name followed by the feature label.
        return (instrumentConnector.getInstrument() != null ?
                String.format("%s - %s", instrumentConnector.getInstrument().getName(), getResources().getString(R.string.ivck_instrument_feature)) :
                prevTitle);
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final IVCKFeatureMenuFragment fragment = this;

        plants = new ArrayList<IVPlant>();

        progressBar = view.findViewById(R.id.iv_curve_menu_progress);
        // Starts in the loading state, with the spinner visible and both the list and the empty
        // text hidden, until updateListView reports the fetched plants.
        progressBar.setVisibility(View.VISIBLE);

        emptyText = view.findViewById(R.id.iv_curve_menu_text_empty);
        emptyText.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.iv_curve_menu_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);
        listView.setVisibility(View.GONE);

        listAdapter = new SectionedListAdapter(getActivity(), R.layout.list_item_title_value, new String[]{"title", "value"}, new int[]{R.id.list_item_title, R.id.list_item_value});
        listAdapter.setHideViewOnNull(true);
        listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // Rows sort by cardinality parsed as an integer, so "10" comes after "9" rather
                // than before it as a string comparison would place it.
                return Integer.valueOf(lhs.get("cardinality")).compareTo(Integer.valueOf(rhs.get("cardinality")));
            }
        });
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View view, HashMap<String, String> item, int position) {
                onItemClickListener(parent, view, item, position);
            }
        });

        listView.setAdapter(listAdapter);

        deleteLastButton = view.findViewById(R.id.fragment_iv_curve_menu_deletelast);
        deleteLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View caller) {
            }
        });

        deleteAllButton = view.findViewById(R.id.fragment_iv_curve_menu_deleteall);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return view;
    }


    @Override
    protected void onShow() {
        super.onShow();

        // Clears row highlights left from a previous visit, then requests the plant list; the rows
        // arrive later, asynchronously, through the callback.
        disableItemSelected();

        instrumentConnector.getIVPlantsList(getIVPlantsListCallback());
    }

    @Override
    protected void onHide() {
        disableItemSelected();

        // Resets to the loading state so the next onShow starts with a spinner and no stale rows.
        plantsMap.clear();
        listAdapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        super.onHide();
    }


    //region Get IV Plants List

    /**
     * This callback is used to get the list of plants from the executed queue, then update the plant list and update the listView.
     */
    private Callback<ICommandQueue> getIVPlantsListCallback() {
        final IVCKFeatureMenuFragment fragment = this;

        return new Callback<ICommandQueue>() {
            @Override
            public void call(final ICommandQueue queue) {
                // Expects at least one executed command and reads only the first one's received
                // payload; each byte becomes one plant, so a three-byte payload yields three
                // plants before filtering.
                ArrayList<Command> commands = new ArrayList<>(queue.getExecutedCommands());
                ArrayList<IVPlant> plants = new ArrayList<>();

                for(byte b : commands.get(0).getPayloadRX()) {
                    plants.add(new IVPlant(getResources(), b));
                }

                // After the connector's discard step, a local filter keeps only plants whose IVCK
                // measure count is above zero, so the list never shows a plant with zero measures.
                instrumentConnector.discardPlantsWithNoIVCKMeasures(plants, new Callback<ArrayList<IVPlant>>() {
                    @Override
                    public void call(final ArrayList<IVPlant> plants) {
                        ArrayList<IVPlant> atLeastOneIVCKPlants = new ArrayList<>();
                        for (IVPlant p : plants) {
                            if (p.getNOfIVCKMeasures() > 0) {
                                atLeastOneIVCKPlants.add(p);
                            }
                        }

                        // The callback parameter shadows the outer local list; the filtered result
                        // is copied into the fragment field that buildMap reads.
                        fragment.plants = new ArrayList<>(atLeastOneIVCKPlants);
                        fragment.updateListView();
                    }
                });
            }
        };
    }
    //endregion


    //region UpdateListView
    private void updateListView() {
        // The callback may arrive off the UI thread, so buildMap and the view updates are both
        // posted to the UI thread.
        final IVCKFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is rebuilt before notifying, and visibility is chosen from its new
                // count: zero rows shows the empty text instead of the list.
                fragment.buildMap();
                fragment.listAdapter.notifyDataSetChanged();
                fragment.progressBar.setVisibility(View.GONE);

                if (fragment.listAdapter.getCount() > 0) {
                    fragment.emptyText.setVisibility(View.GONE);
                    fragment.listView.setVisibility(View.VISIBLE);
                } else {
                    fragment.emptyText.setVisibility(View.VISIBLE);
                    fragment.listView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Clears plantsMap and the adapter first, so repeated calls don't duplicate rows. Each row
     * then gets the plant label as title, the cardinality used for sorting and lookup, and the
     * formatted measure count as value.
     */
    private void buildMap() {
        plantsMap.clear();
        listAdapter.clear();

        for (IVPlant plant : plants) {
            HashMap<String, String> itemMap = new HashMap<String, String>();
            itemMap.put("title", plant.getLabel());
            itemMap.put("cardinality", String.valueOf(plant.getCardinality()));
            itemMap.put("value", String.format(getString(R.string.iv_n_of_measures), plant.getNOfIVCKMeasures()));

            plantsMap.put(plant.getCardinality(), plant);
            listAdapter.add(itemMap);
        }
    }

    //endregion


    //region OnItemClickListener
    private void onItemClickListener(final ViewGroup parent, final View view, final HashMap<String, String> item, final int position) {
        // Marks the tapped row as checked in single-choice mode, then resolves the plant through
        // the row's cardinality string.
        listView.setItemChecked(position, true);

        final IVPlant plant = plantsMap.get(Integer.valueOf(item.get("cardinality")));

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getResources().getString(R.string.attenzione));
        alertBuilder.setMessage(getResources().getString(R.string.procedere_dump));
        // Not cancelable, so the user must answer Yes or No.
        alertBuilder.setCancelable(false);
        final IVCKFeatureMenuFragment fragment = this;

        alertBuilder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes first opens an indeterminate dialog, which is shown until the init-progress
                // callback reports how many queues will run.
                initProgressDialog(fragment.getResources().getString(R.string.download_recording_started_message));
                isDownloadActive = true;

                if (instrumentConnector != null) {
                    // The download is started only when the attached instrument reports isSolar.
                    if (instrumentConnector.getInstrument().isSolar()) {
                        instrumentConnector.startDownloadIVCK(plant, getDownloadIVCKInitProgressCallback(), getDownloadIVCKUpdateProgressCallback(), getDownloadIVCKFinishedCallback());
                    }
                } else {
                    // Without a connector, the flag is reset and the just-opened dialog is closed.
                    isDownloadActive = false;
                    fragment.progressDialog.dismiss();
                }

                dialog.dismiss();
            }
        });

        alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No clears the row highlight that was set on tap.
                disableItemSelected();
                dialog.dismiss();
            }
        });

        alertBuilder.create().show();
    }

    /**
     * Receives the queues the download will run; the dialog becomes counted with a max of queues +
     * 1, so 4 queues give a max of 5.
     */
    private Callback<ArrayList<ICommandQueue>> getDownloadIVCKInitProgressCallback() {
        final IVCKFeatureMenuFragment fragment = this;

        return new Callback<ArrayList<ICommandQueue>>() {
            @Override
            public void call(final ArrayList<ICommandQueue> queuesToExecute) {
                Log.e(getClass().getSimpleName(), "Init determinate ProgressDialog");
                fragment.initProgressDialogWithQueue(queuesToExecute);
            }
        };
    }

    private Callback<Boolean> getDownloadIVCKUpdateProgressCallback() {
        final IVCKFeatureMenuFragment fragment = this;

        return new Callback<Boolean>() {
            @Override
            public void call(final Boolean commandQueueExecuted) {
                // Only a true report advances the bar by one step; false reports leave it
                // unchanged.
                if (commandQueueExecuted) {
                    Log.e(getClass().getSimpleName(), "Update determinate ProgressDialog");
                    fragment.updateProgressDialog();
                }
            }

        };
    }

    private Callback<ArrayList<Byte>> getDownloadIVCKFinishedCallback() {
        final IVCKFeatureMenuFragment fragment = this;

        return new Callback<ArrayList<Byte>>() {
            @Override
            public void call(final ArrayList<Byte> downloadedDataArrayList) {
                // A download stopped by the user is not saved.
                if (!fragment.isDownloadActive) {
                    // Both the stop path and the save path clear the connector's downloaded data.
                    fragment.instrumentConnector.clearDownloadedIVIData();
                    return;
                }
                Log.e(getClass().getSimpleName(), "Bytes downloaded! Building CloudItem..");

                // Adding the full max pushes the bar to completion from whatever step it reached,
                // because ProgressBar clamps progress to max.
                fragment.progressDialog.incrementProgressBy(fragment.progressDialog.getMax());
                fragment.progressDialog.dismiss();

                // Unboxes the Byte list into a new primitive array before the connector buffer is
                // cleared, then saves it with the instrument's details.
                byte[] downloadedData = ArrayUtils.toPrimitive(downloadedDataArrayList.toArray(new Byte[downloadedDataArrayList.size()]));
                fragment.instrumentConnector.clearDownloadedIVIData();
                IVUtils.saveIVCKData(getActivity(), downloadedData, fragment.instrumentConnector.getInstrument());
            }
        };
    }

    /**
     * Replaces any existing progress dialog with a new indeterminate horizontal one, built on the
     * UI thread.
     */
    private void initProgressDialog(final String message) {
        final IVCKFeatureMenuFragment fragment = this;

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
                // The button is added with a null listener and gets a view listener only after
                // show(), because getButton returns it only once the dialog is shown. A view
                // listener also keeps the dialog open until the user confirms.
                progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                progressDialog.show();

                Button dialogButton = progressDialog.getButton(ProgressDialog.BUTTON_NEUTRAL);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).showConfirmDialog(R.string.attenzione, R.string.fermare_dump, new Runnable() {
                            @Override
                            public void run() {
                                fragment.stopDownloadRecording();
                                fragment.progressDialog.dismiss();
                            }
                        }, new Runnable() {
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
     * Switches the dialog created by initProgressDialog to determinate mode; a null number format
     * hides the count text.
     */
    private void initProgressDialogWithQueue(final ArrayList<ICommandQueue> queues) {
        final IVCKFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setMax(queues.size() + 1);
                progressDialog.setProgress(0);
                // The Cancel listener is attached again here; unlike the first dialog, confirming
                // here also clears the row highlight.
                progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                progressDialog.show();

                Button dialogButton = progressDialog.getButton(ProgressDialog.BUTTON_NEUTRAL);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).showConfirmDialog(R.string.attenzione, R.string.fermare_dump, new Runnable() {
                            @Override
                            public void run() {
                                fragment.stopDownloadRecording();
                                fragment.disableItemSelected();
                                fragment.progressDialog.dismiss();
                            }
                        }, new Runnable() {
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
     * Only lowers the flag; the finished callback later sees it false and discards the data
     * instead of saving it.
     */
    private void stopDownloadRecording() {
        isDownloadActive = false;
    }

    private void updateProgressDialog() {
        final IVCKFeatureMenuFragment fragment = this;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Advances one step on the UI thread, since the progress callback may run
                // elsewhere.
                fragment.progressDialog.incrementProgressBy(1);
            }
        });
    }

    private void disableItemSelected() {
        // only the visible rows exist as child views
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Clears the activated state of each visible row.
            listView.getChildAt(i).setActivated(false);
        }
    }

    //endregion
}
