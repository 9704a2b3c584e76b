/*
 * Lists the analysis functions available for one cloud item, chosen by whether it is a snapshot or
 * a recording. Clicking a row opens its function, mostly by sending a local broadcast that carries
 * the item or its module configuration. The anomalies and EN50160 rows depend on a module
 * configuration that arrives later through a static broadcast receiver, and the static instance
 * field points that receiver at the fragment between onShow and onHide. setCloudItem must be
 * called before the fragment is shown, because populateListAdapter reads the item's category.
 * onShow fills the list, registers for the configuration, and opens the first row's function.
 */
package it.sellevan.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.EN50160Utils;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.events.LocalBroadcastReceiver;
import it.sellevan.app.events.ModuleConfigReadyIntent;
import it.sellevan.app.events.ShowAnomaliesIntent;
import it.sellevan.app.events.ShowHarmonicsIntent;
import it.sellevan.app.events.ShowPhasorsIntent;
import it.sellevan.app.events.ShowProgrammingSettings;
import it.sellevan.app.events.ShowRMSIntent;
import it.sellevan.app.events.ShowWaveFormIntent;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.utils.UrlManagerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class CloudItemFunctionalityFragment extends LeftDrawerMenuFragment {
    protected ListView listView;
    protected SectionedListAdapter listAdapter;
    protected CloudItem cloudItem;
    /**
     * Each listener is run once, in insertion order, from onDestroy.
     */
    protected ArrayList<Runnable> onDestroyListeners = new ArrayList<Runnable>();
    private ModuleConfigurator moduleConfigurator;
    /**
     * Holds the code of the row whose action last succeeded; clicking a row with that same code
     * again does nothing.
     */
    private ItemCode clickedItemCode = ItemCode.UNDEFINED;
    /**
     * For recordings, both rows are built in populateListAdapter but added to the list only once a
     * module configuration with a header is available.
     */
    private HashMap<String, String> anomaliesListItem;
    private HashMap<String, String> en50160ListItem;
    private enum ItemCode {
        MULTIMETER, WAVEFORM, HARMONICS, PHASOR, ANOMALIES, SETTINGS, EN50160, UNDEFINED,
    }
    /**
     * The static receiver has no fragment of its own, so onShow stores the showing fragment here
     * and onHide clears it.
     */
    private static CloudItemFunctionalityFragment instance = null;
    private static LocalBroadcastReceiver<ModuleConfigReadyIntent> configReadyReceiver =
            new LocalBroadcastReceiver<ModuleConfigReadyIntent>() {
                @Override
                public void onReceiveIntent(Context context, ModuleConfigReadyIntent intent) {
                    // The receiver is registered only between onShow and onHide, so broadcasts
                    // reach the fragment only while instance is set.
                    instance.onModuleConfigReadyIntentReceived(intent.getModuleConfigurator());
                }
            };
    /**
     * Anomalies are added before EN50160, so when both apply the anomalies row comes first.
     */
    protected void onModuleConfigReadyIntentReceived (ModuleConfigurator moduleConfigurator) {
        this.moduleConfigurator = moduleConfigurator;
        addAnomaliesItem();
        addEN50160Item();
    }
    @Override protected int getLayout() { return R.layout.fragment_clouditem_functionality; }
    @Override protected String getActionBarText(String current) {
        return cloudItem != null ? cloudItem.getFilename() : current;
    }
    @Override protected boolean showBackButton() { return true; }
    public void setCloudItem(CloudItem cloudItem) { this.cloudItem = cloudItem; }
    /**
     * The subtitle repeats the title. "code" stores the enum name so the click handler can turn it
     * back with ItemCode.valueOf.
     */
    private HashMap<String, String> buildListItem (ItemCode code, String title, String section) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("title", title);
        item.put("subtitle", title);
        item.put("section", section);
        item.put("code", code.name());
        return item;
    }
    protected SectionedListAdapter initListAdapter () {
        SectionedListAdapter listAdapter = new SectionedListAdapter(getActivity(), R.layout.list_item_title,
                new String[] {"title"}, new int[] {R.id.list_item_title});
        // Rows are grouped under headers taken from their "section" value.
        listAdapter.useSectionHeaders(R.layout.list_section_header, "section", R.id.list_section_header_title);
        return listAdapter;
    }
    protected void addAnomaliesItem () {
        // The row appears only when a header exists and reports at least one anomaly.
        if (moduleConfigurator != null) {
            RecordingHeader recordingHeader = moduleConfigurator.getHeader();
            if (recordingHeader != null && recordingHeader.getNumAnomaliesOccurred() > 0) {
                boolean alreadyAdded = false;
                // Duplicates are found by comparing "code" values, so a repeated configuration
                // broadcast does not add the row twice.
                for (HashMap<String, String> item : listAdapter.getItems()) {
                    if (item.get("code").equals(anomaliesListItem.get("code"))) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    listAdapter.add(anomaliesListItem);
                    final CloudItemFunctionalityFragment fragment = this;
                    // The redraw is posted to the UI thread because this method also runs from the
                    // broadcast receiver.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
    protected void addEN50160Item () {
        // The contains check compares maps by content, so a row with the same keys and values
        // already in the list blocks the add.
        if (moduleConfigurator != null && moduleConfigurator.getHeader() != null && en50160ListItem != null
                && !listAdapter.getItems().contains(en50160ListItem)) {
            listAdapter.add(en50160ListItem);
            listAdapter.notifyDataSetChanged();
        }
    }
    protected void populateListAdapter () {
        // Rows depend on the category. A snapshot gets multimeter, waveform, harmonics and phasor
        // rows. A recording gets waveform and settings rows, and the two calls below add anomalies
        // and EN50160 when a configuration is present. Any other category gets only the waveform
        // row.
        listAdapter.clear();
        String functionalitySectionName = getResources().getString(R.string.registrazione_submenu_section);
        // All rows share one section, whose title depends on the category.
        if (cloudItem.getCategory() == CloudItem.Category.snapshot)
            functionalitySectionName = getResources().getString(R.string.snapshotanalysis);

        if(cloudItem.getCategory() == CloudItem.Category.snapshot){
            HashMap<String, String> multimeterListItem = buildListItem(ItemCode.MULTIMETER, getResources().getString(R.string.snapshotvalueofrmschannel), functionalitySectionName);
            listAdapter.add(multimeterListItem);
        }
        HashMap<String, String> analysisListItem = buildListItem(ItemCode.WAVEFORM, getResources().getString(R.string.registrazione_submenu_analisi), functionalitySectionName);
        if(cloudItem.getCategory() == CloudItem.Category.snapshot){
            // For a snapshot, the waveform row keeps its WAVEFORM code but shows different text.
            analysisListItem.put("title",getResources().getString(R.string.snapshot_formeonda));
            analysisListItem.put("subtitle",getResources().getString(R.string.snapshot_formeonda));
        }
        listAdapter.add(analysisListItem);


        if(cloudItem.getCategory() == CloudItem.Category.snapshot){
            HashMap<String, String> harmonicsListItem = buildListItem(ItemCode.HARMONICS, getResources().getString(R.string.armoniche), functionalitySectionName);
            listAdapter.add(harmonicsListItem);
            HashMap<String, String> phasorsListItem = buildListItem(ItemCode.PHASOR, getResources().getString(R.string.snapshot_fasori), functionalitySectionName);
            listAdapter.add(phasorsListItem);
        }

        if(cloudItem.getCategory() == CloudItem.Category.recording){



            HashMap<String, String> settingsListItem = buildListItem(ItemCode.SETTINGS, getResources().getString(R.string.registrazione_submenu_info), functionalitySectionName);
            listAdapter.add(settingsListItem);


            anomaliesListItem = buildListItem(ItemCode.ANOMALIES, getResources().getString(R.string.flag_anomalies), functionalitySectionName);
            en50160ListItem = buildListItem(ItemCode.EN50160, getResources().getString(R.string.en50160), functionalitySectionName);
        }

        // moduleConfigurator is set only by the broadcast receiver, which onShow registers after
        // this call, and onHide clears it.
        addAnomaliesItem();
        addEN50160Item();

        final CloudItemFunctionalityFragment fragment = this;
        getActivity().runOnUiThread(new Runnable() { public void run() {
            fragment.listAdapter.notifyDataSetChanged();
        }});
    }
    private boolean performItemOperation (ItemCode code) {
        // Returns true only when an action was started. A false result leaves the row unchecked
        // and clickedItemCode unchanged, so the same row can be tried again.
        boolean result = false;
        switch (code) {
            case WAVEFORM:
                result = true;
                ShowWaveFormIntent.sendLocalBroadcast(getActivity(), cloudItem);
                break;
            case HARMONICS:
                result = true;
                ShowHarmonicsIntent.sendLocalBroadcast(getActivity(), cloudItem);
                break;
            case MULTIMETER:
                result = true;
                ShowRMSIntent.sendLocalBroadcast(getActivity(), cloudItem);
                break;
            case PHASOR:
                result = true;
                ShowPhasorsIntent.sendLocalBroadcast(getActivity(), cloudItem);
                break;
            case ANOMALIES:
                result = true;
                ShowAnomaliesIntent.sendLocalBroadcast(getActivity(), moduleConfigurator);
                break;
            case EN50160:
                // EN50160 opens only when the recording's phase selection supports it and the
                // integration period equals 600. Otherwise an alert names which check failed and
                // nothing opens.
                RecordingHeader recordingHeader = moduleConfigurator.getHeader();
                if (EN50160Utils.isEN50160AvailableForPhase(recordingHeader.getPhaseSelected())) {
                    if (recordingHeader.getIntegrationPeriod() == 600) {
                        ((MainActivity) getActivity()).showEN50160Fragment();
                        result = true;
                    }
                    else
                        ((MainActivity)getActivity()).showAlert(null, R.string.en50160_integration_period_different_from_10_minutes);
                }
                else
                    ((MainActivity)getActivity()).showAlert(null, R.string.en50160_not_available_for_electric_system);
                break;
            case SETTINGS:
                // Without a configuration, the settings row does nothing and returns false.
                if (moduleConfigurator == null)
                    break;
                result = true;
                // The instrument is fetched by the cloud item's instrument id, using URLs built
                // for the device language. It is then sent along with the recording header.
                InstrumentsHelper instrumentsHelper = new InstrumentsHelper(UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getResources()));
                Instrument instr = instrumentsHelper.get(getActivity(), cloudItem.getInstrumentId());
                ShowProgrammingSettings.sendLocalBroadcast(getActivity(),instr, moduleConfigurator.getHeader(),true);
                break;
        }
        return result;
    }
    protected SectionedListAdapter.OnItemClickListener buildOnItemClickListener () {
        final CloudItemFunctionalityFragment fragment = this;
        return new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup group, View view, HashMap<String, String> item, int position) {
                // A click on the already active function is ignored. A successful action checks
                // the row and records its code.
                ItemCode code = ItemCode.valueOf(item.get("code"));
                if (fragment.clickedItemCode != code && fragment.performItemOperation(code))
                {
                    fragment.listView.setItemChecked(position, true);
                    fragment.clickedItemCode = code;
                }
            }
        };
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.clouditem_functionality_listView);
        listAdapter = initListAdapter();
        listView.setAdapter(listAdapter);
        listAdapter.setOnItemClickListener(buildOnItemClickListener());
        return view;
    }
    @Override
    protected void onShow () {
        super.onShow();
        populateListAdapter();
        // instance is set before the receiver is registered, so a broadcast that arrives right
        // away reaches this fragment.
        instance = this;
        ModuleConfigReadyIntent.registerLocalReceiver(getActivity(), configReadyReceiver);
        // click on first item
        if (listAdapter.getItems().size() > 0) {
            HashMap<String, String> item = listAdapter.getItems().get(0);
            if (item.get("code") != null) {
                ItemCode code = ItemCode.valueOf(item.get("code"));
                if (performItemOperation(code)) {
                    clickedItemCode = code;
                    listView.setItemChecked(listAdapter.getPosition(item), true); } } } }
    @Override
    protected void onHide () { super.onHide();
        // Clearing the configuration means the next show waits for a fresh broadcast before the
        // anomalies and EN50160 rows can return.
        instance = null;
        moduleConfigurator = null;
        ModuleConfigReadyIntent.unregisterLocalReceiver(getActivity(), configReadyReceiver); }
    @Override public void onDestroy() {
        for (Runnable listener : onDestroyListeners) listener.run();
        super.onDestroy();
    }
}
