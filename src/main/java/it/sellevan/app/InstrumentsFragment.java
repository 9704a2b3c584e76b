/*
 * Builds a screen with three lists: instruments stored in the local database, instruments found by
 * a live search, and demo cloud items. Each time the screen is shown it registers the broadcast
 * receivers, clears the connector selection, reloads the database and rebuilds the demo list. A
 * successful database load fills the stored list and then starts a cloud load. The cloud load in
 * turn starts a per-instrument update, and the update's completion sets alreadyCloudLoaded so
 * later database loads skip the cloud step. Search results arrive as InstrumentConnectorIntent
 * broadcasts and fill the detected list. After every list change forceListstHeight resizes all
 * three lists to fit their rows.
 */
package it.sellevan.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Utils;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.android.model.ModelList;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.events.ClearMainContentIntent;
import it.sellevan.app.events.InstrumentConnectorIntent;
import it.sellevan.app.events.InstrumentShowableChangedIntent;
import it.sellevan.app.events.LocalBroadcastReceiver;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.utils.UrlManagerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as the InstrumentsHelper listener, so database, cloud and update callbacks land
 * here; each callback returns early or skips UI work when getActivity() is null because the
 * fragment may already be detached.
 */
public class InstrumentsFragment extends LeftDrawerMenuFragment
    implements InstrumentsHelper.Listener {

    // resources
    private Resources res;

    // devices vars
    private ListView instrumentsListView;
    /**
     * Rows are HashMap<String,String> built by buildItemMap, and the adapter keeps them sorted by
     * "name".
     */
    private SectionedListAdapter instrumentsListAdapter;

    /**
     * Maps cid to the live Instrument from the current search, because list rows hold only string
     * maps and a click must get back to the object to hand it to the connector;
     * initDetectedListAdapter replaces it with a new empty map.
     */
    private HashMap<Integer, Instrument> detectedInstruments = new HashMap<>();
    private ListView detectedListView;
    private SectionedListAdapter detectedListAdapter;
    private ProgressBar instrumentConnectedProgressBar;
    private TextView instrumentConnectedProgressBarText;

    // demo vars
    private ListView demoListView;
    /**
     * Holds only demo cloud items, rebuilt from scratch on every onShow by loadDemoCloudItems.
     */
    private SectionedListAdapter demoListAdapter;

    /**
     * Both receivers are created in onCreateView, registered in onShow and unregistered in onHide;
     * the runnable in onDestroyListeners unregisters them again when the fragment is destroyed.
     */
    private LocalBroadcastReceiver<InstrumentConnectorIntent> instrumentConnectorIntentReceiver;
    private LocalBroadcastReceiver<InstrumentShowableChangedIntent> instrumentShowableChangedIntentReceiver;

    /**
     * Taken from MainActivity the first time the view is created, so selecting or searching here
     * acts on the activity's shared connector.
     */
    private InstrumentConnector instrumentConnector;

    // listeners
    private ArrayList<Runnable> onDestroyListeners = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.fragment_intruments;
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    public String getActionBarText(String prevTitle) {
        // An empty title is returned whatever prevTitle holds.
        return "";
    }

    @Override
    protected void onShow() {
        super.onShow();

        ClearMainContentIntent.sendLocalBroadcast(getActivity());

        // Receivers are registered here and unregistered in onHide, so search and showable-change
        // events only update the views while the screen is visible.
        InstrumentConnectorIntent.registerLocalReceiver(
            getActivity(), instrumentConnectorIntentReceiver
        );

        InstrumentShowableChangedIntent.registerLocalReceiver(
            getActivity(), instrumentShowableChangedIntentReceiver
        );

        instrumentConnector.setInstrument(null, true);
        // The DB success callback appends to showableInstrumentIds without clearing it, so it must
        // be emptied before every reload or cids from earlier loads would pile up and keep rows
        // that cloud loading should remove.
        showableInstrumentIds.clear();
        instrumentsHelper.startDbLoading(getActivity());

        loadDemoCloudItems();
    }

    /**
     * Clears the demo list, then adds one row per cloud item whose isDemo() is true. Each row gets
     * the same section_name, so every demo falls under a single header. Nothing is added when the
     * fragment is detached.
     */
    private void loadDemoCloudItems() {
        demoListAdapter.clear();

        if (getActivity() != null) {
            for (CloudItem cloudItem: cloudItemsHelper.getCloudItems(getActivity())) {
                if (cloudItem.isDemo()) {
                    HashMap<String, String> map = cloudItem.getEnhancedMap(res);
                    map.put("section_name", res.getString(R.string.ricercastrumenti_files_esempio_titolo));
                    demoListAdapter.add(map);
                }
            }

            final InstrumentsFragment self = this;

            // Adapter notification and resizing are posted to the UI thread, since the adapter
            // drives the ListView.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    self.demoListAdapter.notifyDataSetChanged();
                    self.forceListstHeight();
                }
            });
        }
    }

    @Override
    protected void onHide() {
        super.onHide();

        InstrumentConnectorIntent.unregisterLocalReceiver(getActivity(), instrumentConnectorIntentReceiver);
        InstrumentShowableChangedIntent.unregisterLocalReceiver(getActivity(), instrumentShowableChangedIntentReceiver);
    }

    /**
     * Rows bind "name" and "description" to the title and description views and "thumb_path" to
     * the thumbnail, grouped under headers taken from "section_name". Tap opens the instrument's
     * data and long press forces a cloud update of that one instrument.
     */
    private SectionedListAdapter initInstrumentsListAdapter() {
        SectionedListAdapter listAdapter = new SectionedListAdapter(
            getActivity(),
            R.layout.instruments_list_item,
            new String[]{"name", "description"},
            new int[]{R.id.instrument_list_item_title, R.id.instrument_list_item_desc}
        );

        final InstrumentsFragment self = this;

        listAdapter.useSectionHeaders(R.layout.list_section_header, "section_name", R.id.list_section_header_title);
        listAdapter.useImages(new String[]{"thumb_path"}, new int[]{R.id.instrument_list_item_thumb});
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View rowView, HashMap<String, String> item, int position) {
                self.onInstrumentsListViewItemClick(parent, rowView, item);
                ClearMainContentIntent.sendLocalBroadcast(self.getActivity());
            }
        });

        listAdapter.setOnItemLongClickListener(new SectionedListAdapter.OnItemLongClickListener() {
            @Override
            public void onLongClick(ViewGroup parent, View rowView, HashMap<String, String> item, int position) {
                self.onInstrumentsListViewItemLongClick(parent, rowView, item);
            }
        });

        // Sorts rows alphabetically by name, so every row map must carry a non-null "name" or
        // compareTo throws.
        listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("name").compareTo(rhs.get("name"));
            }
        });

        return listAdapter;
    }

    /**
     * Same row layout and name ordering as the stored list but without section headers, because
     * the detected list's header is a fixed view whose text is set in onCreateView. It also resets
     * detectedInstruments so the map and the new adapter start empty together.
     */
    private SectionedListAdapter initDetectedListAdapter() {
        detectedInstruments = new HashMap<>();
        SectionedListAdapter listAdapter = new SectionedListAdapter(
            getActivity(),
            R.layout.instruments_list_item,
            new String[]{"name", "description"},
            new int[]{R.id.instrument_list_item_title, R.id.instrument_list_item_desc}
        );

        final InstrumentsFragment self = this;

        listAdapter.useImages(new String[]{"thumb_path"}, new int[]{R.id.instrument_list_item_thumb});
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View rowView, HashMap<String, String> item, int position) {
                self.onDetectedListViewItemClick(parent, rowView, item);
                ClearMainContentIntent.sendLocalBroadcast(self.getActivity());
            }
        });

        listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("name").compareTo(rhs.get("name"));
            }
        });

        return listAdapter;
    }

    /**
     * Demo rows show "filename" and "category" and are sorted by filename. A tap reloads the
     * CloudItem by the row's "key" and opens a screen that depends on its category.
     */
    private SectionedListAdapter initDemoListAdapter() {
        SectionedListAdapter listAdapter = new SectionedListAdapter(
            getActivity(),
            R.layout.list_item_title_subtitle,
            new String[] { "filename", "category" },
            new int[]{ R.id.list_item_title, R.id.list_item_subtitle}
        );

        listAdapter.useSectionHeaders(
            R.layout.list_section_header, "section_name", R.id.list_section_header_title
        );

        final InstrumentsFragment fragment = this;

        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View rowView, HashMap<String, String> item, int position) {
                ClearMainContentIntent.sendLocalBroadcast(fragment.getActivity());

                final String cloudItemKey = item.get("key");
                final CloudItem cloudItem = fragment.cloudItemsHelper.getCloudItem(fragment.getActivity(), cloudItemKey);

                CloudItem.Category category = cloudItem.getCategory();

                // inrush and verify open their own screens. solar and ivck open tree menus that
                // take a list, so the single item is wrapped in a one-element ArrayList. Any other
                // category opens the generic cloud item screen.
                if (category == CloudItem.Category.inrush) {
                    ((MainActivity) fragment.getActivity()).showInrushEventsFragment(cloudItem);
                } else if (category == CloudItem.Category.verify) {
                    ((MainActivity) fragment.getActivity()).showVerifyMeasureFragment(cloudItem);
                } else if (category == CloudItem.Category.solar) {
                    ((MainActivity) fragment.getActivity()).showIVTreeMenuFragment(new ArrayList<CloudItem>(){{
                        add(cloudItem);
                    }});
                } else if (category == CloudItem.Category.ivck) {
                    ((MainActivity) fragment.getActivity()).showIVCKTreeMenuFragment(new ArrayList<CloudItem>(){{
                        add(cloudItem);
                    }});
                } else {
                    ((MainActivity) fragment.getActivity()).showCloudItemFunctionalityFragment(cloudItem);
                }
            }
        });

        listAdapter.setOnItemLongClickListener(new SectionedListAdapter.OnItemLongClickListener() {
            @Override
            public void onLongClick(ViewGroup parent, View rowView, HashMap<String, String> item, int position) {
                fragment.onInstrumentsListViewItemLongClick(parent, rowView, item);
            }
        });

        listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("filename").compareTo(rhs.get("filename"));
            }
        });

        return listAdapter;
    }

    /**
     * Copies the instrument's map so the adapter row never shares the model's map, then adds the
     * section name, thumbnail path and address. The address is what addDetectedInstrument compares
     * to find duplicates.
     */
    private HashMap<String, String> buildItemMap(Instrument item) {
        HashMap<String, String> parsed = new HashMap<>(item.getMap());
        parsed.put("section_name", res.getString(R.string.strumentidisponibili));

        // Thumbnails are looked up in the app's private files directory under the instrument's
        // thumb filename.
        File thumbPath = new File(
            getActivity().getFilesDir(),
            item.getThumbFilename()
        );

        // The key is first set to null so it is always present; it is overwritten only when the
        // file exists. With a thumb file that has not been downloaded yet, the row keeps
        // thumb_path null.
        parsed.put("thumb_path", null);
        if (thumbPath.exists()) parsed.put("thumb_path", thumbPath.getAbsolutePath());

        parsed.put("address", item.getAddress());

        return parsed;
    }

    // on create
    private InstrumentsHelper instrumentsHelper;
    /**
     * Created in onCreateView and used both for the demo list and to resolve a tapped demo row
     * back to its CloudItem by key.
     */
    private CloudItemsHelper cloudItemsHelper;
    /**
     * Holds the cids that the last database load found showable and available; cloud loading drops
     * every row whose cid is not here.
     */
    private ArrayList<Integer> showableInstrumentIds = new ArrayList<>();

    /**
     * Creates both helpers, then wires the demo, stored and detected lists to their adapters and
     * hooks the search toggle to the progress container. It also builds the broadcast receivers
     * and queues their unregistering for onDestroy. The receivers are only created here, and
     * onShow registers them later.
     */
    @Override
    @Nullable
    public View onCreateView (
        LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState
    ) {
        final InstrumentsFragment fragment = this;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        res = getActivity().getResources();
        cloudItemsHelper = new CloudItemsHelper();

        // demo
        demoListView = (ListView) view.findViewById(R.id.instruments_clouditems_demo);
        demoListView.setSelected(false);
        demoListAdapter = initDemoListAdapter();
        demoListView.setAdapter(demoListAdapter);


        // The helper's URLs are built from resources for the device's current language.
        instrumentsHelper = new InstrumentsHelper(
            UrlManagerBuilder.buildFromResources(
                Locale.getDefault().getLanguage(),
                res
            )
        );
        instrumentsHelper.registerListener(this);

        instrumentsListView = (ListView) view.findViewById(R.id.instruments_listView);
        instrumentsListView.setSelected(false);
        instrumentsListAdapter = initInstrumentsListAdapter();
        instrumentsListView.setAdapter(instrumentsListAdapter);

        // The detected list uses a fixed header view inside the layout, so its title text is set
        // directly here.
        TextView textView = (TextView) view
            .findViewById(R.id.instruments_connected_listView_header)
            .findViewById(R.id.list_section_header_title);
        textView.setText(R.string.strumentitrovati);

        // instruments detection
        View connectedInstrumentsLayout = view.findViewById(
            R.id.instruments_connected_progress_container
        );

        // Tapping anywhere in the progress container, not just the bar, toggles the search, going
        // through the permission check first.
        connectedInstrumentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onInstrumentConnectedProgressBarClick();
            }
        });

        detectedListView = (ListView) view.findViewById(R.id.instruments_connected_listView);
        detectedListView.setSelected(false);
        detectedListAdapter = initDetectedListAdapter();
        detectedListView.setAdapter(detectedListAdapter);

        instrumentConnectedProgressBar = (ProgressBar) view.findViewById(
            R.id.instruments_connected_progress
        );

        instrumentConnectedProgressBarText = (TextView) view.findViewById(
            R.id.instruments_connected_progress_text
        );
        instrumentConnectedProgressBarText.setText(
            res.getString(R.string.ricerca_strumenti)
        );

        // events
        instrumentConnectorIntentReceiver = new LocalBroadcastReceiver<InstrumentConnectorIntent>() {
            @Override
            public void onReceiveIntent(Context context, InstrumentConnectorIntent intent) {
                fragment.onInstrumentConnectorIntentReceived(intent);
            }
        };

        instrumentShowableChangedIntentReceiver = new LocalBroadcastReceiver<InstrumentShowableChangedIntent>() {
            @Override
            public void onReceiveIntent(Context context, InstrumentShowableChangedIntent intent) {
                // When an instrument's showable flag changes, the stored list is rebuilt the same
                // way onShow does: clear the recorded cids, then reload the database.
                fragment.showableInstrumentIds.clear();
                fragment.instrumentsHelper.startDbLoading(fragment.getActivity());
            }
        };

        // Runs in onDestroy so the receivers are released even when the fragment is destroyed
        // without passing through onHide.
        onDestroyListeners.add(new Runnable() {
            @Override
            public void run() {
                InstrumentConnectorIntent.unregisterLocalReceiver(
                    fragment.getActivity(),
                    fragment.instrumentConnectorIntentReceiver
                );

                InstrumentShowableChangedIntent.unregisterLocalReceiver(
                    fragment.getActivity(),
                    fragment.instrumentShowableChangedIntentReceiver
                );
            }
        });

        if (instrumentConnector == null) {
            // Taken only when still null, so the connector reference survives the view being
            // recreated.
            instrumentConnector = ((MainActivity) getActivity()).getInstrumentConnector();
        }

        return view;
    }

    // permission
    private int accessPositionForDiscoveringBluetoothDeviceRequestCode;

    /**
     * Collects the permissions in the array that are not yet granted (currently only coarse
     * location). If any are missing, it asks for them under a fresh request code kept in a field
     * so onRequestPermissionsResult can recognise the answer. If none are missing it toggles the
     * search at once.
     */
    public void onInstrumentConnectedProgressBarClick() {
        ArrayList<String> requiredPermissions = new ArrayList<>();
        String[] permissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION
        };

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permission);
            }
        }

        if (requiredPermissions.size() > 0) {
            accessPositionForDiscoveringBluetoothDeviceRequestCode = Utils.getUniqueId();

            ActivityCompat.requestPermissions(
                getActivity(),
                requiredPermissions.toArray(new String[requiredPermissions.size()]),
                accessPositionForDiscoveringBluetoothDeviceRequestCode
            );
        } else {
            _onInstrumentConnectedProgressBarClick();
        }
    }

    /**
     * Acts as a toggle. While a search runs it stops it. Otherwise it empties the detected list
     * and resizes it before starting a new search, so rows from an earlier search are gone before
     * new FOUND events arrive.
     */
    private void _onInstrumentConnectedProgressBarClick() {
        if (instrumentConnector.searching()) {
            instrumentConnector.stopSearch();
        } else {
            detectedListAdapter.clear();
            detectedListAdapter.notifyDataSetChanged();
            forceListstHeight();
            instrumentConnector.startSearch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are passed to super only; this fragment reacts only to
        // its own latest request.
        if (requestCode == accessPositionForDiscoveringBluetoothDeviceRequestCode) {
            boolean allPermissionGranted = true;

            for (int i = 0; i < permissions.length; i++) {
                int grantResult = grantResults[i];

                // A single denied permission is enough to block the search and show the warning
                // alert.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionGranted = false;
                }
            }

            if (allPermissionGranted) {
                _onInstrumentConnectedProgressBarClick();
            } else {
                ((MainActivity) getActivity()).showAlert(
                    R.string.warning,
                    R.string.all_permissions_must_be_granted
                );
            }
        }
    }

    // events
    private boolean alreadyCloudLoaded = false;

    /**
     * Adds an instrument reported by the search to the detected list. It does so only when its
     * answer key is listed in the available_intruments resource array and no existing row carries
     * the same address. Example: an instrument reported twice with the same address during one
     * search produces a single row.
     */
    private void addDetectedInstrument(final Instrument detected) {
        List<String> availableInstruments = Arrays.asList(
            res.getStringArray(R.array.available_intruments)
        );

        if (availableInstruments.indexOf(detected.getAnswerKey()) >= 0) {
            boolean alreadyDetected = false;

            // The duplicate check scans adapter rows, and it runs before the UI-thread post that
            // adds the row.
            for (HashMap<String, String> item: detectedListAdapter.getItems()) {
                if (item.get("address") != null && item.get("address").equals(
                    detected.getAddress())) {
                    alreadyDetected = true;
                }
            }

            if (!alreadyDetected) {
                final InstrumentsFragment self = this;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        self.detectedListAdapter.add(buildItemMap(detected));
                        // The Instrument is kept by cid alongside its row, so a tap on the row can
                        // find the object again in onDetectedListViewItemClick.
                        self.detectedInstruments.put(detected.getCid(), detected);

                        self.detectedListAdapter.notifyDataSetChanged();
                        self.forceListstHeight();

                        // Marking it showable means the next database load also lists it among the
                        // stored instruments, since that load keeps only showable, available
                        // items.
                        self.instrumentsHelper.setShowable(getActivity(), detected, true);
                    }
                });
            }
        }
    }

    /**
     * DISCOVERY_STARTED turns the bar indeterminate and relabels it as a stop action.
     * DISCOVERY_FINISHED restores the determinate bar and the search label. FOUND disconnects the
     * reported instrument and then offers it to the detected list. Any other status is ignored.
     */
    private void onInstrumentConnectorIntentReceived(InstrumentConnectorIntent intent) {
        switch (intent.getStatus()) {
            case DISCOVERY_STARTED:
                instrumentConnectedProgressBar.setIndeterminate(true);
                instrumentConnectedProgressBarText.setText(
                    res.getString(R.string.ricerca_strumenti_stop)
                );
                break;

            case DISCOVERY_FINISHED:
                instrumentConnectedProgressBar.setIndeterminate(false);
                instrumentConnectedProgressBarText.setText(
                    res.getString(R.string.ricerca_strumenti)
                );
                break;

            case FOUND:
                Instrument detected = intent.getInstrument();
                instrumentConnector.disconnect(detected);
                addDetectedInstrument(detected);
                break;

            default:
                break;
        }
    }

    /**
     * If an instrument is connected and its key differs from the row's cid, the connector
     * selection is cleared. Otherwise each detected instrument whose key equals the cid is set on
     * the connector. Example: connected key "7" and tapped row cid "9" clears the selection. The
     * instrument's data screen opens in both cases.
     */
    private void onInstrumentsListViewItemClick(ViewGroup parent, View rowView, HashMap<String, String> item) {
        final Instrument instrumentConnected = instrumentConnector.getInstrument();

        if (instrumentConnected != null && !instrumentConnected.getKey().equals(item.get("cid"))) {
            instrumentConnector.setInstrument(null, true);
        } else {
            for(Instrument instrument: detectedInstruments.values()) {
                if (instrument.getKey().equals(item.get("cid"))) {
                    instrumentConnector.setInstrument(instrument, true);
                }
            }
        }

        showInstrumentsData(item.get("cid"));
    }

    /**
     * A long press refreshes this single instrument from the cloud rather than opening it.
     */
    private void onInstrumentsListViewItemLongClick(ViewGroup parent, View rowView, HashMap<String, String> item) {
        forceInstrumentUpdate(item.get("cid"));
    }

    /**
     * Row maps hold cid as a string while detectedInstruments is keyed by Integer, so the cid is
     * parsed first; a non-numeric cid would throw NumberFormatException. The connector is set with
     * false as the second argument, unlike the true used for stored-list taps.
     */
    private void onDetectedListViewItemClick(ViewGroup parent, View rowView, HashMap<String, String> item) {
        Instrument instrument = detectedInstruments.get(Integer.valueOf(item.get("cid")));

        if (instrument != null) {
            instrumentConnector.setInstrument(instrument, false);
        }

        showInstrumentsData(item.get("cid"));
    }

    private void showInstrumentsData(String instrumentCid) {
        // The instrument is read through the helper by its cid string rather than taken from the
        // row, so the data screen gets the stored model.
        Instrument instrument = instrumentsHelper.get(getActivity(), instrumentCid);
        ((MainActivity) getActivity()).showInstrumentDataFragment(instrument);
    }

    /**
     * Wraps the stored instrument in a one-item ModelList and starts an update with the extra true
     * argument. The list refresh and loading toast are posted to the UI thread. Nothing happens
     * when the cid is not found.
     */
    private void forceInstrumentUpdate(String instrumentCid) {
        Instrument instrument = instrumentsHelper.get(getActivity(), instrumentCid);

        if (instrument != null) {
            final ModelList<Instrument> items = new ModelList<>();
            items.add(instrument);

            if (getActivity() != null) {
                final InstrumentsFragment self = this;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        self.instrumentsListAdapter.notifyDataSetChanged();
                        self.forceListstHeight();

                        String text = self.res.getString(R.string.message_cloud_protocols_loading);

                        Toast.makeText(
                            self.getActivity(),
                            text,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }

            instrumentsHelper.startUpdateItems(getActivity(), items, true);
        }
    }

    // DBloading
    @Override
    public void on_InstrumentsHelper_DbLoadingSuccess(ModelList<Instrument> items) {
        // Rebuilds the stored list from the database, keeping items that are showable and whose
        // answer key is in available_intruments, and records their cids for the later cloud pass.
        // Both adapters are notified, so detected rows are redrawn too.
        if (getActivity() == null) {
            return;
        }

        List<String> availableInstruments = Arrays.asList(
            res.getStringArray(R.array.available_intruments)
        );

        instrumentsListAdapter.clear();

        for (Instrument item: items) {
            if (item.isShowable() && availableInstruments.indexOf(item.getAnswerKey()) >= 0) {
                showableInstrumentIds.add(item.getCid());
                instrumentsListAdapter.add(buildItemMap(item));
            }
        }

        instrumentsListAdapter.notifyDataSetChanged();
        detectedListAdapter.notifyDataSetChanged();
        forceListstHeight();

        // alreadyCloudLoaded only becomes true when an update pass finishes, so every database
        // load before that point starts another cloud load and shows the loading toast again.
        if (!alreadyCloudLoaded) {
            instrumentsHelper.startCloudLoading();

            String text = res.getString(R.string.message_cloud_instruments_loading);

            Toast.makeText(
                getActivity(),
                text,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void on_InstrumentsHelper_CloudLoadingFailure(InstrumentsHelper.STATUS_CODES errorCode) {
        // On a cloud failure only a short error toast is shown; the list keeps what the database
        // load put in it.
        if (getActivity() != null) {
            final InstrumentsFragment self = this;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String text = self.res.getString(R.string.message_cloud_instruments_error);

                    Toast.makeText(
                        self.getActivity(),
                        text,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    // cloud loading
    @Override
    public void on_InstrumentsHelper_CloudLoadingSuccess(ModelList<Instrument> items) {
        // Calls update on the stored list keyed by "cid" for every cloud instrument with an
        // available answer key. Rows whose cid the last database load did not record are then
        // removed in a separate pass, so the list keeps only showable instruments. Removing after
        // the loop keeps the removal out of the update iteration.
        if (getActivity() == null) {
            return;
        }

        List<String> availableInstruments = Arrays.asList(
            res.getStringArray(R.array.available_intruments)
        );

        ArrayList<HashMap<String, String>> hidingItems = new ArrayList<HashMap<String, String>>();

        for (Instrument item : items) {
            if (availableInstruments.indexOf(item.getAnswerKey()) >= 0) {
                HashMap<String, String> itemMap = buildItemMap(item);

                if (!showableInstrumentIds.contains(item.getCid())) {
                    hidingItems.add(itemMap);
                }

                instrumentsListAdapter.update("cid", itemMap);
            }
        }

        for (HashMap<String, String> im : hidingItems) {
            instrumentsListAdapter.remove(im);
        }

        if (getActivity() != null) {
            final InstrumentsFragment self = this;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    self.instrumentsListAdapter.notifyDataSetChanged();
                    self.forceListstHeight();

                    String text = self.res.getString(R.string.message_cloud_protocols_loading);

                    Toast.makeText(
                        self.getActivity(),
                        text,
                        Toast.LENGTH_LONG
                    ).show();
                }
            });
        }

        // The update pass covers all cloud items received, not only the ones kept in the list; its
        // completion sets alreadyCloudLoaded.
        instrumentsHelper.startUpdateItems(getActivity(), items);
    }


    // cloud update
    @Override
    public void on_InstrumentsHelper_UpdateItemsFinished(ModelList<Instrument> updatedItems) {
        // Applies updated data only to rows that are showable and available, then marks cloud
        // loading as done. Because that flag is set on the UI thread, a database load that
        // completes first can still start another cloud load.
        if (getActivity() == null) {
            return;
        }

        List<String> availableInstruments = Arrays.asList(
            res.getStringArray(R.array.available_intruments)
        );

        for(Instrument item: updatedItems) {
            if (item.isShowable() && availableInstruments.indexOf(item.getAnswerKey()) >= 0) {
                instrumentsListAdapter.update("cid", buildItemMap(item));
            }
        }

        if (getActivity() != null) {
            final InstrumentsFragment self = this;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    self.alreadyCloudLoaded = true;

                    self.instrumentsListAdapter.notifyDataSetChanged();
                    self.forceListstHeight();

                    String text = self.res.getString(R.string.message_cloud_instruments_done);

                    Toast.makeText(
                        self.getActivity(),
                        text,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        // The queued cleanup runs before super.onDestroy, while getActivity() can still return the
        // activity used to unregister the receivers.
        for (Runnable listener: onDestroyListeners) {
            listener.run();
        }

        super.onDestroy();
    }


    /**** utils ******************************/

    private void forceListHeight(ListView listView) {
        // Sets the list's height to fit every row so it never scrolls on its own. Each row view is
        // built through the adapter and measured with unspecified width and height (0, 0), and the
        // measured heights are summed. Example: three 100px rows with a 2px divider give 300 + 2 *
        // 2 = 304px; an empty list gets 0.
        int totalHeight = 0;

        ListAdapter adapter = listView.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // dividers sit only between items, so an empty list gets none
        params.height = totalHeight +
            (listView.getDividerHeight() * Math.max(0, listView.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Resizes all three lists at once, because changing one list's content can change what the
     * others need; it is called after every adapter change on this screen.
     */
    private void forceListstHeight() {
        for (ListView list: new ListView[] {instrumentsListView, demoListView, detectedListView}) {
            forceListHeight(list);
        }
    }
}
