/*
 * Lists the measure groups inside the right drawer as a single-choice list. Tapping a group asks
 * RightDrawerManager to jump to that group's header, and the back arrow returns to the measures
 * view. create() stores the group list and the manager before any view exists. onCreateView builds
 * the adapter and wires the back arrow, and onViewCreated then fills the adapter. Each entry is a
 * map with one "name" key holding the localized family name. The "parametri" group of the
 * "noninteractive" family is left out, and entries that repeat a name are dropped.
 */
package it.sellevan.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.MeasureGroup;
import it.sellevan.app.helpers.MeasureHelper;
import it.sellevan.app.ui.RightDrawerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class MeasureGroupFragment extends Fragment
{
    private View rootView;
    private ListView listView;

    private SectionedListAdapter listAdapter;
    private RightDrawerManager rightDrawerManager;
    /**
     * May be null, in which case the list stays empty.
     */
    private ArrayList<MeasureGroup> measureGroupList;

    public static MeasureGroupFragment create( ArrayList<MeasureGroup> measureGroupList, RightDrawerManager rightDrawerManager )
    {
        MeasureGroupFragment measureGroupFragment = new MeasureGroupFragment();
        measureGroupFragment.setRightDrawerManager(rightDrawerManager);
        measureGroupFragment.setMeasures(measureGroupList);

        return measureGroupFragment;
    }

    public void setRightDrawerManager( RightDrawerManager rightDrawerManager )
    {
        this.rightDrawerManager = rightDrawerManager;
    }

    public void setMeasures( ArrayList<MeasureGroup> measureGroupList )
    {
        this.measureGroupList = measureGroupList;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.measure_group_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.fragment_listview);
        // Single-choice mode highlights only the most recently tapped group.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);

        listAdapter = initListAdapter();
        listView.setAdapter(listAdapter);

        setBackArrowClickListener();

        // Called while the view is being created, so getActivity() is non-null here.
        temporaryDisableTouchEvent();

        return rootView;
    }

    /**
     * The flag covers the whole activity window, so no view in it receives touches for 500 ms. The
     * delayed runnable clears the flag on the activity captured when it was set, even after detach.
     */
    private void temporaryDisableTouchEvent() {
        // Block touches for a short time after the fragment is shown
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // A Handler built on the calling thread, here the main thread, so the clearing runnable
        // runs there too.
        Handler handler = new Handler();

        final Activity activity = getActivity();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        };

        // 500 ms after the view is created, the window accepts touches again.
        handler.postDelayed(runnable, 500);
    }

    @Override
    public void onViewCreated(View listView, Bundle savedInstanceState)
    {
        super.onViewCreated(listView, savedInstanceState);

        // Filling waits until the view exists and the adapter is set, so notifyDataSetChanged
        // refreshes the list that is shown.
        populateAdapter();
    }

    private void setBackArrowClickListener() {
        final MeasureGroupFragment self = this;

        View backButton = rootView.findViewById( R.id.measure_group_back_button );
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The manager must have been set, normally by create(), before the arrow is
                // tapped.
                self.rightDrawerManager.showMeasures();
            }
        });
    }

    private SectionedListAdapter initListAdapter()
    {
        // The adapter copies each map's "name" value into the title view of a list row.
        listAdapter = new SectionedListAdapter( getActivity(),
                R.layout.measure_group_list_item,
                new String[] { "name" },
                new int[] { R.id.measure_group_list_item_title });


        final MeasureGroupFragment self = this;
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {

            @Override
            public void onClick(ViewGroup parent, View view, HashMap<String, String> item, int position) {
                // The localized display name is passed, not the raw group name, so the manager
                // must match headers by that text.
                self.rightDrawerManager.goToMeasureGroupHeader(item.get("name"));
            }
        });

        return listAdapter;
    }

    private void populateAdapter()
    {
        if (measureGroupList != null) {
            for (MeasureGroup measureGroup : measureGroupList) {
                // Each group must have a non-null family id and name, since both are compared with
                // equals.
                if (measureGroup.getFamilyID().equals("noninteractive") && measureGroup.getName().equals("parametri")) {
                    continue;
                }

                // Fill the item map
                HashMap<String, String> item = toMap(measureGroup);

                // The check compares maps by content, so two groups whose names localize to the
                // same text give one row. A null map from a detached fragment is skipped.
                if (item != null && !listAdapter.getItems().contains(item))
                {
                    // Add the item to the list adapter
                    listAdapter.add( item );
                }
            }

            // The list is refreshed once, after all groups are added.
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the fragment is not added, because reading resources needs a host.
     */
    private HashMap<String, String> toMap( MeasureGroup measureGroup )
    {
        HashMap<String,String> item = null;
        if( isAdded()) {
            item = new HashMap<>();

            String measureGroupName = MeasureHelper.getMeasureFamilyName(getResources(), measureGroup.getName());
            item.put("name", measureGroupName);
        }

        return item;
    }
}
