/*
 * Loads measurement collections from a list of cloud items on a background task and shows them as
 * an expandable tree in a drawer, grouped by the three markers in each collection's header.
 * Tapping measure rows builds a selection, and each change reloads the right drawer and the chart
 * through MainActivity using the current ModuleConfigurator and the OPC or STC mode. Shared maps
 * link row views to collections and collections to the cloud items they came from; the mode
 * toggles, the preview and the save path all rely on them. onCreateView must run before
 * setCloudItemList, because loading clears and fills views found there. The same state also drives
 * re-saving an edited collection into its file and building a JSON report from a chosen subset.
 */
package it.sellevan.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.android.DateUtils;
import com.pelsavik.android.ViewGroupWrapperAnimator;

import it.sellevan.app.core.CloudUtils;
import it.sellevan.app.core.ExpandableListNode;
import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVHeader;
import it.sellevan.app.core.IVPanelConfiguration;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.ModuleData;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.CallbackTwoValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer menu that overrides the base fragment's hooks for layout, action bar text, back button
 * and generic action button, and adds its own hooks (setTitle, usesOpcStcFeatures,
 * showReportButton) for subclasses.
 */
public class IVTreeMenuFragment extends LeftDrawerMenuFragment {
    /**
     * Every collection from every loaded cloud item, appended in load order; tree building, the
     * report dialog and the rebuild of a file's suite in saveNewConfiguration all read it.
     */
    protected ArrayList<IVGenericCollection> ivGenericCollections = new ArrayList<>();
    /**
     * The list last passed to setCloudItemList, held by reference, so the replacements made in
     * saveNewConfiguration also change the caller's list.
     */
    protected ArrayList<CloudItem> cloudItems;
    protected String title = " ";
    protected Resources res;
    /**
     * Replaced once per cloud item in the loading loop, so after a load it is the configurator of
     * the last item; every drawer and chart refresh goes through it.
     */
    protected ModuleConfigurator moduleConfigurator;
    /**
     * Indentation per tree level: buildMenuItem starts the root with one copy and appends another
     * for each deeper level, so a level-two node title begins with three copies, six spaces.
     */
    public static String DEFAULT_TITLE_PREFIX = "  ";
    private ViewGroup contentView;
    private View loader;
    protected View opcStcButtonContainer;
    private Button opcButton;
    private Button stcButton;
    private View reportButton;
    private HashMap<View, ExpandableListNode> viewNodeIdMap = new HashMap<>();
    /**
     * Maps every measure row built from the tree to its collection; the mode toggles iterate it
     * and saveNewConfiguration uses it to find the collection currently behind a row.
     */
    private HashMap<View, IVGenericCollection> allMeasuresMap = new HashMap<>();
    /**
     * Rows currently activated, keyed by row view; its values are what the drawer and chart
     * receive, so it has to stay in step with each row's activated state.
     */
    protected HashMap<View, IVGenericCollection> selectedMeasuresMap = new HashMap<>();
    /**
     * The cloud item each collection was loaded from; saveNewConfiguration groups a file's
     * collections by the key of the item found here.
     */
    protected HashMap<IVGenericCollection, CloudItem> cloudItemMap = new HashMap<>();
    private View selectedItemView;
    /**
     * True while STC mode is active; passed to the right drawer loader on every refresh.
     */
    private boolean STC = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayout(), so every view looked up below must exist in that
        // layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Kept for the colours and strings used later by click handlers and by buildMenuStructure.
        res = getActivity().getResources();

        contentView = view.findViewById(R.id.iv_tree_container);
        loader = view.findViewById(R.id.iv_tree_loader);

        opcStcButtonContainer = view.findViewById(R.id.iv_opc_stc_button_container);
        opcButton = view.findViewById(R.id.iv_opc_button);
        stcButton = view.findViewById(R.id.iv_stc_button);

