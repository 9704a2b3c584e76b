/*
 * Shows verify test collections grouped into folders by up to three numeric markers, and lets the
 * user open a measurement, drill into a folder, or build a JSON report. Data arrives either
 * directly through setVerifyTestCollection with a marker filter or from a cloud item loaded on a
 * background task, and each path ends in populateListAdapter. That method normalizes the markers,
 * turns each collection into a row map with buildMap, and collapses deeper collections into one
 * folder row per marker path. When a lone folder is the only row, it skips a level. A folder click
 * hands the same list object and a new filter to the activity, so only the markers field changes
 * between levels.
 */
package it.sellevan.app;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.android.DateUtils;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.CloudUtils;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.ModuleData;
import it.sellevan.app.core.Outcome;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.core.VerifyTestMeasureGroup;
import it.sellevan.app.core.VerifyUtils;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.utils.CallbackTwoValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMeasureFragment extends LeftDrawerMenuFragment {
    /**
     * Full set of collections for the loaded module, passed as the same object when a detail or
     * folder is opened; while it is null populateListAdapter does nothing.
     */
    private ArrayList<VerifyTestCollection> verifyTestCollection;
    protected ListView listView;
    protected SectionedListAdapter listAdapter;
    protected String measureHeader;
    private String folderHeader;
    private Resources res;
    private String title;
    protected View listHeader;
    protected TextView titleView;
    /**
     * Read only in onCreateView, so a subclass must set these flags before the view is created.
     */
    protected boolean usingHeaderView = true;
    protected boolean useSectionHeaders = true;
    /**
     * Current folder filter of three marker values; a zero means that level is not chosen yet, so
     * {1,0,0} lists collections under normalized first marker 1 and shows their deeper levels as
     * folders.
     */
    private int[] markers;
    private View reportButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        res = getActivity().getResources();

        final VerifyMeasureFragment fragment = this;

        // The button may be absent from the layout; when present it gets its click handler but
        // starts hidden.
        reportButton = view.findViewById(R.id.fragment_verify_measure_generate_report_button);
        if (reportButton != null) {
            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog to select verify collections
                    final SelectVerifyCollectionsDialogFragment selectVerifyCollectionsDialogFragment = new SelectVerifyCollectionsDialogFragment();

                    // Create a sorted copy
                    final ArrayList<VerifyTestCollection> tempVerifyTestCollection = new ArrayList<>(verifyTestCollection);
                    Collections.sort(tempVerifyTestCollection);

                    // The dialog takes plain objects, so the sorted collections are copied into
                    // such a list and the callback casts the chosen entries back.
                    final ArrayList<Object> measures = new ArrayList<>(tempVerifyTestCollection);

                    selectVerifyCollectionsDialogFragment.setMeasures(measures);
                    selectVerifyCollectionsDialogFragment.setCallback(new CallbackTwoValues<ArrayList<Object>, JSONObject>() {
                        @Override
                        public void call(ArrayList<Object> arg1, JSONObject arg2) {
                            // A null or empty selection produces no report; the second value
                            // carries heading fields that generateReport merges into the report's
                            // top level.
                            if (arg1 != null && !arg1.isEmpty()) {
                                final ArrayList<VerifyTestCollection> selectedVerifyCollections = new ArrayList<VerifyTestCollection>();
                                for (Object selectedMeasure : arg1) {
                                    final VerifyTestCollection selectedVerifyCollection = (VerifyTestCollection) selectedMeasure;
                                    selectedVerifyCollections.add(selectedVerifyCollection);
                                }

                                fragment.generateReport(selectedVerifyCollections, arg2);
                            }
                        }
                    });

                    selectVerifyCollectionsDialogFragment.setStyle(0, R.style.CustomFragmentDialog);
                    selectVerifyCollectionsDialogFragment.show(getFragmentManager(), "SelectVerifyCollectionsDialogFragment");
                }
            });
            reportButton.setVisibility(View.GONE);
        }

        listView = (ListView) view.findViewById(R.id.list_with_empty_list);
        listView.setClickable(true);
        // Single choice mode keeps at most one highlighted measurement row, which clearChecked and
        // onItemClick rely on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (usingHeaderView) {
            // The header row shows marker labels for the current level and is blanked in onShow
            // before the rows are rebuilt.
            listHeader = View.inflate(getActivity(), R.layout.verify_measure_list_header, null);
            titleView = (TextView) listHeader.findViewById(R.id.verify_measure_list_header_text);
            listView.addHeaderView(listHeader);
        }

        listAdapter = new SectionedListAdapter(getActivity(), R.layout.verify_measure_list_item, new String[]{"title", "subtitle", "index"}, new int[]{R.id.verify_measure_list_item_title, R.id.verify_measure_list_item_subtitle, R.id.verify_measure_list_item_index});
        // Each key pairs with the icon view at the same position; a null value in a row map hides
        // that icon, so row maps use null rather than a no-value to hide it.
        listAdapter.hideOnNullValues(new String[]{"hasVideo", "hasAudio", "hasComment", "hasFoto", "koDisplay", "kostarDisplay", "okstarDisplay", "okDisplay", "frecciaDisplay"}, new int[]{R.id.verify_measure_list_item_video, R.id.verify_measure_list_item_audio, R.id.verify_measure_list_item_note, R.id.verify_measure_list_item_foto, R.id.verify_measure_list_item_ko, R.id.verify_measure_list_item_kostar, R.id.verify_measure_list_item_okstar, R.id.verify_measure_list_item_ok, R.id.verify_measure_list_item_freccia});
        listAdapter.setHideViewOnNull(true);
        measureHeader = res.getString(R.string.verify_list_misure);
        folderHeader = res.getString(R.string.verify_list_cartelle);

        if (useSectionHeaders) {
            // Orders section headers so the measurements section comes before the folders section;
            // equal headers compare as 0 and a null left side sorts last.
            listAdapter.useSectionHeaders(R.layout.list_section_header, "header", R.id.list_section_header_title, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    if (lhs != null) {
                        return lhs.equals(rhs) ? 0 : lhs.equals(measureHeader) ? -1 : 1;
                    }
                    return 1;
                }
            });
        }

        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View v, HashMap<String, String> item, int position) {
                fragment.onItemClick(parent, v, item, position);
            }
        });

        listView.setAdapter(listAdapter);

        listView.setEmptyView(view.findViewById(R.id.list_with_empty_text));

        return view;
    }

    /**
     * Parses a folder path such as "1-2-0" into {1,2,0}; the result has three slots, so a shorter
     * path leaves trailing zeros, and each part must be a decimal integer or Integer.valueOf
     * throws.
     */
    private int[] convertMarkerFolder(String markerFolder) {
        int[] markerFilter = new int[3];

        int idx = 0;
        for (String folderMarker : markerFolder.split("-")) {
            markerFilter[idx++] = Integer.valueOf(folderMarker);
        }

        return markerFilter;
    }

    /**
     * In single choice mode getCheckedItemPosition returns the one checked row, so the loop
     * unchecks it until the count reaches zero.
     */
    protected void clearChecked() {
        while (listView.getCheckedItemCount() > 0) listView.setItemChecked(listView.getCheckedItemPosition(), false);
    }

    private void onItemClick(ViewGroup parent, View v, HashMap<String, String> item, int position) {
        // Both measurement maps and folder maps carry isFolder, which decides between opening a
        // measurement and drilling into a folder.
        if (!item.get("isFolder").equals(SectionedListAdapter.YES_VALUE)) {
            // Misura
            listView.setItemChecked(listView.getPositionForView(v), true);

            // The row's index holds the header order used to find the matching collection; if none
            // matches, nothing opens.
            Integer measureIndex = Integer.valueOf((String)item.get("index"));
            VerifyTestCollection vtc = null;
            for (VerifyTestCollection testCollection : this.verifyTestCollection) {
                if (testCollection.getHeader().getOrder() == measureIndex) {
                    vtc = testCollection;
                    break;
                }
            }

            if (vtc != null) {
                ((MainActivity) getActivity()).showVerifyDetailFragment(vtc);
            }
        } else {
            // Cartella
            clearChecked();

            // The folder row's path becomes the filter of the next fragment, which receives the
            // same collection list.
            int[] markerFilter = convertMarkerFolder(item.get("folderMarkers"));

            ((MainActivity) getActivity()).showVerifyMeasureFragment(verifyTestCollection, markerFilter);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_verify_measure;
    }

    @Override
    protected String getActionBarText(String prevTitle) {
        // A title is set only by setCloudItem, from the file name; otherwise the previous action
        // bar text stays.
        return this.title != null ? this.title : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Blanking the header first lets populateListAdapter write the labels for the rows now
        // shown.
        if (titleView != null) titleView.setText("");
        clearChecked();

        populateListAdapter();
    }

    @Override
    protected void onHide() {
        super.onHide();

        // Rows are rebuilt on every show, so the adapter is emptied while hidden.
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces data and filter and rebuilds the rows at once; populateListAdapter also calls this
     * with a deeper filter to skip a level.
     */
    public void setVerifyTestCollection(ArrayList<VerifyTestCollection> verifyTestCollection, int[] markerFilter) {
        this.verifyTestCollection = verifyTestCollection;
        this.markers = markerFilter;

        populateListAdapter();
    }

    public void setCloudItem(final CloudItem cloudItem) {
        // Dropping the old data makes populateListAdapter skip work until the task stores the new
        // collections.
        verifyTestCollection = null;
        title = cloudItem.getFilename();

        final VerifyMeasureFragment fragment = this;

        AsyncTask<CloudItem,Void,ModuleConfigurator> task = new AsyncTask<CloudItem,Void,ModuleConfigurator>() {
            @Override
            protected ModuleConfigurator doInBackground(CloudItem... params ) {
                CloudItem cloudItem = params[0];
                CloudUtils cu = new CloudUtils(getActivity());
                ModuleData md = cu.openCloudItem(cloudItem);

                ModuleConfigurator mc = new ModuleConfigurator(md, null, getActivity());
                return mc;
            }

            @Override
            protected void onPostExecute(ModuleConfigurator mc){
                super.onPostExecute(mc);
                if (fragment.getActivity() == null) {
                    // Detached: keep the data so onShow repopulates the list later.
                    fragment.verifyTestCollection = mc.getVerifyTestCollection();
                    // {1,0,0} starts at the first level: after normalizeMarkers the lowest
                    // positive first marker becomes 1.
                    fragment.markers = new int[]{1,0,0};
                    return;
                }
                fragment.setVerifyTestCollection(mc.getVerifyTestCollection(), new int[]{1,0,0});
            }
        };

        // The thread pool executor runs this load alongside other AsyncTasks instead of queueing
        // it on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cloudItem);
    }

    /**
     * Shifts each marker level so its smallest positive value becomes 1 while zero stays zero, and
     * stores the result on each collection; first markers 5, 6 and 0 give an offset of 4 and
     * normalized values 1, 2 and 0. A level with no positive value gets offset 0.
     */
    private void normalizeMarkers(ArrayList<VerifyTestCollection> verifyTestCollection) {
        int[] minMarkers = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};

        for (VerifyTestCollection testCollection : verifyTestCollection) {
            VerifyHeader header = testCollection.getHeader();
            int[] markers = header.getMarkers();
            for (int i=0; i<markers.length; i++) {
                // Zeros are skipped so an unset marker never becomes the minimum.
                if (markers[i] > 0 && markers[i] < minMarkers[i]) {
                    minMarkers[i] = markers[i];
                }
            }
        }

        int i;
        for (i=0; i<minMarkers.length; i++) {
            if (minMarkers[i] == Integer.MAX_VALUE) {
                minMarkers[i] = 0;
            } else {
                // Subtracting one less than the minimum maps the minimum to 1, keeping 0 for unset
                // levels.
                minMarkers[i]--;
            }
        }

        for (VerifyTestCollection testCollection : verifyTestCollection) {
            VerifyHeader header = testCollection.getHeader();
            int[] markers = header.getMarkers();
            int[] normalizedMarkers = new int[minMarkers.length];

            for (i=0; i<markers.length; i++) {
                if (markers[i] == 0) {
                    normalizedMarkers[i] = 0;
                } else {
                    normalizedMarkers[i] = markers[i] - minMarkers[i];
                }
            }

            testCollection.setNormalizedMarkers(normalizedMarkers);
        }
    }

    /**
     * Classifies a collection against the current filter: invalid if a set filter level differs
     * from its marker, a leaf if every level matches, otherwise a folder whose path copies matched
     * levels, takes the first deeper marker and zeros the rest. With filter {1,0,0} and normalized
     * markers {1,2,3}, level 0 matches, level 1 gives folderIndex 2 and that level's label, level
     * 2 adds 0, so the path is 1-2-0 and folderLevel 2.
     */
    protected HashMap<String, String> buildMap(VerifyTestCollection testCollection) {
        HashMap<String, String> map = new HashMap<>();

        VerifyHeader header = testCollection.getHeader();

        ArrayList<String> markers = new ArrayList<>();
        String isValid = SectionedListAdapter.YES_VALUE;
        String isLeaf = SectionedListAdapter.YES_VALUE;
        String isFolder = SectionedListAdapter.NO_VALUE;

        String folderIndex = "";
        String folderLabel = "";
        ArrayList<String> folderMarkers = new ArrayList<>();

        // The loop runs over the filter, so the collection's normalized markers need at least as
        // many entries.
        for (int i=0; i<this.markers.length; i++) {
            int marker = this.markers[i];
            int normalized = testCollection.getNormalizedMarkers()[i];
            markers.add(String.valueOf(normalized));

            // A set filter level that differs excludes the collection from this view.
            if (marker != 0 && marker != normalized) {
                isLeaf = SectionedListAdapter.NO_VALUE;
                isFolder = SectionedListAdapter.NO_VALUE;

                isValid = SectionedListAdapter.NO_VALUE;
            }
            else if (marker != normalized) {
                isLeaf = SectionedListAdapter.NO_VALUE;
                isFolder = SectionedListAdapter.YES_VALUE;

                if (folderIndex.equals("")){
                    folderIndex = String.valueOf(normalized);
                    folderMarkers.add(folderIndex);
                } else {
                    folderMarkers.add("0");
                }

                if (folderLabel.equals("")){
                    folderLabel = header.getMarkerLabels()[i];
                }
            } else {
                folderMarkers.add(String.valueOf(marker));
            }
        }

        // The level is the position of the first zero in the path, or 3 when all three levels are
        // set.
        int folderLevel = folderMarkers.indexOf("0") >= 0 ? folderMarkers.indexOf("0") : 3;

        map.put("markers", StringUtils.join(markers, "-"));

        map.put("isValid", isValid);

        map.put("isLeaf", isLeaf);
        // A leaf is never marked as a folder.
        map.put("isFolder", isLeaf.equals(SectionedListAdapter.YES_VALUE) ? SectionedListAdapter.NO_VALUE : isFolder);
        map.put("folderIndex", folderIndex);
        map.put("folderLabel", folderLabel);
        map.put("folderMarkers", StringUtils.join(folderMarkers, "-"));
        map.put("folderLevel", String.valueOf(folderLevel));

        // Measurement rows go under the measurements section header; folder maps use the folders
        // header.
        map.put("header", measureHeader);
        map.put("title", header.getTableNameResource(getActivity()));
        map.put("subtitle", DateUtils.formatDate(header.getMeasurementDate(), "dd/MM/yy HH:mm"));
        map.put("index", String.valueOf(header.getOrder()));

        map.put("hasVideo", testCollection.hasVideo() ? SectionedListAdapter.YES_VALUE : null);
        map.put("hasAudio", testCollection.hasAudio() ? SectionedListAdapter.YES_VALUE : null);
        map.put("hasComment", testCollection.hasNote() ? SectionedListAdapter.YES_VALUE : null);
        map.put("hasFoto", testCollection.hasFoto() ? SectionedListAdapter.YES_VALUE : null);

        // At most one of the four outcome icons appears, the one matching the collection's status;
        // any other status shows none.
        map.put("koDisplay",    testCollection.getOutcomestatus() == Outcome.OUTCOMESTATUS.OUTCOMESTATUS_NO ?     SectionedListAdapter.YES_VALUE : null);
        map.put("kostarDisplay",testCollection.getOutcomestatus() == Outcome.OUTCOMESTATUS.OUTCOMESTATUS_NOSTAR ? SectionedListAdapter.YES_VALUE : null);
        map.put("okstarDisplay",testCollection.getOutcomestatus() == Outcome.OUTCOMESTATUS.OUTCOMESTATUS_OKSTAR ? SectionedListAdapter.YES_VALUE : null);
        map.put("okDisplay",    testCollection.getOutcomestatus() == Outcome.OUTCOMESTATUS.OUTCOMESTATUS_OK ?     SectionedListAdapter.YES_VALUE : null);

        // The arrow icon appears only on folder rows.
        map.put("frecciaDisplay", null);

        return map;
    }

    protected void populateListAdapter() {
        // Nothing happens until both the adapter and the data exist, so whichever of view
        // creation, show or data arrival comes last fills the list.
        if (listAdapter != null && verifyTestCollection != null) {
            listAdapter.clear();

            // Folder rows are keyed by path, so several collections in one folder give a single
            // row.
            final HashMap<String, HashMap<String, String>> folders = new HashMap<>();
            final ArrayList<String> folderKeys = new ArrayList<>();

            normalizeMarkers(verifyTestCollection);

            for (VerifyTestCollection testCollection : verifyTestCollection) {
                final HashMap<String, String> map = buildMap(testCollection);

                // Invalid collections are left out; measurements are added at once in list order,
                // while folders are gathered and added after them.
                if (!map.get("isValid").equals(SectionedListAdapter.NO_VALUE)) {
                    if (map.get("isFolder").equals(SectionedListAdapter.YES_VALUE)) {
                        final String folderMarkers = map.get("folderMarkers");
                        if (!folders.containsKey(folderMarkers)) {
                            HashMap<String, String> folderMap = new HashMap<>();
                            folderMap.put("header", folderHeader);
                            folderMap.put("isFolder", SectionedListAdapter.YES_VALUE);
                            folderMap.put("title", map.get("folderLabel"));
                            folderMap.put("subtitle", null);
                            folderMap.put("folderMarkers", map.get("folderMarkers"));
                            folderMap.put("hasVideo", null);
                            folderMap.put("hasAudio", null);
                            folderMap.put("hasComment", null);
                            folderMap.put("hasFoto", null);
                            folderMap.put("koDisplay", null);
                            folderMap.put("kostarDisplay", null);
                            folderMap.put("okstarDisplay", null);
                            folderMap.put("okDisplay", null);
                            folderMap.put("frecciaDisplay", SectionedListAdapter.YES_VALUE);

                            folders.put(folderMarkers, folderMap);
                            folderKeys.add(folderMarkers);
                        }

                        // The header text is overwritten for each row, so the last one processed
                        // decides it; folders show only the first marker label.
                        if (titleView != null) titleView.setText(testCollection.getHeader().getMarker1label().replaceAll("\\s+", "\u00A0"));
                    } else {
                        if (titleView != null) titleView.setText(buildFullHeaderTitle(testCollection));
                        listAdapter.add(map);
                    }
                }
            }

            // Paths sort as strings, so "1-10-0" comes before "1-2-0".
            Collections.sort(folderKeys);

            for (String folderMarker : folderKeys) {
                listAdapter.add(folders.get(folderMarker));
            }

            // When the only row is a folder, its path becomes the new filter and the list is
            // rebuilt one level deeper, repeating while a lone folder remains.
            if (listAdapter.getItems().size() == 1 && ((String)listAdapter.getFirstItem().get("isFolder")).equals(SectionedListAdapter.YES_VALUE)) {
                // Skip a level
                setVerifyTestCollection(verifyTestCollection, convertMarkerFolder((String)listAdapter.getFirstItem().get("folderMarkers")));
            } else {
                final VerifyMeasureFragment fragment = this;
                // notifyDataSetChanged is posted to the UI thread, so the list refreshes there
                // whichever thread called.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Builds a JSON report from the chosen collections in their natural order, each with header
     * details, outcome and one entry per measure group, then merges the heading fields at top
     * level and asks the activity to download it. A JSONException is only printed, and then no
     * report is sent.
     */
    private void generateReport(ArrayList<VerifyTestCollection> verifyTestCollections, JSONObject headingData) {
        if (verifyTestCollections != null && !verifyTestCollections.isEmpty()) {
            try {
                final JSONObject reportJson = new JSONObject();

                final JSONArray collectionsArray = new JSONArray();

                // Sorts the caller's list in place.
                Collections.sort(verifyTestCollections);

                for (VerifyTestCollection collection : verifyTestCollections) {
                    final VerifyHeader header = collection.getHeader();

                    final JSONObject collectionJson = new JSONObject();
                    collectionJson.putOpt("name", header.getTableNameResource(getActivity()));
                    collectionJson.putOpt("date", DateUtils.formatDate(header.getMeasurementDate(), "dd/MM/yyyy HH:mm:ss"));
                    collectionJson.putOpt("order", String.valueOf(header.getOrder()));
                    // The data structure type is written as upper-case hex with a 0x prefix, so
                    // 255 becomes "0xFF".
                    collectionJson.putOpt("datatype", String.format("0x%1$s", Integer.toHexString(header.getDataStructureType()).toUpperCase()));

                    collectionJson.putOpt("outcome", collection.getOutcomestatus().getInt());

                    final String fullHeaderTitle = buildFullHeaderTitle(collection);
                    collectionJson.putOpt("markers_label", fullHeaderTitle);

                    collectionJson.putOpt("instrument_name", header.getInstrumentName());
                    collectionJson.putOpt("instrument_serial", header.getInstrumentSerial());

                    collectionJson.putOpt("operator_name", header.getOperatorName());

                    final JSONArray measuresArray = new JSONArray();
                    for (VerifyTestMeasureGroup group : collection.getMeasureGroups()) {
                        final JSONObject measureJson = new JSONObject();
                        measureJson.putOpt("name", VerifyUtils.getMeasureNameFromGroupPrefix(group.getPrefix(), getActivity()));
                        measureJson.putOpt("value", getValueAndMeasureUnitFromVerifyGroup(group));

                        // A group's outcome is included only when present, available and not
                        // empty; otherwise the measure has no outcome key.
                        if(group.getVerifyAdditional() != null && group.getVerifyAdditional().getOutcome() != null) {
                            final boolean outcomeAvailable = !group.getVerifyAdditional().getOutcome().isNotAvailable() && group.getVerifyAdditional().getOutcome().getStatus() != Outcome.OUTCOMESTATUS.OUTCOMESTATUS_EMPTY;
                            if (outcomeAvailable) {
                                measureJson.putOpt("outcome", group.getVerifyAdditional().getOutcome().getStatus().getInt());
                            }
                        }

                        measuresArray.put(measureJson);
                    }

                    collectionJson.putOpt("measures", measuresArray);

                    collectionsArray.put(collectionJson);
                }

                reportJson.putOpt("collections", collectionsArray);

                // Heading keys are copied after the collections, so a heading key named
                // collections would replace the array.
                if(headingData != null && headingData.length() > 0) {
                    final Iterator it = headingData.keys();
                    while(it.hasNext()) {
                        final String key = (String) it.next();
                        Object value = headingData.get(key);

                        reportJson.putOpt(key, value);
                    }
                }

                ((MainActivity) getActivity()).downloadVerifyReport(reportJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats a group's value, a space and its unit: a value type of "string", in any case, is
     * used as is, any other non-empty type goes through formattedFloatForPrefix, and a null or
     * empty type leaves the value empty so only the space and unit remain.
     */
    private String getValueAndMeasureUnitFromVerifyGroup(VerifyTestMeasureGroup group) {
        String value = "";

        final String valueType = group.getVerifyValue().getValueType();
        if (valueType != null && !valueType.isEmpty()) {
            if (valueType.equalsIgnoreCase("string")) {
                value = group.getVerifyValue().getValue();
            } else {
                value = VerifyUtils.formattedFloatForPrefix(group);
            }
        }

        return String.format("%1$s %2$s", value, VerifyUtils.measureUnitForNumericType(group.getVerifyMeasureUnit()));
    }

    /**
     * Trims the three marker labels, drops empty ones, turns whitespace into non-breaking spaces
     * and joins with a backslash, so "Floor 1", "" and "Room A" give Floor 1 \ Room A with
     * non-breaking spaces; each label must be non-null since it is trimmed.
     */
    private String buildFullHeaderTitle(VerifyTestCollection testCollection) {
        final ArrayList<String> titles = new ArrayList<>();
        for (String t : new String[]{testCollection.getHeader().getMarker1label(), testCollection.getHeader().getMarker2label(), testCollection.getHeader().getMarker3label()}) {
            t = t.trim();
            if (!t.equals("")) {
                titles.add(t.replaceAll("\\s+", "\u00A0"));
            }
        }
        return StringUtils.join(titles, "\u00A0\\\u00A0");
    }
}
