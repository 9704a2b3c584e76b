/*
 * Shows, inside the left drawer, the cloud items of one instrument and sends a tapped item to the
 * screen that matches its category. onCreateView places a CloudItemsFragment in the layout and
 * sets it up with per-status button visibility, a filter and a click callback. onShow sends a
 * clear-content broadcast, registers for download-complete broadcasts and loads the list. onHide
 * unregisters that receiver. setInstrument must be called before the list is shown, because both
 * the title and the filter read the instrument.
 */
package it.sellevan.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.events.ClearMainContentIntent;
import it.sellevan.app.events.CloudDownloadCompleteIntent;
import it.sellevan.app.events.LocalBroadcastReceiver;
import it.sellevan.app.helpers.CloudItemsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class CloudItemsLeftDrawerFragment extends LeftDrawerMenuFragment {

    private CloudItemsFragment cloudItemsFragment;
    private Instrument instrument;
    /**
     * A new receiver is created in each onShow and unregistered in onHide, so it is registered
     * only while the drawer is shown.
     */
    private LocalBroadcastReceiver<CloudDownloadCompleteIntent> cloudDownloadCompleteIntentReceiver;

    @Override
    protected int getLayout() {
        return R.layout.fragment_clouditems_leftdrawer;
    }

    @Override
    protected String getActionBarText(String prevTitle) {
        // Uses the caller's title when no instrument has been set.
        return (instrument != null) ? instrument.getName() : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Each view creation builds a new child fragment that replaces whatever is in the
        // placeholder.
        cloudItemsFragment = new CloudItemsFragment();
        cloudItemsFragment.setCloudItemButtonsVisibility(getCloudItemButtonsVisibility());
        cloudItemsFragment.deleteLocalFirst = true;
        final CloudItemsLeftDrawerFragment fragment = this;
        cloudItemsFragment.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            public void onClick(ViewGroup parentView, View clickedView, HashMap<String, String> item, int position) {
                fragment.onItemClick(item);
            }
        });
        // Each row's description comes from the item's "lastupdate_str" field.
        cloudItemsFragment.setItemDescField("lastupdate_str");
        cloudItemsFragment.setCloudItemFilterFunction(getCloudItemFilterFunction());

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The replacement is kept off the back stack, so pressing Back does not undo it.
        fragmentTransaction.disallowAddToBackStack();
        fragmentTransaction.replace(R.id.instrumentData_clouditems_placeholder, cloudItemsFragment);
        fragmentTransaction.commit();

        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // The broadcast goes out before the receiver is registered and before the list is loaded.
        ClearMainContentIntent.sendLocalBroadcast(getActivity());

        final CloudItemsLeftDrawerFragment fragment = this;
        // Each completed cloud download reloads the list, so items that arrive while the drawer is
        // visible appear without reopening it.
        cloudDownloadCompleteIntentReceiver = new LocalBroadcastReceiver<CloudDownloadCompleteIntent>() {
            @Override
            public void onReceiveIntent(Context context, CloudDownloadCompleteIntent intent) {
                fragment.readCloudItems();
            }
        };
        CloudDownloadCompleteIntent.registerLocalReceiver(getActivity(), cloudDownloadCompleteIntentReceiver);

        // First load; later loads come from the receiver above.
        readCloudItems();
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Unregisters the receiver from the latest onShow, so onShow must have run before this.
        CloudDownloadCompleteIntent.unregisterLocalReceiver(getActivity(), cloudDownloadCompleteIntentReceiver);
    }

    private void readCloudItems() {
        cloudItemsFragment.startLoadCloudItems();
    }

    private void onItemClick(HashMap<String, String> item) {
        // The row map carries only the key. The full CloudItem is looked up again through
        // CloudItemsHelper.
        String cloudItemKey = item.get("key");

        CloudItemsHelper cloudItemsHelper = new CloudItemsHelper();
        final CloudItem cloudItem = cloudItemsHelper.getCloudItem(getActivity(), cloudItemKey);

        CloudItem.Category category = cloudItem.getCategory();

        // Inrush and verify open screens that take one item. Solar and ivck open tree menus that
        // take a list, so the item is wrapped in a one-element list. Any other category opens the
        // generic functionality screen. Every branch first calls forgotMeasureSelected.
        if (category == CloudItem.Category.inrush) {
            ((MainActivity)getActivity()).forgotMeasureSelected();
            ((MainActivity) getActivity()).showInrushEventsFragment(cloudItem);
        } else if (category == CloudItem.Category.verify) {
            ((MainActivity)getActivity()).forgotMeasureSelected();
            ((MainActivity) getActivity()).showVerifyMeasureFragment(cloudItem);
        } else if (category == CloudItem.Category.solar) {
            ((MainActivity)getActivity()).forgotMeasureSelected();
            ((MainActivity) getActivity()).showIVTreeMenuFragment(new ArrayList<CloudItem>() {{add(cloudItem);}});
        } else if (category == CloudItem.Category.ivck) {
            ((MainActivity)getActivity()).forgotMeasureSelected();
            ((MainActivity) getActivity()).showIVCKTreeMenuFragment(new ArrayList<CloudItem>() {{add(cloudItem);}});
        } else {
            ((MainActivity)getActivity()).forgotMeasureSelected();
            ((MainActivity) getActivity()).showCloudItemFunctionalityFragment(cloudItem);
        }
    }

    public CloudItemsFragment.CloudItemButtonsVisibility getCloudItemButtonsVisibility() {
        CloudItemsFragment.CloudItemButtonsVisibility cloudItemButtonsVisibility = new CloudItemsFragment.CloudItemButtonsVisibility();
        // Each setter takes six flags for one status. Cloud-only items get just the third flag.
        // Synchronized and obsolete share one pattern, and updating and publishing share another.
        cloudItemButtonsVisibility.setStatusCloud(false, false, true, false, false, false);
        cloudItemButtonsVisibility.setStatusSynchronized(true, true, false, false, true, true);
        cloudItemButtonsVisibility.setStatusObsolete(true, true, false, false, true, true);
        cloudItemButtonsVisibility.setStatusUpdating(true, true, false, true, false, true);
        cloudItemButtonsVisibility.setStatusPublishing(true, true, false, true, false, true);
        return cloudItemButtonsVisibility;
    }

    public CloudItemsFragment.FilterFunction getCloudItemFilterFunction() {
        final CloudItemsLeftDrawerFragment fragment = this;
        return new CloudItemsFragment.FilterFunction() {
            public boolean run(CloudItem cloudItem) {
                // Keeps items whose status is not CLOUD and whose instrument id equals the current
                // instrument's key. For example, an item that exists only on the cloud, or one
                // from another instrument, is hidden.
                return (cloudItem.getStatus() != CloudItem.Status.CLOUD && cloudItem.getInstrumentId().equals(fragment.instrument.getKey()));
            }
        };
    }
}
