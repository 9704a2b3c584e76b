/*
 * Coordinates the fragments in the right drawer of MainActivity, which has two frames in a
 * LinearLayout. Each load method builds or updates one fragment and caches it in a field; the
 * matching show method passes a FrameName to replaceFragment, which picks that cached fragment and
 * its frame, gives the frame the layout weight, sets slide animations and commits a replace. A
 * show call made before its load finds a null field and commits nothing. Fragments receive this
 * manager when created, so they can call back into it, e.g. changeMeasureColor or popBackStack.
 */
package it.sellevan.app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import it.sellevan.app.ColorListFragment;
import it.sellevan.app.IVCurveHelpFragment;
import it.sellevan.app.MainActivity;
import it.sellevan.app.MeasureChooserFragment;
import it.sellevan.app.MeasureGroupFragment;
import it.sellevan.app.R;
import it.sellevan.app.SubDataFragment;
import it.sellevan.app.core.EN50160Utils;
import it.sellevan.app.core.MeasureGroup;
import it.sellevan.app.core.RecordingHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class RightDrawerManager {
    private final MainActivity activity;
    private MeasureChooserFragment measureChooserFragment;
    private MeasureGroupFragment measureGroupFragment;
    private SubDataFragment subDataFragment;
    private ColorListFragment colorListFragment;
    private IVCurveHelpFragment ivCurveHelpFragment;
    private boolean firstFragment = true;

    /**
     * SUB_DATA is the only value placed in the sub-data frame; all others go into the measures
     * frame.
     */
    private enum FrameName {
        MEASURES,
        SUB_DATA,
        MEASURE_GROUPS,
        COLOR_LIST,
        IVCURVE_HELP
    }

    public RightDrawerManager(MainActivity activity) {
        this.activity = activity;
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    public void saveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * One chooser fragment is reused across calls, refreshing only its IV-curve help flag, header
     * and measures, with setMeasures called after the other two.
     */
    public MeasureChooserFragment loadMeasures(ArrayList<MeasureGroup> measureGroups, boolean showIVCurveHelp, RecordingHeader header) {
        if(measureChooserFragment == null) {
            measureChooserFragment = MeasureChooserFragment.create(this);
        }
        measureChooserFragment.setShowIVCurveHelp(showIVCurveHelp);
        measureChooserFragment.setHeader(header);
        measureChooserFragment.setMeasures(measureGroups);
        return measureChooserFragment;
    }

    /**
     * Both shorter overloads forward with null for the omitted color and result lists.
     */
    public SubDataFragment loadSubData(ArrayList<LinkedHashMap<Integer, String>> itemsList, int itemLayout) {
        return loadSubData(itemsList, itemLayout, (ArrayList<ArrayList<Integer>>)null);
    }

    public SubDataFragment loadSubData(ArrayList<LinkedHashMap<Integer, String>> itemsList, int itemLayout, ArrayList<ArrayList<Integer>> changeColors) {
        return loadSubData(itemsList, itemLayout, changeColors, null);
    }

    /**
     * Unlike the chooser, a new fragment is created on each call and replaces the cached one, so
     * showSubData shows the data of the latest call.
     */
    public SubDataFragment loadSubData(ArrayList<LinkedHashMap<Integer, String>> itemsList, int itemLayout, ArrayList<ArrayList<Integer>> changeColors, ArrayList<ArrayList<EN50160Utils.Result>> combinedResults) {
        subDataFragment = SubDataFragment.create(this);
        subDataFragment.initialize(itemsList, itemLayout, changeColors, combinedResults);
        return subDataFragment;
    }

    /**
     * Also recreated on each call, taking the groups at creation.
     */
    public MeasureGroupFragment loadMeasureGroups(ArrayList<MeasureGroup> groups) {
        measureGroupFragment = MeasureGroupFragment.create(groups, this);
        return measureGroupFragment;
    }

    /**
     * The first call creates the fragment with the item; later calls keep that fragment and only
     * swap the clicked item.
     */
    public ColorListFragment loadColorList(HashMap<String, String> item) {
        if(colorListFragment == null) {
            colorListFragment = ColorListFragment.create(item, this);
        } else {
            colorListFragment.setClickedMeasureItem(item);
        }
        return colorListFragment;
    }

    public IVCurveHelpFragment loadIVCurveHelp() {
        if(ivCurveHelpFragment == null) {
            ivCurveHelpFragment = IVCurveHelpFragment.create(this);
        }
        return ivCurveHelpFragment;
    }

    /**
     * Does nothing until loadMeasures has created the chooser; otherwise moves the chooser to the
     * header named by data and brings it on screen.
     */
    public void goToMeasureGroupHeader(String data) {
        if (measureChooserFragment != null) {
            measureChooserFragment.goToHeader(data);
            replaceFragment(FrameName.MEASURES);
        }
    }

    private void replaceFragment(FrameName frameName) {
        Fragment fragment = null;
        int idContainer = 0;

        // Each case sets the weights before the null check below, so the frame sizes change even
        // when the chosen fragment has not been loaded.
        switch (frameName) {
            case MEASURE_GROUPS:
                fragment = measureGroupFragment;
                idContainer = R.id.right_drawer_measures_frame;
                setWeights(1, 0);
                break;
            case MEASURES:
                fragment = measureChooserFragment;
                idContainer = R.id.right_drawer_measures_frame;
                setWeights(1, 0);
                break;
            case SUB_DATA:
                fragment = subDataFragment;
                idContainer = R.id.right_drawer_sub_data_frame;
                setWeights(0, 1);
                break;
            case COLOR_LIST:
                fragment = colorListFragment;
                idContainer = R.id.right_drawer_measures_frame;
                setWeights(1, 0);
                break;
            case IVCURVE_HELP:
                fragment = ivCurveHelpFragment;
                idContainer = R.id.right_drawer_measures_frame;
                setWeights(1, 0);
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction = setCorrectAnimation(fragmentTransaction, frameName);
            // replace swaps whatever the target frame holds; no back stack entry is added here.
            fragmentTransaction.replace(idContainer, fragment);
            fragmentTransaction.commit();
        }
    }

    private FragmentTransaction setCorrectAnimation(FragmentTransaction fragmentTransaction, FrameName frameName) {
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
        // Groups, color list and IV help enter from the right and leave to the left; the default,
        // used for MEASURES and SUB_DATA, enters from the left and leaves to the right. The last
        // two resources of each call apply when the transaction is popped.
        switch (frameName) {
            case MEASURE_GROUPS:
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                break;
            case COLOR_LIST:
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                break;
            case IVCURVE_HELP:
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                break;
            default:
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                break;
        }
        return fragmentTransaction;
    }

    /**
     * Pops the activity's fragment back stack synchronously, so the change has happened when the
     * call returns.
     */
    public void popBackStack() {
        activity.getFragmentManager().popBackStackImmediate();
    }

    public void showMeasures() {
        replaceFragment(FrameName.MEASURES);
    }

    public void showSubData() {
        replaceFragment(FrameName.SUB_DATA);
    }

    public void showMeasureGroups() {
        replaceFragment(FrameName.MEASURE_GROUPS);
    }

    public void showColorList() {
        replaceFragment(FrameName.COLOR_LIST);
    }

    public void showIVCurveHelp() {
        replaceFragment(FrameName.IVCURVE_HELP);
    }

    /**
     * Both frames must sit in a LinearLayout or the casts throw ClassCastException. Weights (1, 0)
     * give the measures frame all spare space and (0, 1) give it to the sub-data frame;
     * setLayoutParams applies the new weights.
     */
    private void setWeights(int weight1, int weight2) {
        View measureFrame = activity.findViewById(R.id.right_drawer_measures_frame);
        LinearLayout.LayoutParams measureFrameLayoutParams = (LinearLayout.LayoutParams) measureFrame.getLayoutParams();
        View anotherFrame = activity.findViewById(R.id.right_drawer_sub_data_frame);
        LinearLayout.LayoutParams anotherFrameLayoutParams = (LinearLayout.LayoutParams) anotherFrame.getLayoutParams();
        measureFrameLayoutParams.weight = weight1;
        anotherFrameLayoutParams.weight = weight2;
        measureFrame.setLayoutParams(measureFrameLayoutParams);
        anotherFrame.setLayoutParams(anotherFrameLayoutParams);
    }

    /**
     * Recolors the item in the chooser, then brings the measures list back; does nothing until
     * loadMeasures has run.
     */
    public void changeMeasureColor(String measureColor, HashMap<String, String> mapItem) {
        if(measureChooserFragment != null) {
            measureChooserFragment.changeItemColor(measureColor, mapItem);
            showMeasures();
        }
    }

    /**
     * This and clearMeasureList forward to the chooser only once it exists.
     */
    public void forgotMeasureSelected() {
        if(measureChooserFragment != null) {
            measureChooserFragment.forgotMeasureSelected();
        }
    }

    public void clearMeasureList() {
        if(measureChooserFragment != null) {
            measureChooserFragment.clearListAdapter();
        }
    }
}
