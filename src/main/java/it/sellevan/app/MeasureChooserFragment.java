/*
 * Shows the measures of a recording as a sectioned, multiple-choice list and reports which ones
 * the user has checked. setMeasures stores the groups; startShowMeasures turns them into ListItem
 * rows on a worker thread, then merges them into the adapter on the UI thread so that existing
 * rows keep their position, check state and colour. Row clicks and section-header buttons check
 * rows through setMeasureSelected, which waits 500 ms before tryToSendSelectionChanged matches the
 * checked rows against `selection` and broadcasts it if it changed. updateHeaderViews then sets
 * each section header's buttons from the number of checked measures in that group. Group lists,
 * IV-curve help and colour choice are handed to the right drawer manager.
 */
package it.sellevan.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MeasureGroup;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.events.MeasuresSelectedChangeIntent;
import it.sellevan.app.helpers.MeasureHelper;
import it.sellevan.app.ui.RightDrawerManager;
import it.sellevan.app.ui.StickyListManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The inflated view, list and adapter are kept on the instance and reused by onCreateView, so
 * checked rows and the selection survive the view being destroyed and recreated.
 */
public class MeasureChooserFragment extends Fragment {
    private Resources res;
    private View rootView;
    private ListView listView;
    private SectionedListAdapter listAdapter;
    /**
     * Translated group name mapped to its family's index in MeasureFamilyOrder. The header
     * comparator unboxes these values, so every group must have an entry before the adapter
     * compares its headers. A family absent from MeasureFamilyOrder gets -1 and sorts first.
     */
    private HashMap<String, Integer> sectionHeadersOrder = new HashMap<String, Integer>();
    /**
     * Measures last matched against the checked rows, in the order they were first checked; this
     * is the list broadcast to listeners.
     */
    private ArrayList<Measure> selection = new ArrayList<Measure>();
    /**
     * Translated group name mapped to the most recently built list row for that header; the sticky
     * header's copy is added separately in updateHeaderViews.
     */
    private HashMap<String, View> headerViews = new HashMap<String, View>();
    /**
     * Groups holding at least one non-interactive measure. Names are only ever added, so a group
     * stays here across later loads.
     */
    private ArrayList<String> nonInteractiveHeaders = new ArrayList<String>();
    /**
     * Filled from string resources in each onCreateView and matched against lower-cased group
     * names; repeated entries do not change the contains checks.
     */
    private ArrayList<String> quickSelectionHeaders = new ArrayList<String>();
    /**
     * Number of measures per translated group from the last load; a selected count equal to this
     * marks the header as fully selected.
     */
    private HashMap<String, Integer> maxMeasureGroups = new HashMap<String, Integer>();
    /**
     * True until a load auto-checks the first row; forgotMeasureSelected sets it back so the next
     * load does so again.
     */
    private boolean firstRun = true;
    /**
     * Pending debounce task from setMeasureSelected; each new call cancels it before starting a
     * fresh one.
     */
    private AsyncTask<Void, Void, Void> task;
    private StickyListManager stickyListManager;
    private RightDrawerManager rightDrawerManager;
    private ArrayList<MeasureGroup> measureGroups;
    private boolean showIVCurveHelp;
    private RecordingHeader header;

    /**
     * The position in this list sets section order. Group headers are compared by the index of
     * their family ID here.
     */
    private static ArrayList<String> MeasureFamilyOrder = new ArrayList<String>() {{
        add("TENSIONE");
        add("tensioni");
        add("CORRENTE");
        add("correnti");
        add("IV");
        add("iv");
        add("POTENZA");
        add("FATTOREPOTENZA");
        add("COSPHI");
        add("FREQUENZA");
        add("ENERGIA");
        add("ARMONICHE_TENSIONE");
        add("ARMONICHE_CORRENTE");
        add("noninteractive");
    }};

    /**
     * The drawer manager must be set before the icons or colour swatches are clicked, because
     * their listeners dereference it without a check.
     */
    public static MeasureChooserFragment create(RightDrawerManager rightDrawerManager) {
        MeasureChooserFragment measureChooserFragment = new MeasureChooserFragment();
        measureChooserFragment.setRightDrawerManager(rightDrawerManager);
        return measureChooserFragment;
    }

