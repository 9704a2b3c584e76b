/*
 * Lists the panel configurations stored in an instrument's IV database and lets the user add one
 * or delete them all. onShow asks the connector for the entry count through getIVDB; its callback
 * downloads the entries for solar instruments, and the download callback parses each reply into an
 * IVPanelConfiguration. updateListView then rebuilds the adapter rows on the UI thread, and
 * panelsMap links each row map to its panel for clicks. Adding goes through
 * IVChangePanelDialogFragment and setNewPanel, which uploads the entry; both adding and delete-all
 * end by calling getIVDB again, so the list always shows what the instrument reports.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.android.Callback;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.IVPanelConfiguration;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.ICommandQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

public class IVDBFeatureMenuFragment extends LeftDrawerMenuFragment {

    /**
     * Cap checked against the adapter's row count in addNewPanel: with 30 rows the alert is shown
     * instead of the add dialog.
     */
    private static int MAX_ALLOWED_PANELS_IN_MEMORY = 30;

    /**
     * getActionBarText and setNewPanel use this without a null check, so it must be set through
     * setInstrumentConnector before those run; onShow and the buttons skip their work when it is
     * null.
     */
    private InstrumentConnector instrumentConnector;

    private ListView listView;
    private View progressBar;
    private View emptyText;

    private SectionedListAdapter listAdapter;
    /**
     * Filled by the download callback and read by buildMap; both callbacks clear it before
     * writing.
     */
    private ArrayList<IVPanelConfiguration> panels;
    /**
     * Keys are the row maps given to the adapter, and HashMap compares them by content, so two
     * panels with the same title and subtitle share one key and the later one wins.
     */
    private HashMap<HashMap<String, String>, IVPanelConfiguration> panelsMap;

    /**
     * Kept so setNewPanel can dismiss the dialog once values come back.
     */
    IVChangePanelDialogFragment changePanelDialog;

    private View addNewButton;
    private View deleteAllButton;

    public IVDBFeatureMenuFragment() {
        super();
    }

    public void setInstrumentConnector(InstrumentConnector ic) {
        this.instrumentConnector = ic;
    }

    @Override
    protected int getLayout() {
        return R.layout.iv_curve_menu_fragment;
    }

    @Override
    protected String getActionBarText(String actionBarText) {

        // With an instrument the title reads "<instrument name> - <feature string>"; without one
        // the caller's text is kept.
        return (instrumentConnector.getInstrument() != null) ? String.format("%s - %s", instrumentConnector.getInstrument().getName(), getResources().getString(R.string.ivdb_instrument_feature)):actionBarText;
    }


    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // New, empty collections for each created view, so nothing carries over from an earlier
        // view.
        panels = new ArrayList<>();
        panelsMap = new HashMap<>();

        progressBar = view.findViewById(R.id.iv_curve_menu_progress);
        // The progress bar stays visible until updateListView runs.
        progressBar.setVisibility(View.VISIBLE);

        emptyText = view.findViewById(R.id.iv_curve_menu_text_empty);
        ((TextView)emptyText).setText(getString(R.string.no_panel_stored));
        emptyText.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.iv_curve_menu_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);
        listView.setVisibility(View.GONE);

        // Each row map's "title" and "subtitle" values go to the two TextViews, in that order.
        listAdapter = new SectionedListAdapter(getActivity(), R.layout.list_item_title_subtitle, new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle});

        listAdapter.setHideViewOnNull(true);

        // Rows are ordered by their title with case-sensitive String ordering.
        listAdapter.setObjectComparator(
                new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> item1, HashMap<String, String> item2) {
                        return item1.get("title").compareTo(item2.get("title"));
                    }
                }
        );

        // Lets the anonymous listeners below call this fragment's private methods.
        final IVDBFeatureMenuFragment fragment = this;

        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup itemView, View subView, final HashMap<String, String> itemData, int itemPosition) {
                fragment.onItemClickListener(itemView, subView, itemData, itemPosition);
            }
        });

        listView.setAdapter(listAdapter);

        view.findViewById(R.id.fragment_iv_curve_menu_buttons).setVisibility(View.VISIBLE);

        addNewButton = view.findViewById(R.id.fragment_iv_curve_menu_addnew);
        addNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fragment.addNewPanel();
            }
        });

        // Only the add and delete-all buttons are active here; delete-last is hidden.
        view.findViewById(R.id.fragment_iv_curve_menu_deletelast).setVisibility(View.GONE);

        deleteAllButton = view.findViewById(R.id.fragment_iv_curve_menu_deleteall);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                fragment.deleteAllPanels();

            }
        });

        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Without a connector nothing is loaded and the progress bar stays up.
        if (instrumentConnector != null) {

            instrumentConnector.getIVDB(getIVDBCallback());
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Clears all data so the next onShow starts empty, and restores the loading look until the
        // reload reaches updateListView.
        panels.clear();
        panelsMap.clear();
        listAdapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private Callback<ICommandQueue> getIVDBCallback() {

        return new Callback<ICommandQueue>() {
            @Override
            public void call(ICommandQueue param) {
                // The entry count is the first payload byte of the first executed command; the
                // cast keeps the byte's sign, so a raw 0x80 reads as -128 and takes the empty
                // branch.
                ArrayList<Command> commands = new ArrayList<>(param.getExecutedCommands());

                int nOfDBEntry = (int) commands.get(0).getPayloadRX()[0];
                Log.e(this.getClass().getSimpleName(), "N° entry del DB: " + nOfDBEntry);
                // With entries, the download starts only for a solar instrument; otherwise no
                // further callback follows and the view is left as it is.
                if (nOfDBEntry > 0) {
                    // SOLO PER I PVCM SOLARI

                    if( (instrumentConnector != null) && (instrumentConnector.getInstrument().isSolar()) ) {

                        instrumentConnector.downloadIVDB(nOfDBEntry, getDownloadIVDBCallback());
                    }
                }
                else {

                    // No entries: the list is emptied and updateListView shows the empty text.
                    panels.clear();
                    updateListView();
                }
            }
        };
    }

    private Callback<ICommandQueue> getDownloadIVDBCallback() {

        return new Callback<ICommandQueue>() {

            @Override
            public void call(ICommandQueue queue) {

                // Layout scheme for one module description, fetched once per download and shared
                // by every entry's parse.
                final JSONArray moduleDescrStructureScheme = instrumentConnector.getInstrument().getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVMODULE_DESC);

                final ArrayList<Command> commands = new ArrayList<>(queue.getExecutedCommands());

                // Replaces the list rather than appending to it, so a reload never duplicates
                // panels.
                panels.clear();

                for(Command cmd: commands) {

                    // Each executed command carries one database entry in its received payload.
                    byte[] payloadRX = cmd.getPayloadRX();

                    byte status = payloadRX[0];

                    if(status == (byte) 0x01) {
                    }

                    // the first byte is a status byte, the module data follows it
                    byte[] ivModuleData = ArrayUtils.subarray(payloadRX, 1, payloadRX.length);

                    // A failed parse drops only that entry; the loop goes on with the next
                    // command.
                    try {

                        IVPanelConfiguration panelConfiguration = new IVPanelConfiguration(ivModuleData, moduleDescrStructureScheme, getResources());

                        panels.add(panelConfiguration);

                    }
                    catch (Exception e) {
                        // entries that cannot be parsed are skipped
                    }
                }

                // This may run on the callback's thread; updateListView moves the view work onto
                // the UI thread.
                updateListView();
            }
        };
    }

    /**
     * The rows are rebuilt and the views changed in one post with runOnUiThread, so the list never
     * lays out rows the adapter no longer holds.
     */
    private void updateListView() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // buildMap runs before notifyDataSetChanged so the adapter count tested below
                // already includes the new rows.
                buildMap();
                listAdapter.notifyDataSetChanged();

                progressBar.setVisibility(View.GONE);

                // The empty text and the list are shown alternately, decided by whether any row
                // was built.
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
     * Rebuilds the adapter rows from panels and adds one panelsMap entry per row; panelsMap is
     * emptied only in onHide.
     */
    private void buildMap() {

        listAdapter.clear();

        for(IVPanelConfiguration panel: panels) {

            HashMap<String, String> itemMap = new HashMap<>();
            itemMap.put("title", panel.getLabelPVModule());
            // String.format uses the default locale, and the cast truncates: Pmax 250.7, Voc
            // 37.456, Isc 8.914 give "Pmax: 250W Voc: 37.46V Isc: 8.91A", with a comma as decimal
            // mark in some locales.
            itemMap.put("subtitle", String.format("Pmax: %1$dW Voc: %2$.2fV Isc: %3$.2fA", (int) panel.getNominalPMax(), panel.getNominalVOC(), panel.getNominalISC()));
            listAdapter.add(itemMap);

            panelsMap.put(itemMap, panel);
        }
    }

    private void onItemClickListener(ViewGroup itemView, View subView, final HashMap<String, String> itemData, int itemPosition) {

        // Marks the clicked row under the single-choice mode set in onCreateView.
        listView.setItemChecked(itemPosition, true);

        // Found by row content, so the row map must equal one built in buildMap; the host activity
        // must be MainActivity for the cast below.
        IVPanelConfiguration ivPanelConfiguration = panelsMap.get(itemData);

        ((MainActivity) getActivity()).showIVDBEntryDetail(ivPanelConfiguration);
    }

    private void addNewPanel() {

        // listAdapter is null until onCreateView has run.
        if ((instrumentConnector != null) && (listAdapter != null)) {

            if (listAdapter.getCount() >= MAX_ALLOWED_PANELS_IN_MEMORY) {

                ((MainActivity) getActivity()).showAlert(getString(R.string.attenzione), getString(R.string.ivdb_max_panels_in_instrument_memory));
            }
            else {

                // A new dialog each time; setNewPanel later dismisses it and receives the entered
                // values.
                changePanelDialog = new IVChangePanelDialogFragment();

                changePanelDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
                changePanelDialog.setCallerFragment(this);
                changePanelDialog.show(getActivity().getFragmentManager(), "IVParametersListMenuFragment");

            }
        }
    }

    private void deleteAllPanels() {

        if ((instrumentConnector != null) && (listAdapter != null)) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

            alertBuilder.setTitle(getResources().getString(R.string.attenzione));
            alertBuilder.setMessage(getResources().getString(R.string.iv_alert_delete_instrument_db));

            // Not cancelable, so the dialog closes only through its yes or no button.
            alertBuilder.setCancelable(false);

            alertBuilder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The progress bar stays up through the delete and the reload, which ends in
                    // updateListView.
                    progressBar.setVisibility(View.VISIBLE);
                    instrumentConnector.IVDeleteAllPanels(new Callback<ICommandQueue>() {

                        @Override
                        public void call(ICommandQueue param) {

                            instrumentConnector.getIVDB(getIVDBCallback());
                        }
                    });

                    dialog.dismiss();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            AlertDialog alert = alertBuilder.create();

            alert.show();
        }
    }

    /**
     * Dismisses the add dialog, builds a configuration with no raw data, applies the entered
     * values and encodes them for the current instrument; after the upload the whole database is
     * read again instead of adding the panel locally.
     */
    public void setNewPanel(HashMap<String, String> panelConfigMap) {

        if (changePanelDialog != null) {

            changePanelDialog.dismiss();
        }

        progressBar.setVisibility(View.VISIBLE);

        final JSONArray moduleDescrStructureScheme = instrumentConnector.getInstrument().getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVMODULE_DESC);

        // No raw bytes here; setNewPanelConfiguration fills the fields on the next line.
        IVPanelConfiguration ivPanelConfiguration = new IVPanelConfiguration(null, moduleDescrStructureScheme, getResources());

        ivPanelConfiguration.setNewPanelConfiguration(panelConfigMap);

        byte[] dataToSend = IVUtils.encodePanelConfig(getActivity(), ivPanelConfiguration, instrumentConnector.getInstrument());

        instrumentConnector.IVUploadDBEntry(dataToSend, new Callback<ICommandQueue>() {

            @Override
            public void call(ICommandQueue param) {

                instrumentConnector.getIVDB(getIVDBCallback());
            }
        });
    }
}
