/*
 * Lists solar cloud items that are not in CLOUD status, loaded from the database, so the user can
 * add items to an existing comparison set. setCloudItemList seeds the fixed set and the selection,
 * updates the drawer action button and starts an asynchronous load. When loading finishes,
 * showCloudItems builds one toggleable row per item, showing rows already in the set as activated
 * and disabled. The action button is enabled only while the selection holds an item outside the
 * fixed set. Clicking it passes every activated row's item to MainActivity. onCreateView must run
 * before setCloudItemList, because it creates the helper and views that loading uses.
 */
package it.sellevan.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.android.model.ModelList;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class IVChooseCloudItemsForComparisonMenuFragment extends LeftDrawerMenuFragment {

    /**
     * The fixed set passed to setCloudItemList. Toggling rows never changes it.
     */
    ArrayList<CloudItem> compareToTheseCloudItems = new ArrayList<>();
    /**
     * Starts as a separate copy of the fixed set. Toggling rows adds or removes items here.
     */
    ArrayList<CloudItem> selectedCloudItems = new ArrayList<>();
    private View loader;
    private CloudItemsHelper cloudItemsHelper;
    private ViewGroup cloudItemsContainer;
    /**
     * Maps each row view to its item so the action button can recover items from activated rows.
     * It is rebuilt on every showCloudItems.
     */
    private HashMap<View, CloudItem> cloudItemsMap = new HashMap<>();

    @Override
    protected int getLayout() {
        return R.layout.iv_choose_clouditems_for_comparison_menu_fragment;
    }

    @Override
    protected String getActionBarText(String title) {
        return " ";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected boolean showGenericActionButton() {
        return true;
    }

    @Override
    protected String getGenericActionButtonText() {
        return getResources().getString(R.string.iv_tree_comparison_button);
    }

    @Override
    protected void onGenericActionButtonClick() {
        // The loader stays visible during the hand-off and is hidden again in onHide.
        loader.setVisibility(View.VISIBLE);
        ArrayList<CloudItem> cloudItemsToCompare = new ArrayList<>();

        // Divider views are never activated, so only item rows are collected. The result also
        // includes the pre-selected disabled rows, because those rows are activated.
        for (int i = 0; i < cloudItemsContainer.getChildCount(); i++) {
            View view = cloudItemsContainer.getChildAt(i);
            if (view.isActivated()) {
                cloudItemsToCompare.add(cloudItemsMap.get(view));
            }
        }

        ((MainActivity) getActivity()).showIVComparisonMenuFragment(cloudItemsToCompare);
    }

    @Override
    protected void onHide() {
        super.onHide();

        // Returns the shared drawer button to its enabled blue state, undoing any disabling done
        // by enableComparisonIfNeeded.
        TextView actionButton = (TextView) ((MainActivity) getActivity()).getLeftDrawerActionButton();
        actionButton.setTextColor(getResources().getColor(R.color.blue_ht));
        actionButton.setClickable(true);
        actionButton.setEnabled(true);

        loader.setVisibility(View.GONE);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        cloudItemsHelper = new CloudItemsHelper();

        loader = v.findViewById(R.id.iv_choose_clouditems_for_comparison_loader);
        cloudItemsContainer = (ViewGroup) v.findViewById(R.id.iv_choose_clouditems_for_comparison_container);

        // The list stays hidden behind the loader until showCloudItems swaps their visibility.
        loader.setVisibility(View.VISIBLE);
        cloudItemsContainer.setVisibility(View.GONE);

        return v;
    }

    /**
     * Set the cloud items that have already been selected; they are shown activated but disabled in the list
     * and do not by themselves enable the comparison.
     */
    public void setCloudItemList(ArrayList<CloudItem> cloudItems) {
        // Both lists are new copies, so changes to the caller's list or to the selection do not
        // alter the fixed set.
        compareToTheseCloudItems = new ArrayList<>(cloudItems);
        selectedCloudItems = new ArrayList<>(cloudItems);
        enableComparisonIfNeeded();
        startLoadCloudItems();
    }

    private void startLoadCloudItems() {
        final IVChooseCloudItemsForComparisonMenuFragment fragment = this;
        cloudItemsHelper.startDbLoading(getActivity(), new CloudItemsHelper.DbLoadingSuccessCallback() {
            @Override
            public void run(final ModelList<CloudItem> cloudItems) {
                // Called when the database load succeeds. This fills the list that onCreateView
                // left hidden.
                fragment.showCloudItems(cloudItems);
            }
        });
    }

    private void showCloudItems(ModelList<CloudItem> cloudItems) {
        // Clearing old rows and map entries keeps repeated loads from duplicating rows.
        cloudItemsContainer.removeAllViews();
        cloudItemsMap.clear();
        for (final CloudItem cloudItem : cloudItems) {
            if (cloudItemFilterFunction.run(cloudItem)) {
                final View cloudItemView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_selectable_title_subtitle, null);

                TextView cloudItemTitle = (TextView) cloudItemView.findViewById(R.id.list_item_title);
                TextView cloudItemSubtitle = (TextView) cloudItemView.findViewById(R.id.list_item_subtitle);

                cloudItemTitle.setText(cloudItem.getFilename());
                cloudItemSubtitle.setText(String.format("%1$s: %2$s", getString(R.string.last_update), cloudItem.getLastModifiedStr("dd/MM/yyyy HH:mm")));

                final IVChooseCloudItemsForComparisonMenuFragment fragment = this;
                cloudItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the row's activated state, keeps selectedCloudItems in step with
                        // it and re-evaluates the action button after each change.
                        if (cloudItemView.isActivated()) {
                            cloudItemView.setActivated(false);
                            fragment.selectedCloudItems.remove(cloudItem);
                            fragment.enableComparisonIfNeeded();
                        } else {
                            cloudItemView.setActivated(true);
                            fragment.selectedCloudItems.add(cloudItem);
                            fragment.enableComparisonIfNeeded();
                        }
                    }
                });

                //items already in the comparison set are shown selected and cannot be toggled
                for (CloudItem cloudItemToCompare : compareToTheseCloudItems) {
                    // Rows are matched to the fixed set by key, ignoring case.
                    if (cloudItemToCompare.getKey().equalsIgnoreCase(cloudItem.getKey())) {
                        cloudItemView.setActivated(true);
                        cloudItemView.setEnabled(false);
                        cloudItemTitle.setTextColor(getResources().getColor(R.color.tertiary_text));
                    }
                }

                cloudItemsMap.put(cloudItemView, cloudItem);
                cloudItemsContainer.addView(cloudItemView);

                // A divider follows each row, so the container's children alternate between row
                // and divider.
                cloudItemsContainer.addView(LayoutInflater.from(getActivity()).inflate(R.layout.list_item_divider, null));
            }
        }

        loader.setVisibility(View.GONE);
        cloudItemsContainer.setVisibility(View.VISIBLE);
    }

    private void enableComparisonIfNeeded() {
        TextView actionButton = (TextView) ((MainActivity) getActivity()).getLeftDrawerActionButton();
        // Enables the button as soon as one selected item is outside the fixed set, using equals
        // through contains. For example, with a fixed set {A}, selecting B enables the button and
        // deselecting B disables it again.
        for (CloudItem item : selectedCloudItems) {
            if (!compareToTheseCloudItems.contains(item)) {
                actionButton.setTextColor(getResources().getColor(R.color.blue_ht));
                actionButton.setClickable(true);
                actionButton.setEnabled(true);
                return;
            }
        }

        actionButton.setTextColor(getResources().getColor(R.color.tertiary_text));
        actionButton.setClickable(false);
        actionButton.setEnabled(false);

    }

    private CloudItemsFragment.FilterFunction cloudItemFilterFunction = new CloudItemsFragment.FilterFunction() {
        @Override
        public boolean run(CloudItem cloudItem) {
            // The filter keeps an item only if its status is not CLOUD and its category is solar.
            // Items it rejects get no row at all.
            return cloudItem.getStatus() != CloudItem.Status.CLOUD //skip cloudItems in CLOUD status
                    && cloudItem.getCategory().equals(CloudItem.Category.solar); //only show solar plant cloudItems
        }
    };

}
