/*
 * Shows the demo dashboard, where four image buttons each open the demo cloud item of one
 * category. A tap maps the button to a category and scans the stored cloud items for the first
 * demo of that category. If one is found, it sets up the activity's back button and left drawer
 * and asks MainActivity for the matching screen. The fragment must be built through create, so the
 * MainActivity reference is set. When no demo of a category is stored, its button does nothing.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;

import java.util.ArrayList;

/**
 * Fragment che mostra la dashboard della Demo.
 * Permette di accedere ai vari item della demo (InRush, Recording, Safety, I-V).
 */
public class DashboardDemoFragment extends Fragment {

    /**
     * Set only by create; a fragment built with the default constructor leaves it null.
     */
    private MainActivity activity;
    private ImageView inrushButton;
    private ImageView recordingButton;
    private ImageView safetyButton;
    private ImageView ivButton;
    private CloudItemsHelper cloudItemsHelper;

    public static DashboardDemoFragment create(MainActivity activity) {
        DashboardDemoFragment dashboardDemoFragment = new DashboardDemoFragment();
        dashboardDemoFragment.activity = activity;
        return dashboardDemoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_demo, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper is created before the listeners, which reach it through getDemoFromCategory.
        cloudItemsHelper = new CloudItemsHelper();

        // Inizializza il pulsante per aprire l'item Inrush della demo.
        inrushButton = (ImageView)view.findViewById(R.id.fragment_dashboard_demo_inrush_button);
        // Held in a final local so the anonymous listeners below can call this instance's private
        // open methods.
        final DashboardDemoFragment fragment = this;
        inrushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openInrushDemo();
            }
        });

        // Inizializza il pulsante per aprire l'item Recording della demo.
        recordingButton = (ImageView)view.findViewById(R.id.fragment_dashboard_demo_recording_button);
        recordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openRecordingDemo();
            }
        });

        // Inizializza il pulsante per aprire l'item Safety della demo.
        safetyButton = (ImageView)view.findViewById(R.id.fragment_dashboard_demo_safety_button);
        safetyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openSafetyDemo();
            }
        });

        // Inizializza il pulsante per aprire l'item I-V della demo.
        ivButton = (ImageView)view.findViewById(R.id.fragment_dashboard_demo_iv_button);
        ivButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openIVDemo();
            }
        });
    }

    private void openInrushDemo() {
        openCloudItemDemo(CloudItem.Category.inrush);
    }

    private void openRecordingDemo() {
        openCloudItemDemo(CloudItem.Category.recording);
    }

    private void openSafetyDemo() {
        // The Safety button maps to the verify category.
        openCloudItemDemo(CloudItem.Category.verify);
    }

    private void openIVDemo() {
        // The I-V button maps to the solar category.
        openCloudItemDemo(CloudItem.Category.solar);
    }

    private CloudItem getDemoFromCategory(CloudItem.Category category) {
        CloudItem result = null;
        // Linear scan that returns the first demo item of the category in the order getCloudItems
        // yields, or null when none matches.
        for (CloudItem cloudItem : cloudItemsHelper.getCloudItems(getActivity())) {
            if (cloudItem.isDemo() && category == cloudItem.getCategory()) {
                result = cloudItem;
                break;
            }
        }
        return result;
    }

    private void openCloudItemDemo(CloudItem.Category category) {
        CloudItem cloudItem = getDemoFromCategory(category);
        // With no matching demo item stored, the tap has no effect.
        if (cloudItem != null) {
            // Non accessibile il backButton dell'ActionBar.
            activity.disableBackButton();

            // Accessibile il LeftDrawer.
            activity.enableLeftDrawer();

            // Recording and snapshot open the generic functionality screen, and inrush opens its
            // events screen. Verify, solar and ivck open the left drawer first. Solar and ivck
            // wrap the item in a one-element list because their tree menus take a list.
            if (category == CloudItem.Category.recording
                || category == CloudItem.Category.snapshot) {
                activity.showCloudItemFunctionalityFragment(cloudItem);
            } else if (category == CloudItem.Category.inrush) {
                activity.showInrushEventsFragment(cloudItem);
            } else if (category == CloudItem.Category.verify) {
                activity.showLeftDrawer();
                activity.showVerifyMeasureFragment(cloudItem);
            } else if (category == CloudItem.Category.solar) {
                ArrayList<CloudItem> cloudItems = new ArrayList<CloudItem>();
                cloudItems.add(cloudItem);
                activity.showLeftDrawer();
                activity.showIVTreeMenuFragment(cloudItems);
            } else if (category == CloudItem.Category.ivck) {
                ArrayList<CloudItem> cloudItems = new ArrayList<CloudItem>();
                cloudItems.add(cloudItem);
                activity.showLeftDrawer();
                activity.showIVCKTreeMenuFragment(cloudItems);
            }
        }
    }
}