        // When a subclass returns false, neither listener is attached and no initial mode is
        // applied here.
        if (usesOpcStcFeatures()) {
            opcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OPC button: clears the flag, swaps the two buttons' text and background
                    // colours, then re-enables rows and refreshes.
                    STC = false;
                    opcButton.setTextColor(res.getColor(android.R.color.white));
                    stcButton.setTextColor(res.getColor(R.color.blue_ht));

                    opcButton.setBackgroundColor(res.getColor(R.color.blue_ht));
                    stcButton.setBackgroundColor(res.getColor(android.R.color.white));

                    // Rows disabled by an earlier STC switch are re-enabled first so they can be
                    // picked again in OPC mode.
                    enableMeasuresInOPCMode();

                    // Refreshes only when something is selected: the drawer and chart are cleared
                    // and reloaded with the same selection, now rendered with the STC flag false.
                    if (selectedMeasuresMap.size() > 0) {
                        ((MainActivity) getActivity()).forgotMeasureSelected();
                        ((MainActivity) getActivity()).clearMeasureList();

                        moduleConfigurator.loadIVMeasuresInRightDrawer(selectedMeasuresMap.values(), cloudItemMap, STC);
                        ((MainActivity) getActivity()).showIVChartFragment(cloudItemMap, selectedMeasuresMap.values(), moduleConfigurator);
                    }
                }
            });

            stcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // STC button: mirror of the OPC handler with the colours reversed and the flag
                    // set.
                    STC = true;
                    opcButton.setTextColor(res.getColor(R.color.blue_ht));
                    stcButton.setTextColor(res.getColor(android.R.color.white));

                    opcButton.setBackgroundColor(res.getColor(android.R.color.white));
                    stcButton.setBackgroundColor(res.getColor(R.color.blue_ht));

                    // Runs before the refresh below because it deselects rows without STC data
                    // through their own click handlers, so the reload sees only measures that have
                    // STC values.
                    disableMeasuresInSTCMode();

                    if (selectedMeasuresMap.size() > 0) {
                        ((MainActivity) getActivity()).forgotMeasureSelected();
                        ((MainActivity) getActivity()).clearMeasureList();

                        moduleConfigurator.loadIVMeasuresInRightDrawer(selectedMeasuresMap.values(), cloudItemMap, STC);
                        ((MainActivity) getActivity()).showIVChartFragment(cloudItemMap, selectedMeasuresMap.values(), moduleConfigurator);
                    }
                }
            });

            // Starts in STC mode; no rows exist yet, so only the colours and the flag change at
            // this point.
            stcButton.performClick();
        }

        reportButton = view.findViewById(R.id.iv_tree_generate_report_button);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectIVCollectionsDialogFragment selectIvCollectionsDialogFragment = new SelectIVCollectionsDialogFragment();

                // The dialog gets a new list holding all loaded collections as plain objects; its
                // selection returns those same objects, which are cast back below.
                ArrayList<Object> measures = new ArrayList<>(ivGenericCollections);
                selectIvCollectionsDialogFragment.setMeasures(measures);

                selectIvCollectionsDialogFragment.setCallback(new CallbackTwoValues<ArrayList<Object>, JSONObject>() {
                    @Override
                    public void call(ArrayList<Object> selectedMeasures, JSONObject headingData) {
                        // A null or empty selection from the dialog produces no report.
                        if (selectedMeasures != null && !selectedMeasures.isEmpty()) {
                            ArrayList<IVGenericCollection> selectedIvGenericCollections = new ArrayList<>();

                            for (Object selectedMeasure : selectedMeasures) {
                                IVGenericCollection selectedIvGenericCollection = (IVGenericCollection) selectedMeasure;

                                selectedIvGenericCollections.add(selectedIvGenericCollection);
                            }

                            generateReport(selectedIvGenericCollections, headingData);
                        }
                    }
                });

                selectIvCollectionsDialogFragment.setStyle(0, R.style.CustomFragmentDialog);
                selectIvCollectionsDialogFragment.show(getFragmentManager(), "SelectIVCollectionsDialogFragment");
            }
        });

        if (showReportButton()) {
            reportButton.setVisibility(View.VISIBLE);
        } else {
            reportButton.setVisibility(View.GONE);
        }

        reportButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    protected int getLayout() {
        return R.layout.iv_tree;
    }

    @Override
    protected String getActionBarText(String prevTitle) {
        // title starts as a single space and setTitle here does nothing, so the action bar shows
        // that space unless a subclass assigns title; only a null title falls back to prevTitle.
        return this.title != null ? this.title : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    protected void onHide() {
        super.onHide();
    }

    @Override
    protected boolean showGenericActionButton() {
        return true;
    }

    @Override
    protected String getGenericActionButtonText() {
        return getResources().getString(R.string.iv_tree_comparison_button);
    }

    /**
     * Passes the currently loaded cloud items to the comparison chooser.
     */
    @Override
    protected void onGenericActionButtonClick() {
        ((MainActivity) getActivity()).showIVChooseCloudItemsForComparisonMenuFragment(cloudItems);
    }

    /**
     * Resets all selection and mapping state, clears the tree and shows the loader before
     * reloading every item off the main thread; contentView and loader are dereferenced, so
     * onCreateView must already have run.
     */
    public void setCloudItemList(final ArrayList<CloudItem> cloudItems) {
        this.cloudItems = cloudItems;

        ivGenericCollections.clear();
        allMeasuresMap.clear();
        selectedMeasuresMap.clear();
        cloudItemMap.clear();

        contentView.removeAllViews();
        loader.setVisibility(View.VISIBLE);

        final IVTreeMenuFragment fragment = this;

        // doInBackground runs on a pool thread and fills ivGenericCollections and cloudItemMap
        // there; the tree is built only in onPostExecute on the main thread, after the whole loop
        // has finished.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (CloudItem cloudItem : cloudItems) {
                    // The base setTitle is empty; a subclass receives each filename in turn, on
                    // the background thread.
                    fragment.setTitle(cloudItem.getFilename());

                    CloudUtils cu = new CloudUtils(getActivity());
                    ModuleData md = cu.openCloudItem(cloudItem);

                    // A new configurator per item overwrites the previous one, leaving the last
                    // item's configurator in the field.
                    moduleConfigurator = new ModuleConfigurator(md, null, getActivity());

                    IVTreeMenuFragment.this.setIVGenericCollection(moduleConfigurator.getIvGenericCollections(), cloudItem);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the fragment was detached while loading, the tree is not built; the loaded
                // data stays in the fields.
                if (getActivity() == null) {
                    return;
                }

                buildMenu();
            }
        };

        // Uses the shared thread pool executor instead of AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the source item for each collection before appending them, so collections added here
     * always have a cloudItemMap entry; a collection that compares equal to one already mapped is
     * remapped to this item.
     */
    public void setIVGenericCollection(ArrayList<IVGenericCollection> ivGenericCollections, CloudItem cloudItem) {
        for (IVGenericCollection collection : ivGenericCollections) {
            cloudItemMap.put(collection, cloudItem);
        }

        this.ivGenericCollections.addAll(ivGenericCollections);
    }

    private void buildMenu() {
        if (ivGenericCollections != null) {
            // The root node holds the whole marker hierarchy built from all loaded collections.
            ExpandableListNode elencoImpianti = buildMenuStructure(ivGenericCollections);

            if (elencoImpianti != null && contentView != null) {
                // The entire tree becomes one nested view hierarchy under the root row.
                ViewGroup menuItemView = buildMenuItem(elencoImpianti, DEFAULT_TITLE_PREFIX);
                if (menuItemView != null) {
                    contentView.addView(menuItemView);
                }
            }

            // Re-applies STC mode now that rows exist, so rows without STC data are disabled; a
            // reload therefore always ends in STC mode.
            stcButton.performClick();

            Handler handler = new Handler();

            // The loader stays up 400 ms so the initial expand and collapse that buildMenuItem
            // runs on each node happens under it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loader.setVisibility(View.GONE);
                }
            }, 400);
        }
    }

    /**
     * Markers 0, 1 and 2 select nodes at levels one, two and three, and a collection is attached
     * to the deepest node reached before a zero marker. Example: markers {3,1,0} create "label1 3"
     * under the root and "label2 1" under it, and attach the collection there; {3,0,5} attach it
     * to node 3 only, since the third marker is ignored once the second is zero.
     */
    private ExpandableListNode buildMenuStructure(ArrayList<IVGenericCollection> ivCollections) {
        ExpandableListNode elencoImpianti = new ExpandableListNode(res.getString(R.string.iv_marker0_label));

        for (IVGenericCollection collection : ivCollections) {
            int[] markers = collection.getHeader().getMarkers();
            // Every collection's markers are logged; reading indexes 0 to 2 needs an array of at
            // least three entries.
            Log.e(getClass().getSimpleName(), String.format("Markers: %1$d-%2$d-%3$d", markers[0], markers[1], markers[2]));
            // A zero first marker only logs, and every later branch requires markers[0] != 0, so
            // such a collection is left out of the tree.
            if (markers[0] == 0) {
                Log.e(getClass().getSimpleName(), "ERRORE: marker dell'impianto a 0!");
            } else if (markers[0] > 0) {
                // Nodes are keyed by marker value through addChildIfNeeded, so collections sharing
                // a marker end up under the same node.
                elencoImpianti.addChildIfNeeded(markers[0], new ExpandableListNode(String.format("%1$s %2$d", res.getString(R.string.iv_marker1_label), markers[0])));
            }
            if (markers[1] == 0 && markers[0] != 0) {
                elencoImpianti.getChild(markers[0]).addMeasure(collection);
            } else if (markers[1] > 0 && markers[0] != 0) {
                elencoImpianti.getChild(markers[0]).addChildIfNeeded(markers[1], new ExpandableListNode(String.format("%1$s %2$d", res.getString(R.string.iv_marker2_label), markers[1])));
            }
            if (markers[2] == 0 && markers[1] != 0 && markers[0] != 0) {
                elencoImpianti.getChild(markers[0]).getChild(markers[1]).addMeasure(collection);
            } else if (markers[2] > 0 && markers[1] != 0 && markers[0] != 0) {
                elencoImpianti.getChild(markers[0]).getChild(markers[1]).addChildIfNeeded(markers[2], new ExpandableListNode(String.format("%1$s %2$d", res.getString(R.string.iv_marker3_label), markers[2])));
                // At the third level the node is ensured first, then the collection is attached to
                // it.
                elencoImpianti.getChild(markers[0]).getChild(markers[1]).getChild(markers[2]).addMeasure(collection);
            }
        }

        return elencoImpianti;
    }

    /**
     * Builds one row for a node and, recursively, rows for its measures and child nodes inside its
     * children container; expand and collapse animate that container's top margin relative to the
     * header.
     */
    private ViewGroup buildMenuItem(final ExpandableListNode node, String titlePrefix) {
        if (ivGenericCollections == null) {
            return null;
        }
        final IVTreeMenuFragment fragment = this;
        // Inflated without a parent; the caller adds the returned row to its own container.
        final ViewGroup menuItem = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.iv_tree_item, null);
        final View menuItemHeader = menuItem.findViewById(R.id.iv_tree_item_header);
        viewNodeIdMap.put(menuItemHeader, node);

        TextView titleView = (TextView) menuItem.findViewById(R.id.iv_tree_item_title);
        String title = titlePrefix + node.getTitle();
        titleView.setText(title);

        final ViewGroup childrenContainerView = (ViewGroup) menuItem.findViewById(R.id.iv_tree_item_children_container);
        final View expandButton = menuItem.findViewById(R.id.iv_tree_item_button_expand);
        final View collapseButton = menuItem.findViewById(R.id.iv_tree_item_button_collapse);

        expandButton.setVisibility(View.VISIBLE);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimatorSet expandAnimation = new AnimatorSet();

                // Expanding rotates the arrow from 0 to 180 degrees and slides the container's top
                // margin from header minus container height to header height; with a container of
                // 300 and a header of 60 it moves from -240 to 60.
                ObjectAnimator buttonRotation = ObjectAnimator.ofFloat(expandButton, "rotation", 0f, 180f);
                expandAnimation.play(buttonRotation);

                ViewGroupWrapperAnimator wrapperAnimator = new ViewGroupWrapperAnimator(childrenContainerView);
                int menuItemHeaderHeight = menuItemHeader.getHeight();
                ObjectAnimator expandChildren = ObjectAnimator.ofInt(wrapperAnimator, "layoutMarginTop", -1 * childrenContainerView.getHeight() + menuItemHeaderHeight, menuItemHeaderHeight);
                expandAnimation.play(expandChildren);

                // Both parts share the platform's medium animation duration.
                expandAnimation.setDuration(fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                expandAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // After expanding, the collapse button takes its place and the rotation is
                        // reset so the next expand starts from 0 again.
                        expandButton.setVisibility(View.GONE);
                        collapseButton.setVisibility(View.VISIBLE);
                        expandButton.setRotation(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                expandAnimation.start();
            }
        });

        collapseButton.setVisibility(View.GONE);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimatorSet collapseAnimation = new AnimatorSet();

                // Collapsing mirrors expanding: the arrow turns from 0 to -180 degrees and the
                // margin moves from header height back to header minus container height.
                ObjectAnimator buttonRotation = ObjectAnimator.ofFloat(collapseButton, "rotation", 0f, -180f);
                collapseAnimation.play(buttonRotation);

                ViewGroupWrapperAnimator wrapperAnimator = new ViewGroupWrapperAnimator(childrenContainerView);
                int menuItemHeaderHeight = menuItemHeader.getHeight();
                ObjectAnimator collapseChildren = ObjectAnimator.ofInt(wrapperAnimator, "layoutMarginTop", menuItemHeaderHeight, -1 * childrenContainerView.getHeight() + menuItemHeaderHeight);
                collapseAnimation.play(collapseChildren);

                collapseAnimation.setDuration(fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                collapseAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // After collapsing, the expand button returns and the collapse button's
                        // rotation is reset.
                        expandButton.setVisibility(View.VISIBLE);
                        collapseButton.setVisibility(View.GONE);
                        collapseButton.setRotation(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                collapseAnimation.start();
            }
        });

        // Measure rows are added before child nodes, so within a node its measures appear above
        // its subgroups; each row is indented one level deeper and registered in allMeasuresMap.
        for (Object measure : node.getMeasures()) {
            IVGenericCollection collection = (IVGenericCollection) measure;

            ViewGroup measureMenuItemView = buildMeasureMenuItem(collection, titlePrefix + DEFAULT_TITLE_PREFIX);
            childrenContainerView.addView(measureMenuItemView);
            allMeasuresMap.put(measureMenuItemView, collection);
        }
        for (ExpandableListNode child : node.getChildren()) {
            // Null entries in the children list are skipped.
            if (child != null) {
                ViewGroup childMenuItemView = buildMenuItem(child, titlePrefix + DEFAULT_TITLE_PREFIX);
                childrenContainerView.addView(childMenuItemView);
            }
        }

        // Expanding now and collapsing 50 ms later runs each node through both animations so it
        // starts collapsed; heights read before layout may be zero, and the layout listener below
        // sets the final margin.
        expandButton.performClick();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseButton.performClick();
            }
        }, 50);

        if (node.getChildren().size() <= 0) {
            expandButton.setVisibility(View.GONE);
        }

        // On layout, the top margin is set to header height minus container height so the children
        // sit hidden behind the header. The listener is removed after its first call on API 16 and
        // later, where removeOnGlobalLayoutListener exists; on older versions it keeps running on
        // every layout.
        ViewTreeObserver treeObserver = childrenContainerView.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    childrenContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int childrenContainerViewHeight = childrenContainerView.getHeight();
                if (childrenContainerViewHeight >= 0) {
                    ViewGroupWrapperAnimator wrapperAnimator = new ViewGroupWrapperAnimator(childrenContainerView);
                    int menuItemHeaderHeight = menuItemHeader.getHeight();
                    wrapperAnimator.setLayoutMarginTop(-1 * childrenContainerViewHeight + menuItemHeaderHeight);
                }
            }
        });

        return menuItem;
    }

    /**
     * Works only for IVCollection instances, because the collection is cast before use.
     */
    protected ViewGroup buildMeasureMenuItem(final IVGenericCollection genericCollection, String titlePrefix) {
        final IVCollection collection = (IVCollection) genericCollection;

        // HashMap.get yields null for a collection that was never registered through
        // setIVGenericCollection.
        final CloudItem relatedCloudItem = cloudItemMap.get(collection);

        IVHeader header = collection.getHeader();

        final ViewGroup measureItemView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.iv_measure_list_item, null);

        TextView view = measureItemView.findViewById(R.id.iv_measure_list_item_prefix);
        TextView title = measureItemView.findViewById(R.id.iv_measure_list_item_title);
        TextView subtitle = measureItemView.findViewById(R.id.iv_measure_list_item_subtitle);
        TextView index = measureItemView.findViewById(R.id.iv_measure_list_item_index);

        ImageView photo = measureItemView.findViewById(R.id.iv_measure_list_item_foto);
        ImageView audio = measureItemView.findViewById(R.id.iv_measure_list_item_audio);
        ImageView video = measureItemView.findViewById(R.id.iv_measure_list_item_video);
        ImageView note = measureItemView.findViewById(R.id.iv_measure_list_item_note);
        ImageView ok = measureItemView.findViewById(R.id.iv_measure_list_item_ok);
        ImageView ko = measureItemView.findViewById(R.id.iv_measure_list_item_ko);
        ImageView okStar = measureItemView.findViewById(R.id.iv_measure_list_item_okstar);
        ImageView koStar = measureItemView.findViewById(R.id.iv_measure_list_item_kostar);
        ImageView stcUnavailable = measureItemView.findViewById(R.id.iv_measure_list_item_stc_unavailable);
        ImageView info = measureItemView.findViewById(R.id.iv_measure_list_item_info);

        // Outcome ordinals below 4 are treated throughout this class as having STC data, and only
        // those titles show ΔP with two decimals. Example: order 7 and ΔP -3.456 give "<measure> 7
        // ΔP -3.46%", with %% producing the literal percent sign.
        if (collection.getOutcome().ordinal() < 4) {
            double deltaPValue = IVUtils.getDeltaPValue(collection);
            title.setText(String.format("%1$s %2$d  \u0394P %3$.2f%%", res.getString(R.string.measure), header.getOrder(), deltaPValue));
        } else {
            title.setText(String.format("%1$s %2$d", res.getString(R.string.measure), header.getOrder()));
        }

        // Same date pattern that enableMeasuresInOPCMode writes back to the subtitle.
        subtitle.setText(DateUtils.formatDate(header.getMeasurementDate(), "dd/MM/yy HH:mm"));

        index.setText(String.valueOf(header.getOrder()));

        // Each icon is only hidden here, never shown, so its visible state otherwise comes from
        // the layout.
        if (!collection.hasPhoto()) {
            photo.setVisibility(View.GONE);
        }

        if (!collection.hasAudio()) {
            audio.setVisibility(View.GONE);
        }

        if (!collection.hasVideo()) {
            video.setVisibility(View.GONE);
        }

        if (!collection.hasComment()) {
            note.setVisibility(View.GONE);
        }

        // The STC-unavailable icon stays only for ordinals 4 and above.
        if (collection.getOutcome().ordinal() < 4) {
            stcUnavailable.setVisibility(View.GONE);
        }

        // For each of these four outcomes only its matching icon survives; any other outcome hides
        // all four.
        if (collection.getOutcome() != IVCollection.IVOutcome.IVOUTCOME_OK) {
            ok.setVisibility(View.GONE);
        }

        if (collection.getOutcome() != IVCollection.IVOutcome.IVOUTCOME_KO) {
            ko.setVisibility(View.GONE);
        }

        if (collection.getOutcome() != IVCollection.IVOutcome.IVOUTCOME_OKSTAR) {
            okStar.setVisibility(View.GONE);
        }

        if (collection.getOutcome() != IVCollection.IVOutcome.IVOUTCOME_KOSTAR) {
            koStar.setVisibility(View.GONE);
        }

        final IVTreeMenuFragment fragment = this;

        info.setVisibility(View.VISIBLE);
        // The info button hands this fragment, the source cloud item, the row and the collection
        // to MainActivity's measure info screen.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showIVMeasureInfoMenuFragment(fragment, relatedCloudItem, measureItemView, genericCollection);
            }
        });

        // Tapping the row toggles its selection through onMeasureClicked; once a row is disabled
        // in STC mode, touches no longer reach this listener.
        measureItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onMeasureClicked(relatedCloudItem, measureItemView, genericCollection);
            }
        });
        return measureItemView;
    }

    /**
     * The row's activated state is the selection flag: it is toggled and mirrored into
     * selectedMeasuresMap. The drawer and chart are then cleared and reloaded with the whole
     * selection, even when the last row was just deselected and the selection is empty. A null
     * collection does nothing.
     */
    protected void onMeasureClicked(CloudItem cloudItem, ViewGroup measureItem, IVGenericCollection collection) {
        if (collection != null) {
            if (!measureItem.isActivated()) {
                measureItem.setActivated(true);
                selectedMeasuresMap.put(measureItem, collection);
            } else {
                measureItem.setActivated(false);
                selectedMeasuresMap.remove(measureItem);
            }

            ((MainActivity) getActivity()).forgotMeasureSelected();
            ((MainActivity) getActivity()).clearMeasureList();

            moduleConfigurator.loadIVMeasuresInRightDrawer(selectedMeasuresMap.values(), cloudItemMap, STC);

            ((MainActivity) getActivity()).showIVChartFragment(cloudItemMap, selectedMeasuresMap.values(), moduleConfigurator);
        }
    }

    /**
     * After a load this is the configurator of the last cloud item.
     */
    public ModuleConfigurator getModuleConfigurator() {
        return moduleConfigurator;
    }

    /**
     * In STC mode, measures without STC data (outcome ordinal 4 or above) are deselected and disabled.
     */
    public void disableMeasuresInSTCMode() {
        // Deselection goes through the row's click listener, so selectedMeasuresMap, the drawer
        // and the chart are updated for each row before it is disabled.
        Set<View> measureItems = allMeasuresMap.keySet();
        for (View measureItem : measureItems) {
            IVCollection collection = (IVCollection) allMeasuresMap.get(measureItem);
            if (collection.getOutcome().ordinal() >= 4) {
                if (measureItem.isActivated()) {
                    measureItem.performClick();
                }
                measureItem.setEnabled(false);
            }
        }
    }

    /**
     * Re-enables rows whose outcome ordinal is 4 or above and rewrites their subtitle with the
     * measurement date; their activated state is not restored, so rows deselected by STC mode stay
     * deselected.
     */
    public void enableMeasuresInOPCMode() {
        Set<View> measureItems = allMeasuresMap.keySet();
        for (View measureItem : measureItems) {
            IVCollection collection = (IVCollection) allMeasuresMap.get(measureItem);
            if (collection.getOutcome().ordinal() >= 4) {
                measureItem.setEnabled(true);
                TextView subtitle = measureItem.findViewById(R.id.iv_measure_list_item_subtitle);
                subtitle.setText(DateUtils.formatDate(collection.getHeader().getMeasurementDate(), "dd/MM/yy HH:mm"));
            }
        }
    }

    /**
     * Previews an edited collection without storing it: the selection and cloudItemMap are copied,
     * with the given collection replacing the one behind measureItem and taking over its cloud
     * item; the fields are untouched. If measureItem is not selected, collectionToUpdate is null,
     * the copies match the originals and the edited collection is not shown.
     */
    public void showNewTempPanelConfigChart(ViewGroup measureItem, IVGenericCollection collection) {
        HashMap<View, IVGenericCollection> selectedMeasuresWithNewTempConfig = new HashMap<>();
        for (View view : selectedMeasuresMap.keySet()) {
            if (view == measureItem) {
                selectedMeasuresWithNewTempConfig.put(view, collection);
            } else {
                selectedMeasuresWithNewTempConfig.put(view, selectedMeasuresMap.get(view));
            }
        }

        IVGenericCollection collectionToUpdate = selectedMeasuresMap.get(measureItem);

        HashMap<IVGenericCollection, CloudItem> cloudItemMapWithNewTempConfig = new HashMap<>();
        for (IVGenericCollection collectionFromMap : cloudItemMap.keySet()) {
            if (collectionFromMap == collectionToUpdate) {
                cloudItemMapWithNewTempConfig.put(collection, cloudItemMap.get(collectionFromMap));
            } else {
                cloudItemMapWithNewTempConfig.put(collectionFromMap, cloudItemMap.get(collectionFromMap));
            }
        }

        // The chart is shown only when at least one row is selected.
        if (selectedMeasuresWithNewTempConfig.size() > 0) {
            ((MainActivity) getActivity()).showIVChartFragment(cloudItemMapWithNewTempConfig, selectedMeasuresWithNewTempConfig.values(), moduleConfigurator);
        }
    }

    /**
     * Hook with an empty body here; the loader calls it from the background thread with each cloud
     * item's filename.
     */
    protected void setTitle(String filename) {

    }

    /**
     * Subclasses return false to skip the OPC/STC listeners and the initial STC click in
     * onCreateView.
     */
    protected boolean usesOpcStcFeatures() {
        return true;
    }

    /**
     * Applies an edited collection to the measure behind a row, recalculates it, and re-encodes
     * every collection from the same cloud item into new data. It then either overwrites that
     * item's files and reloads everything, or saves the data as new curve data.
     */
    public void saveNewConfiguration(final ViewGroup relatedMeasureItem, final IVGenericCollection collection, final CloudItem cloudItem, final boolean overwrite) {
        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfig = header.getIVPanelConfiguration();

        // The collection currently behind the row; its panel count and order drive the voltage
        // correction and the replacement below, so relatedMeasureItem must be a row registered in
        // allMeasuresMap.
        IVGenericCollection collectionToUpdate = allMeasuresMap.get(relatedMeasureItem);

        header.setAlreadyDowloadedFlag(3);

        // When the panel count per string differs, each voltage point loses the drop across
        // Rs/1000 per panel for the old count and gains it for the new one. Example: Rs 500, 10
        // panels changed to 12, current 8: V − 0.5·10·8 + 0.5·12·8 = V + 8. The currents list must
        // be at least as long as the voltages.
        if (header.getNumberOfPanelsInString() != collectionToUpdate.getHeader().getNumberOfPanelsInString()) {
            ArrayList<Double> correctedVoltages = new ArrayList<>();

            ArrayList<Double> voltages = ((IVCollection) collection).getVoltages();
            ArrayList<Double> currents = ((IVCollection) collection).getCurrents();

            for (int i = 0; i < voltages.size(); i++) {
                double voltage = voltages.get(i);
                double current = currents.get(i);

                voltage = voltage - panelConfig.getRs() / 1000f * (collectionToUpdate.getHeader().getNumberOfPanelsInString()) * current;

                correctedVoltages.add(voltage + (panelConfig.getRs() / 1000f * header.getNumberOfPanelsInString()) * current);
            }

            ((IVCollection) collection).setVoltages(correctedVoltages);
        }

        // In "auto" temperature mode, matched case-insensitively, the junction temperature is
        // recomputed before the derived data, and the outcome is computed last, after the
        // regenerated data.
        if (header.getTemperatureMeasurementMode().equalsIgnoreCase("auto")) {
            ((IVCollection) collection).setJunctionTemperature(IVUtils.temperatureForAUTOInCollection(collection));
        }

        ((IVCollection) collection).generatePreCalcData();

        ((IVCollection) collection).setOutcome(IVUtils.calculateOutcomeForCollection(collection));

        CloudItem cloudItemRelatedToCollectionToUpdate = cloudItemMap.get(collectionToUpdate);

        // newSuite holds, in ivGenericCollections order, every collection whose cloud item has the
        // same key (case-insensitive), with the one whose order matches the row's collection
        // replaced by the edited one; collections of other items are left out.
        ArrayList<IVGenericCollection> newSuite = new ArrayList<>();

        for (IVGenericCollection currentCollection : ivGenericCollections) {
            CloudItem cloudItemRelatedToCurrentCollection = cloudItemMap.get(currentCollection);
            if (cloudItemRelatedToCurrentCollection.getKey().equalsIgnoreCase(cloudItemRelatedToCollectionToUpdate.getKey())) {
                if (currentCollection.getHeader().getOrder() == collectionToUpdate.getHeader().getOrder()) {
                    currentCollection = collection;
                }

                newSuite.add(currentCollection);
            }
        }

        final Instrument instrument = cloudItem.getInstrument(getActivity());

        // Both outputs are concatenations in suite order: one encoded block and one raw
        // pre-calculated block per collection.
        ByteArrayOutputStream iviDataStream = new ByteArrayOutputStream();
        ByteArrayOutputStream ivfDataStream = new ByteArrayOutputStream();

        // OutputStream.write(byte[]) is declared to throw IOException; if that happens the trace
        // is printed and whatever bytes were already written are still used below.
        try {
            for (IVGenericCollection collectionToEncode : newSuite) {
                iviDataStream.write(IVUtils.encodeCollectionAsHIV_CIV(getActivity(), ((IVCollection) collectionToEncode), instrument));
                ivfDataStream.write(((IVCollection) collectionToEncode).getRawPreCalcDataCopy());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        final byte[] iviData = iviDataStream.toByteArray();
        final byte[] ivfData = ivfDataStream.toByteArray();

        // Overwrite replaces both files on the item, persists it through the helper, swaps every
        // entry of cloudItems with the same key for this item, then reloads all items, which
        // rebuilds the tree and clears the selection.
        if (overwrite) {
            cloudItem.overwriteIviFile(getActivity(), iviData);
            cloudItem.overwriteIvfFile(getActivity(), ivfData);

            CloudItemsHelper cloudItemsHelper = new CloudItemsHelper();
            cloudItemsHelper.updateCloudItem(getActivity(), cloudItem);

            for (int i = 0; i < cloudItems.size(); i++) {
                CloudItem item = cloudItems.get(i);
                if (item.getKey().equalsIgnoreCase(cloudItem.getKey())) {
                    cloudItems.set(i, cloudItem);
                }
            }

            setCloudItemList(cloudItems);
        } else {
            // Only the encoded data and the instrument are passed to saveIVCurveData.
            IVUtils.saveIVCurveData(getActivity(), iviData, instrument);
        }
    }

    /**
     * Builds one JSON object per IVCollection with its curves and values, merges the heading
     * fields at top level and hands the result to MainActivity.
     */
    private void generateReport(ArrayList<IVGenericCollection> ivGenericCollections, JSONObject headingData) {
        if (ivGenericCollections == null || ivGenericCollections.isEmpty()) {
            return;
        }

        try {
            JSONObject reportJson = new JSONObject();
            JSONArray measuresArray = new JSONArray();

            // Sorts the caller's list in place by the collections' natural order, which becomes
            // the order of measures in the report.
            Collections.sort(ivGenericCollections);

            for (IVGenericCollection collection : ivGenericCollections) {
                // Entries that are not IVCollection are skipped without a trace.
                if (collection instanceof IVCollection) {
                    IVCollection ivCollection = (IVCollection) collection;

                    JSONObject json = new JSONObject();
                    json.putOpt("order", ivCollection.getHeader().getOrder());
                    json.putOpt("date", DateUtils.formatDate(ivCollection.getHeader().getMeasurementDate(), "dd/MM/yyyy HH:mm"));

                    ArrayList<Double> pIDEALs = ivCollection.getPreCalcPIDEALs();

                    // Negative power values are set to 0 in the list the getter returned, before
                    // the points are paired.
                    for (int i = 0; i < pIDEALs.size(); i++) {
                        if (pIDEALs.get(i) < 0) {
                            pIDEALs.set(i, 0d);
                        }
                    }

                    JSONArray ivNomArray = new JSONArray();
                    JSONArray pNomArray = new JSONArray();
                    // Points pair x and y by index; the loop runs over the x list and skips an
                    // index with no y value, so each curve has the length of the shorter list.
                    for (int i = 0; i < ivCollection.getPreCalcVIDEALs().size(); i++) {
                        JSONObject ivNomPoint = new JSONObject();
                        if (i >= 0 && i < ivCollection.getPreCalcIIDEALs().size()) {
                            ivNomPoint.putOpt("x", ivCollection.getPreCalcVIDEALs().get(i));
                            ivNomPoint.putOpt("y", ivCollection.getPreCalcIIDEALs().get(i));

                            ivNomArray.put(ivNomPoint);
                        }

                        JSONObject pNomPoint = new JSONObject();
                        if (i >= 0 && i < pIDEALs.size()) {
                            pNomPoint.putOpt("x", ivCollection.getPreCalcVIDEALs().get(i));
                            pNomPoint.putOpt("y", pIDEALs.get(i));

                            pNomArray.put(pNomPoint);
                        }
                    }

                    json.putOpt("ivnom", ivNomArray);
                    json.putOpt("pnom", pNomArray);

                    ArrayList<Double> pOPCs = ivCollection.getPowers();

                    for (int i = 0; i < pOPCs.size(); i++) {
                        if (pOPCs.get(i) < 0) {
                            pOPCs.set(i, 0d);
                        }
                    }

                    JSONArray ivOpcArray = new JSONArray();
                    JSONArray pOpcArray = new JSONArray();
                    for (int i = 0; i < ivCollection.getVoltages().size(); i++) {
                        JSONObject ivOpcPoint = new JSONObject();
                        if (i >= 0 && i < ivCollection.getCurrents().size()) {
                            ivOpcPoint.putOpt("x", ivCollection.getVoltages().get(i));
                            ivOpcPoint.putOpt("y", ivCollection.getCurrents().get(i));

                            ivOpcArray.put(ivOpcPoint);
                        }

                        JSONObject pOpcPoint = new JSONObject();
                        if (i >= 0 && i < pOPCs.size()) {
                            pOpcPoint.putOpt("x", ivCollection.getVoltages().get(i));
                            pOpcPoint.putOpt("y", pOPCs.get(i));

                            pOpcArray.put(pOpcPoint);
                        }
                    }

                    json.putOpt("ivopc", ivOpcArray);
                    json.putOpt("popc", pOpcArray);

                    // STC curves and STC values are added only for outcome ordinals below 4, the
                    // same rule that disables rows in STC mode.
                    if (ivCollection.getOutcome().ordinal() < 4) {
                        ArrayList<Double> pSTCs = ivCollection.getPreCalcPSTCs();

                        for (int i = 0; i < pSTCs.size(); i++) {
                            if (pSTCs.get(i) < 0) {
                                pSTCs.set(i, 0d);
                            }
                        }

                        JSONArray ivStcArray = new JSONArray();
                        JSONArray pStcArray = new JSONArray();
                        for (int i = 0; i < ivCollection.getPreCalcVSTCs().size(); i++) {
                            JSONObject ivStcPoint = new JSONObject();
                            if (i >= 0 && i < ivCollection.getPreCalcISTCs().size()) {
                                ivStcPoint.putOpt("x", ivCollection.getPreCalcVSTCs().get(i));
                                ivStcPoint.putOpt("y", ivCollection.getPreCalcISTCs().get(i));

                                ivStcArray.put(ivStcPoint);
                            }

                            JSONObject pStcPoint = new JSONObject();
                            if (i >= 0 && i < pSTCs.size()) {
                                pStcPoint.putOpt("x", ivCollection.getPreCalcVSTCs().get(i));
                                pStcPoint.putOpt("y", pSTCs.get(i));

                                pStcArray.put(pStcPoint);
                            }
                        }

                        json.putOpt("ivstc", ivStcArray);
                        json.putOpt("pstc", pStcArray);
                    }

                    json.putOpt("n_of_modules", ivCollection.getHeader().getNumberOfPanelsInString());
                    // The outcome is written as its ordinal number, not its name.
                    json.putOpt("outcome", ivCollection.getOutcome().ordinal());

                    if (ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("delta_p_percent", IVUtils.getDeltaPValue(ivCollection));
                    }

                    // Each Pmax entry is written only when its point exists, using the point's y
                    // value.
                    if (ivCollection.getPMaxPoint() != null) {
                        json.putOpt("pmax_opc", ivCollection.getPMaxPoint().getY());
                    }
                    if (ivCollection.getAvgOPCPMaxPoint() != null) {
                        json.putOpt("pmax_avg_opc", ivCollection.getAvgOPCPMaxPoint().getY());
                    }
                    if (ivCollection.getStcPMaxPoint() != null && ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("pmax_stc", ivCollection.getStcPMaxPoint().getY());
                    }
                    if (ivCollection.getIdealPMaxPoint() != null) {
                        json.putOpt("pmax_nom", ivCollection.getIdealPMaxPoint().getY());
                    }

                    json.putOpt("voc_opc", ivCollection.getVocMeasured());
                    json.putOpt("voc_avg_opc", ivCollection.getVocAvgOPC());
                    if (ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("voc_stc", ivCollection.getVocSTC());
                    }
                    json.putOpt("voc_nom", ivCollection.getHeader().getIVPanelConfiguration().getNominalVOC());

                    json.putOpt("vmpp_opc", ivCollection.getVmppMeasured());
                    json.putOpt("vmpp_avg_opc", ivCollection.getVmppAvgOPC());
                    if (ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("vmpp_stc", ivCollection.getVmppSTC());
                    }
                    json.putOpt("vmpp_nom", ivCollection.getHeader().getIVPanelConfiguration().getNominalVMPP());

                    json.putOpt("impp_opc", ivCollection.getImppMeasured());
                    json.putOpt("impp_avg_opc", ivCollection.getImppAvgOPC());
                    if (ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("impp_stc", ivCollection.getImppSTC());
                    }
                    json.putOpt("impp_nom", ivCollection.getHeader().getIVPanelConfiguration().getNominalIMPP());

                    json.putOpt("isc_opc", ivCollection.getIscMeasured());
                    json.putOpt("isc_avg_opc", ivCollection.getIscAvgOPC());
                    if (ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("isc_stc", ivCollection.getIscSTC());
                    }
                    json.putOpt("isc_nom", ivCollection.getHeader().getIVPanelConfiguration().getNominalISC());

                    json.putOpt("irradiance", ivCollection.getIrradianceMeasured());
                    json.putOpt("module_temperature", ivCollection.getJunctionTemperature());

                    // Fill factor in percent: Vmpp·Impp/(Voc·Isc)·100, rounded. Example:
                    // 30·8/(37·8.5) = 240/314.5 ≈ 0.763, which gives 76. Math.round on a double
                    // returns a long; a zero denominator gives NaN (rounded to 0) or infinity
                    // (rounded to Long.MAX_VALUE).
                    json.putOpt("ff_opc", Math.round(ivCollection.getVmppMeasured() * ivCollection.getImppMeasured() / (ivCollection.getVocMeasured() * ivCollection.getIscMeasured()) * 100f));
                    json.putOpt("ff_avg_opc", Math.round(ivCollection.getVmppAvgOPC() * ivCollection.getImppAvgOPC() / (ivCollection.getVocAvgOPC() * ivCollection.getIscAvgOPC()) * 100f));
                    if (ivCollection.getOutcome().ordinal() < 4) {
                        json.putOpt("ff_stc", Math.round(ivCollection.getVmppSTC() * ivCollection.getImppSTC() / (ivCollection.getVocSTC() * ivCollection.getIscSTC()) * 100f));
                    }
                    json.putOpt("ff_nom", Math.round(ivCollection.getHeader().getIVPanelConfiguration().getNominalVMPP() * ivCollection.getHeader().getIVPanelConfiguration().getNominalIMPP() / (ivCollection.getHeader().getIVPanelConfiguration().getNominalVOC() * ivCollection.getHeader().getIVPanelConfiguration().getNominalISC()) * 100f));

                    json.putOpt("temperature_mode", ivCollection.getHeader().getTemperatureMeasurementMode());
                    json.putOpt("module_name", ivCollection.getHeader().getIVPanelConfiguration().getLabelPVModule());
                    json.putOpt("alpha", ivCollection.getHeader().getIVPanelConfiguration().getAlpha());
                    json.putOpt("beta", ivCollection.getHeader().getIVPanelConfiguration().getBeta());
                    json.putOpt("tolerance_plus", ivCollection.getHeader().getIVPanelConfiguration().getTolerancePlus());
                    json.putOpt("tolerance_minus", ivCollection.getHeader().getIVPanelConfiguration().getToleranceMinus());

                    // Each marker is written from the header's own getter, not from the markers
                    // array used to build the tree.
                    json.putOpt("marker_1", ivCollection.getHeader().getMarker1());
                    json.putOpt("marker_2", ivCollection.getHeader().getMarker2());
                    json.putOpt("marker_3", ivCollection.getHeader().getMarker3());

                    measuresArray.put(json);
                }
            }

            reportJson.putOpt("measures", measuresArray);

            // Heading keys are copied after "measures" at the top level, so a heading key named
            // "measures" would replace the array, since putOpt overwrites.
            if (headingData != null && headingData.length() > 0) {
                Iterator<?> keys = headingData.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    reportJson.putOpt(key, headingData.get(key));
                }
            }

            ((MainActivity)getActivity()).downloadSolarReport(reportJson);
        } catch (JSONException e) {
            // On a JSON error nothing is sent to downloadSolarReport.
            e.printStackTrace();
        }
    }

    /**
     * Hook used by onCreateView to choose the report button's visibility.
     */
    protected boolean showReportButton() {
        return true;
    }
}