    public void setRightDrawerManager(RightDrawerManager rightDrawerManager) {
        this.rightDrawerManager = rightDrawerManager;
    }


    /**
     * Resources are re-read on every call because the load and the header logic use them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = getResources();
        quickSelectionHeaders.add(res.getString(R.string.measure_family_voltageharmonic));
        quickSelectionHeaders.add(res.getString(R.string.measure_family_currentharmonic));

        // A fragment shown again reuses its earlier view tree and adapter, keeping rows and check
        // state; the sticky header listener is registered only when the views are first built.
        if (rootView == null || listView == null || listAdapter == null) {
            rootView = inflater.inflate(R.layout.measure_chooser_fragment, container, false);

            listView = (ListView) rootView.findViewById(R.id.fragment_listview);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setClickable(true);

            listAdapter = initListAdapter();
            listView.setAdapter(listAdapter);

            stickyListManager = new StickyListManager(listView, (ViewGroup) rootView.findViewById(R.id.measure_chooser_stickyheadaer));
            final MeasureChooserFragment fragment = this;
            // Whenever the sticky header switches to another group, its button visibility has to
            // be recomputed like the other headers.
            stickyListManager.addHeaderChangeListener(new StickyListManager.HeaderChangeListener() {
                @Override
                public void headerChanged(View currHeader, StickyListManager stickyListManager) {
                    fragment.updateHeaderViews();
                }
            });
        }

        // Blocks touches for half a second while the list is repopulated.
        temporaryDisableTouchEvent();
        // Runs the load with groups stored by an earlier setMeasures; it does nothing if none have
        // been set yet.
        startShowMeasures();

        return rootView;
    }

    /**
     * The IV-curve help flag takes priority. Otherwise the group-list icon is hidden for header
     * datatypes 29 and 30, and shown for any other datatype or when there is no header.
     */
    private void showRightButtons() {
        if (showIVCurveHelp) {
            hideGoToMeasureGroupIcon();
            showIVCurveHelpIcon();
        } else {
            if(header != null && (header.getDatatype() == 29 || header.getDatatype() == 30)) {
                hideGoToMeasureGroupIcon();
            } else {
                showGoToMeasureGroupIcon();
            }
            hideIVCurveHelpIcon();
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE applies to the whole activity window. The Handler is created on the UI
     * thread, so the flag is cleared on that thread 500 ms later, even if the load takes longer.
     */
    private void temporaryDisableTouchEvent() {
        final Window window = getActivity().getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Both icons only forward to the right drawer manager. The group-list icon passes the groups
     * stored by the latest setMeasures.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MeasureChooserFragment fragment = this;
        view.findViewById(R.id.measure_chooser_go_to_measure_group_list_icon)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.rightDrawerManager.loadMeasureGroups(fragment.measureGroups);
                        fragment.rightDrawerManager.showMeasureGroups();
                    }
                });

        view.findViewById(R.id.measure_chooser_show_ivcurve_help)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.rightDrawerManager.loadIVCurveHelp();
                        fragment.rightDrawerManager.showIVCurveHelp();
                    }
                });
    }

    /**
     * Needs both the stored groups and a created view. Whichever of setMeasures or onCreateView
     * happens last triggers the actual load.
     */
    private void startShowMeasures() {
        if (measureGroups == null || listAdapter == null || listView == null || res == null) {
            return;
        }

        showRightButtons();

        // Header views are dropped here and registered again as the adapter rebuilds its header
        // rows.
        headerViews.clear();
        maxMeasureGroups.clear();
        final MeasureChooserFragment fragment = this;
        // Held in a local variable, not in the `task` field, so setMeasureSelected never cancels
        // it and two loads can overlap.
        AsyncTask<Void, Void, ArrayList<ListItem>> task = new AsyncTask<Void, Void, ArrayList<ListItem>>() {
            // Built on the worker thread and copied into the fragment's fields only in
            // onPostExecute, on the UI thread.
            private final HashMap<String, Integer> groupSizes = new HashMap<String, Integer>();
            private final ArrayList<String> newNonInteractiveHeaders = new ArrayList<String>();

            @Override
            protected ArrayList<ListItem> doInBackground(Void... params) {
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                for (MeasureGroup measureGroup : fragment.measureGroups) {
                    for (Measure measure : measureGroup.getItems()) {
                        ListItem item = new ListItem(res, measureGroup, measure, fragment.header);
                        items.add(item);

                        String translatedGroupName = item.getGroupName();
                        // One non-interactive measure is enough to mark the whole group as
                        // non-interactive.
                        if (!measure.getInteractive() && !newNonInteractiveHeaders.contains(translatedGroupName)) {
                            newNonInteractiveHeaders.add(translatedGroupName);
                        }
                        // Counts rows per translated group; a group with three measures ends with
                        // 3 here.
                        if (!groupSizes.containsKey(translatedGroupName)) {
                            groupSizes.put(translatedGroupName, 0);
                        }
                        Integer max = groupSizes.get(translatedGroupName);
                        max = max.intValue() + 1;
                        groupSizes.put(translatedGroupName, max);
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<ListItem> items) {
                // The new non-interactive names are merged rather than replacing the old ones.
                for (String groupName : newNonInteractiveHeaders) {
                    if (!nonInteractiveHeaders.contains(groupName)) {
                        nonInteractiveHeaders.add(groupName);
                    }
                }
                maxMeasureGroups.clear();
                maxMeasureGroups.putAll(groupSizes);
                // Drops rows whose name and group (ListItem.equals) are no longer in the fresh
                // data.
                for (HashMap<String, String> item : listAdapter.getItems()) {
                    ListItem adapterItem = (ListItem) item;
                    if (!items.contains(adapterItem)) {
                        listAdapter.remove(adapterItem);
                    }
                }
                // Rows of the non-interactive "parametri" group are not shown, although they are
                // still counted in groupSizes.
                for (ListItem item : items) {
                    if (item.getGroup().getFamilyID().equals("noninteractive") &&
                            item.getGroup().getName().equals("parametri")) {
                        continue;
                    }
                    // A new row must get its header order before it is added, because the
                    // adapter's comparator reads sectionHeadersOrder.
                    if (!listAdapter.getItems().contains(item)) {
                        sectionHeadersOrder.put(item.getGroupName(), MeasureFamilyOrder.indexOf(item.getGroup().getFamilyID()));
                        listAdapter.add(item);
                    } else {
                        int itemPosition = listAdapter.getPosition(item);
                        ListItem existingItem = (ListItem) listAdapter.getItem(itemPosition);
                        Measure newMeasure = item.getMeasure();
                        newMeasure.setColor(existingItem.getMeasure().getColor());
                        existingItem.setMeasure(newMeasure);
                    }
                }
                listAdapter.notifyDataSetChanged();

                // Only the first load with nothing checked auto-checks the first row; later loads
                // leave an empty choice empty.
                if (listView.getCheckedItemCount() <= 0 && firstRun) {
                    firstRun = false;
                    ListItem firstItem = (ListItem) listAdapter.getFirstItem();
                    if (firstItem != null) {
                        listView.setItemChecked(listAdapter.getPosition(firstItem), true);
                    }
                }

                // Replaces the sticky header manager that updateHeaderViews and the row-built
                // listener read from.
                stickyListManager = new StickyListManager(listView, (ViewGroup) rootView.findViewById(R.id.measure_chooser_stickyheadaer));
                // Reconciles at once, without the debounce, so the auto-checked row and the
                // refreshed measure objects reach listeners.
                tryToSendSelectionChanged();
                showRightButtons();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Debounces selection broadcasts. Each call cancels the previous wait, whose sleep is
     * interrupted and whose onPostExecute AsyncTask then skips, so checking several rows within
     * 500 ms of each other leads to one reconciliation.
     */
    private void setMeasureSelected(int position, boolean selected) {
        listView.setItemChecked(position, selected);

        if (task != null) {
            task.cancel(true);
        }
        final MeasureChooserFragment fragment = this;
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                fragment.tryToSendSelectionChanged();
            }
        };
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Treats two measures as the same unless a field set on both sides differs; a field that is
     * null on either side is ignored. Because the formatted value is compared, a measure whose
     * displayed value changed between loads counts as a different measure.
     */
    public boolean isSameMeasure(Measure first, Measure second) {
        boolean result = true;
        if (first != second) {
            if (first.getFamily() != null && second.getFamily() != null && !first.getFamily().equals(second.getFamily())) {
                result = false;
            } else if (first.getName() != null && second.getName() != null && !first.getName().equals(second.getName())) {
                result = false;
            } else if (first.getMeasureunit() != null && second.getMeasureunit() != null && !first.getMeasureunit().equals(second.getMeasureunit())) {
                result = false;
            } else if (first.getInteractive() != null && second.getInteractive() != null && !first.getInteractive().equals(second.getInteractive())) {
                result = false;
            } else if (first.getFormattedvalue() != null && second.getFormattedvalue() != null && !first.getFormattedvalue().equals(second.getFormattedvalue())) {
                result = false;
            } else if (first.getGroupName() != null && second.getGroupName() != null && !first.getGroupName().equals(second.getGroupName())) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Rebuilds the checked measures from list positions. Header rows are skipped because only
     * ListItem instances are read.
     */
    private void tryToSendSelectionChanged() {
        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
        ArrayList<Measure> selectedMeasures = new ArrayList<Measure>();
        for (int i = 0; i < listView.getCount(); i++) {
            if (checkedItemPositions.get(i, false)) {
                Object itemAtPosition = listView.getItemAtPosition(i);
                if (itemAtPosition instanceof ListItem) {
                    ListItem listItem = (ListItem) itemAtPosition;
                    selectedMeasures.add(listItem.getMeasure());
                }
            }
        }

        boolean selectionChanged = false;
        // Iterates over a copy because `selection` is changed inside the loop. The first pass
        // removes measures that are no longer checked and swaps in the current object for those
        // still checked.
        ArrayList<Measure> cloneSelection = (ArrayList<Measure>) selection.clone();
        for (Measure measure : cloneSelection) {
            boolean sameFound = false;
            for (Measure selectedMeasure : selectedMeasures) {
                if (isSameMeasure(measure, selectedMeasure)) {
                    // Storing the current row's measure means colour changes made on that object
                    // later are seen in the broadcast list.
                    selection.set(selection.indexOf(measure), selectedMeasure);
                    sameFound = true;
                    break;
                }
            }
            if (!sameFound) {
                selection.remove(measure);
                selectionChanged = true;
            }
        }
        // The second pass appends newly checked measures, so earlier ones keep their order. For
        // example, with A and B selected and C newly checked, the result is A, B, C and a
        // broadcast is sent.
        ArrayList<Measure> cloneSelection2 = (ArrayList<Measure>) selection.clone();
        for (Measure selectedMeasure : selectedMeasures) {
            boolean sameFound = false;
            for (Measure measure : cloneSelection2) {
                if (isSameMeasure(selectedMeasure, measure)) {
                    selection.set(selection.indexOf(measure), selectedMeasure);
                    sameFound = true;
                    break;
                }
            }
            if (!sameFound) {
                selection.add(selectedMeasure);
                selectionChanged = true;
            }
        }

        // Headers are refreshed even when nothing changed, because the checked rows may have been
        // rebuilt.
        updateHeaderViews();
        if (selectionChanged) {
            MeasuresSelectedChangeIntent.sendLocalBroadcast(getActivity(), selection);
        }
    }

    /**
     * Binds the keys of each row map to views: "name" and "value" to the title and value,
     * "group_name" as the section key, "color" to the swatch. A null "interactive" or "color"
     * hides the check image or the colour container.
     */
    private SectionedListAdapter initListAdapter() {
        listAdapter = new SectionedListAdapter(getActivity(), R.layout.measure_list_item,
                new String[]{"name", "value"}, new int[]{R.id.measure_list_item_title, R.id.measure_list_item_value});
        listAdapter.useSectionHeaders(R.layout.measure_section_header, "group_name",
                R.id.section_header_title);
        listAdapter.useColorable(new String[]{"color"}, new int[]{R.id.measure_list_item_color});
        listAdapter.setHideViewOnNull(true);
        listAdapter.hideOnNullValues(new String[]{"interactive", "color"}, new int[]{
                R.id.measure_list_item_check_image,
                R.id.measure_list_item_color_container, });

        final MeasureChooserFragment fragment = this;
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View view, HashMap<String, String> item, int position) {
                // Non-interactive rows have a null "interactive" key and cannot be checked.
                if (item.get("interactive") == null) {
                    return;
                }
                boolean newCheckValue;
                if (!listView.isItemChecked(position)) {
                    newCheckValue = true;
                } else {
                    newCheckValue = false;
                }
                // The cap comes from the host, so this fragment must be hosted by MainActivity.
                // With a cap of 4 and 4 rows checked, checking a fifth row shows an alert;
                // unchecking is always allowed.
                int maxMeasureSelectable = ((MainActivity) getActivity()).getMaxMeasureSelectable();
                if (newCheckValue && listView.getCheckedItemCount() >= maxMeasureSelectable) {
                    String message = String.format(res.getString(R.string.too_many_measure_selected_message), maxMeasureSelectable);
                    ((MainActivity) getActivity()).showAlert(R.string.attenzione, message);
                } else {
                    listView.setItemChecked(position, newCheckValue);

                    setMeasureSelected(position, newCheckValue);
                }
            }
        });
        // A tap on a row's colour swatch hands that row's map to the drawer's colour list.
        listAdapter.setOnInnerViewClickListener(new int[]{R.id.measure_list_item_color_container}, new SectionedListAdapter.OnInnerViewClickListener() {
            @Override
            public void onClick(View view, View itemView, final HashMap<String, String> item) {
                if (view.getId() == R.id.measure_list_item_color_container) {
                    fragment.rightDrawerManager.loadColorList(item);
                    fragment.rightDrawerManager.showColorList();
                }
            }
        });
        // Orders headers by family position; see sectionHeadersOrder.
        listAdapter.setSectionHeaderComparator(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return sectionHeadersOrder.get(lhs).compareTo(sectionHeadersOrder.get(rhs));
            }
        });
        // The unselected button selects the whole group. The selected and partial buttons clear
        // it. The harmonic quick button checks a preset subset, and its opposite clears the group.
        listAdapter.setHeaderViewClickListener(
                new int[]{R.id.section_header_uns, R.id.section_header_sel, R.id.section_header_partial,
                        R.id.quick_sel, R.id.quick_unsel},
                new SectionedListAdapter.OnInnerViewClickListener() {
                    @Override
                    public void onClick(View rowView, final View view, final HashMap<String, String> item) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view.getId() == R.id.section_header_uns) {
                                    selectAllGroup(item.get("group_name"));
                                }
                                if (view.getId() == R.id.section_header_sel) {
                                    deselectAllGroup(item.get("group_name"));
                                }
                                if (view.getId() == R.id.section_header_partial) {
                                    deselectAllGroup(item.get("group_name"));
                                }
                                if (view.getId() == R.id.quick_sel) {
                                    quickSelectGroup(item.get("group_name"));
                                }
                                if (view.getId() == R.id.quick_unsel) {
                                    deselectAllGroup(item.get("group_name"));
                                }
                            }
                        });
                    }
                });
        // Records list header rows as they are built, skipping the view currently used as the
        // sticky header, then refreshes every header's buttons.
        listAdapter.addOnRowViewBuiltListener(new SectionedListAdapter.OnRowViewBuiltListener() {
            @Override
            public void call(View itemView, HashMap<String, String> item) {
                if (item instanceof SectionedListAdapter.SectionHeaderObject) {
                    String groupName = item.get("group_name");
                    if (fragment.stickyListManager.getCurrentView() == null ||
                            fragment.stickyListManager.getCurrentView() != itemView) {
                        headerViews.put(groupName, itemView);
                    }
                    updateHeaderViews();
                }
            }
        });

        return listAdapter;
    }

    /**
     * Counts selected measures by translated group name. Measures carry the raw group name written
     * by ListItem.setMeasure, so it is translated here to match the header keys.
     */
    private void updateHeaderViews() {
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        for (Measure m : selection) {
            String mGroupName = ListItem.readGroupName(res, m.getGroupName());
            Integer count = counts.get(mGroupName);
            if (count == null) {
                count = 0;
            }
            count = count.intValue() + 1;
            counts.put(mGroupName, count);
        }
        for (String groupName : headerViews.keySet()) {
            // Also updates the sticky header when it shows this group, so it always matches the
            // header row inside the list.
            ArrayList<View> headerViews = new ArrayList<View>();
            headerViews.add(this.headerViews.get(groupName));
            if (stickyListManager.getCurrentItem() != null &&
                    groupName.equals(stickyListManager.getCurrentItem().get("group_name"))) {
                headerViews.add(stickyListManager.getCurrentView());
            }
            for (View headerView : headerViews) {
                Integer count = counts.get(groupName);
                if (count == null) {
                    count = 0;
                }
                // Non-interactive groups hide every button. Harmonic groups show only the quick
                // pair: select when none are checked, clear otherwise. Other groups of 5 measures
                // show unselected at 0, selected at 5 and partial for 1 to 4.
                if (nonInteractiveHeaders.contains(groupName)) {
                    headerView.findViewById(R.id.quick_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.quick_unsel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_uns).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_partial).setVisibility(View.GONE);
                } else if (quickSelectionHeaders.contains(groupName.toLowerCase())) {
                    headerView.findViewById(R.id.section_header_uns).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_partial).setVisibility(View.GONE);
                    if (count <= 0) {
                        headerView.findViewById(R.id.quick_sel).setVisibility(View.VISIBLE);
                        headerView.findViewById(R.id.quick_unsel).setVisibility(View.GONE);
                    } else {
                        headerView.findViewById(R.id.quick_sel).setVisibility(View.GONE);
                        headerView.findViewById(R.id.quick_unsel).setVisibility(View.VISIBLE);
                    }
                } else if (count <= 0) {
                    headerView.findViewById(R.id.quick_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.quick_unsel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_uns).setVisibility(View.VISIBLE);
                    headerView.findViewById(R.id.section_header_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_partial).setVisibility(View.GONE);
                } else if (count.equals(maxMeasureGroups.get(groupName))) {
                    headerView.findViewById(R.id.quick_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.quick_unsel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_uns).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_sel).setVisibility(View.VISIBLE);
                    headerView.findViewById(R.id.section_header_partial).setVisibility(View.GONE);
                } else {
                    headerView.findViewById(R.id.quick_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.quick_unsel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_uns).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_sel).setVisibility(View.GONE);
                    headerView.findViewById(R.id.section_header_partial).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores the groups and starts a load, which waits for the view if it is not created yet.
     */
    public void setMeasures(ArrayList<MeasureGroup> measureGroupList) {
        measureGroups = measureGroupList;
        startShowMeasures();
    }

    /**
     * The first check reads `selection`, which trails the checked rows by the debounce; each row
     * then re-checks the live checked count. With a cap of 4, 1 row checked and a group of 5
     * unchecked rows, 3 rows are checked and the method stops at the fourth.
     */
    private void selectAllGroup(final String translatedGroupName) {
        int maxMeasureSelectable = ((MainActivity) getActivity()).getMaxMeasureSelectable();
        int selectionSize = selection.size();
        if (selectionSize >= maxMeasureSelectable) {
            return;
        }
        for (HashMap<String, String> item : listAdapter.getItems()) {
            ListItem listItem = (ListItem) item;
            if (listItem.getGroupName().equals(translatedGroupName)) {
                int itemPosition = listAdapter.getPosition(item);
                if (!listView.isItemChecked(itemPosition)) {
                    if (listView.getCheckedItemCount() < maxMeasureSelectable) {
                        setMeasureSelected(itemPosition, true);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Like selectAllGroup, but limited to rows whose display name starts with one of the listed
     * prefixes.
     */
    private void quickSelectGroup(final String translatedGroupName) {
        int maxMeasureSelectable = ((MainActivity) getActivity()).getMaxMeasureSelectable();
        int selectionSize = selection.size();
        if (selectionSize >= maxMeasureSelectable) {
            return;
        }
        List<String> availablePrefixs = Arrays.asList("har01", "har03", "har05", "har07", "har11");
        for (HashMap<String, String> item : listAdapter.getItems()) {
            ListItem listItem = (ListItem) item;
            String currGroupName = listItem.getGroupName();
            String currMeasureName = listItem.getName();
            if (currGroupName.equals(translatedGroupName)) {
                boolean availableMeasure = false;
                for (String prefix : availablePrefixs) {
                    if (currMeasureName.startsWith(prefix)) {
                        availableMeasure = true;
                        break;
                    }
                }
                if (availableMeasure) {
                    int itemPosition = listAdapter.getPosition(item);
                    if (!listView.isItemChecked(itemPosition)) {
                        if (listView.getCheckedItemCount() < maxMeasureSelectable) {
                            setMeasureSelected(itemPosition, true);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Not limited by the cap; each checked row of the group is unchecked through the debounced
     * path.
     */
    private void deselectAllGroup(String translatedGroupName) {
        for (HashMap<String, String> item : listAdapter.getItems()) {
            ListItem listItem = (ListItem) item;
            if (listItem.getGroupName().equals(translatedGroupName)) {
                int itemPosition = listAdapter.getPosition(item);
                if (listView.isItemChecked(itemPosition)) {
                    setMeasureSelected(itemPosition, false);
                }
            }
        }
    }

    /**
     * Posted so it runs after any pending layout pass of the list. The adapter returns the
     * position to scroll to for the named header.
     */
    public void goToHeader(final String header) {
        final MeasureChooserFragment fragment = this;
        listView.post(new Runnable() {
            @Override
            public void run() {
                int measureGroupIndex = fragment.listAdapter.goToChosenHeader(header, "group_name");
                fragment.listView.setSelection(measureGroupIndex);
            }
        });
    }

    /**
     * The row is found with ListItem.equals, so measureItem must be a ListItem with the same name
     * and group. The colour is set on the shared Measure, so a broadcast of `selection` carries it
     * when the row is checked.
     */
    public void changeItemColor(final String color, final HashMap<String, String> measureItem) {
        final MeasureChooserFragment fragment = this;
        listView.post(new Runnable() {
            @Override
            public void run() {
                boolean checked = false;
                ArrayList<HashMap<String, String>> items = fragment.listAdapter.getItems();
                for (int i = 0; i < items.size(); i++) {
                    HashMap<String, String> currentItem = items.get(i);
                    if (currentItem.equals(measureItem)) {
                        int itemPosition = fragment.listAdapter.getPosition(currentItem);
                        ListItem newMeasureItem = (ListItem) listAdapter.getItem(itemPosition);
                        Measure newMeasure = newMeasureItem.getMeasure();
                        newMeasure.setColor(color);
                        newMeasureItem.setMeasure(newMeasure);
                        checked = fragment.listView.isItemChecked(itemPosition);
                        break;
                    }
                }

                if (checked) {
                    MeasuresSelectedChangeIntent.sendLocalBroadcast(fragment.getActivity(), fragment.selection);
                }
            }
        });
    }

    /**
     * Detaching the kept root view from its old parent lets onCreateView return the same view
     * again, since a view that still has a parent cannot be added to another.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViewsInLayout();
            }
        }
    }

    /**
     * Clears only the checks. `selection` is left as is until the next reconciliation removes the
     * unchecked measures, and the next load auto-checks the first row again.
     */
    public void forgotMeasureSelected() {
        if (listView != null) {
            listView.clearChoices();
            firstRun = true;
        }
    }

    /**
     * Empties the rows, but selection, header views and group counts are left as they are.
     */
    public void clearListAdapter() {
        if (listAdapter != null && listView != null) {
            listAdapter.clear();
        }
    }

    /**
     * The icon methods do nothing until a view has been created.
     */
    public void showGoToMeasureGroupIcon() {
        if (rootView != null) {
            rootView.findViewById(R.id.measure_chooser_go_to_measure_group_list_icon).setVisibility(View.VISIBLE);
        }
    }

    public void hideGoToMeasureGroupIcon() {
        if (rootView != null) {
            rootView.findViewById(R.id.measure_chooser_go_to_measure_group_list_icon).setVisibility(View.GONE);
        }
    }

    public void showIVCurveHelpIcon() {
        if (rootView != null) {
            rootView.findViewById(R.id.measure_chooser_show_ivcurve_help).setVisibility(View.VISIBLE);
        }
    }

    public void hideIVCurveHelpIcon() {
        if (rootView != null) {
            rootView.findViewById(R.id.measure_chooser_show_ivcurve_help).setVisibility(View.GONE);
        }
    }

    /**
     * Read by showRightButtons at the next load.
     */
    public void setShowIVCurveHelp(boolean showIVCurveHelp) {
        this.showIVCurveHelp = showIVCurveHelp;
    }

    /**
     * Must be set before setMeasures for its datatype to affect row labels and the group-list
     * icon.
     */
    public void setHeader(RecordingHeader header) {
        this.header = header;
    }


    /**
     * An adapter row stored as a string map that keeps its typed group and measure alongside.
     * Equality uses only the display name and the translated group name, so rows match across
     * loads even when their measure objects differ.
     */
    public static class ListItem extends HashMap<String, String> {
        private MeasureGroup group;
        private Measure measure;
        private String groupName;
        private String name;
        private RecordingHeader header;

        public static String readGroupName(Resources res, String groupName) {
            return MeasureHelper.getMeasureFamilyName(res, groupName);
        }

        /**
         * Group and header are set before setMeasure because it reads both, and the group name is
         * stored before the first put of row keys.
         */
        public ListItem(Resources resources, MeasureGroup measureGroup, Measure measure, RecordingHeader header) {
            group = measureGroup;
            this.header = header;
            initGroupName(resources);
            setMeasure(measure);
        }

        public MeasureGroup getGroup() {
            return group;
        }

        public Measure getMeasure() {
            return measure;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getName() {
            return name;
        }

        /**
         * Builds the display name. With a unit and no formatted value, the label gets the unit in
         * brackets, as "V1 [V]"; a two-line label becomes "first [unit]\n second". For datatype 29
         * the first word of the first line becomes "AUX". With a formatted value the name is the
         * plain label and the value joins the value and unit with no space, as "230.1V".
         */
        public void setMeasure(Measure measure) {
            this.measure = measure;
            String formattedValue = this.measure.getFormattedvalue();
            name = "";
            String measureLabel = this.measure.getLabel();
            if (this.measure.getMeasureunit() != null && !this.measure.getMeasureunit().equals("") && formattedValue == null) {
                if(measureLabel.contains("\n")) {
                    String[] labels = measureLabel.split("\\n");
                    if(header != null && header.getDatatype() == 29) {
                        String[] measureNameParts = labels[0].split(" ");
                        measureNameParts[0] = "AUX";
                        labels[0] = StringUtils.join(measureNameParts, " ");
                    }
                    String label = labels[0];
                    String date = labels[1];
                    name = String.format("%s [%s]\n %s", label, this.measure.getMeasureunit(), date);
                } else {
                    if (header != null && header.getDatatype() == 29) {
                        String[] measureNameParts = measureLabel.split(" ");
                        measureNameParts[0] = "AUX";
                        measureLabel = StringUtils.join(measureNameParts, " ");
                    }
                    name = String.format("%s [%s]", measureLabel, this.measure.getMeasureunit());
                }
            } else {
                if (header != null && header.getDatatype() == 29) {
                    String[] measureNameParts = measureLabel.split(" ");
                    measureNameParts[0] = "AUX";
                    measureLabel = StringUtils.join(measureNameParts, " ");
                }
                name = measureLabel;
            }

            // "value" is reset first, so a reload without a formatted value leaves it null and the
            // adapter hides the value view.
            put("name", name);
            put("value", null);
            if (formattedValue != null) {
                put("value", String.format("%s%s", formattedValue, this.measure.getMeasureunit()));
            }
            put("color", this.measure.getColor());
            put("interactive", "true");
            // Non-interactive measures lose their colour and interactive keys, which hides the
            // swatch and check image and makes clicks ignored.
            if (!this.measure.getInteractive()) {
                put("color", null);
                put("interactive", null);
            }
            // Writes the raw group name into the shared Measure; updateHeaderViews and
            // isSameMeasure read it from there.
            this.measure.setGroupName(group.getName());
        }

        /**
         * Translates the group name once per row; this value is both the header text and the
         * grouping key used throughout the fragment.
         */
        private void initGroupName(Resources resources) {
            groupName = readGroupName(resources, group.getName());
            put("group_name", groupName);
        }

        /**
         * Compares only the name and group name, so two rows with the same name in the same group
         * are treated as equal.
         */
        @Override
        public boolean equals(Object object) {
            boolean equal = false;
            if (object instanceof ListItem) {
                ListItem other = (ListItem) object;
                if (getName().equals(other.getName()) && getGroupName().equals(other.getGroupName())) {
                    equal = true;
                }
            }
            return equal;
        }
    }
}
