/*
 * Manages the left drawer's panel of menu fragments. One instance of each fragment is created,
 * added hidden to a single frame, and shown by the show methods, which first pass it its data.
 * Each fragment reports back through wasFragmentShow, which slides the outgoing panel out and the
 * incoming one in over 300 ms, then hides the outgoing panel in a named back-stack transaction.
 * Two parallel stacks hold those names and the hidden fragments. The action bar back button pops
 * the newest name, and when the restored fragment reports it was shown, the fragment stack is
 * popped and the slide runs in reverse.
 */
package it.sellevan.app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import it.sellevan.app.AnomaliesFragment;
import it.sellevan.app.CloudItemFunctionalityFragment;
import it.sellevan.app.CloudItemsLeftDrawerFragment;
import it.sellevan.app.IVCKDetailMenuFragment;
import it.sellevan.app.IVCKFeatureMenuFragment;
import it.sellevan.app.IVCKParametersListMenuFragment;
import it.sellevan.app.IVCKTreeMenuFragment;
import it.sellevan.app.IVChooseCloudItemsForComparisonMenuFragment;
import it.sellevan.app.IVCurveFeatureMenuFragment;
import it.sellevan.app.IVDBFeatureMenuFragment;
import it.sellevan.app.IVMeasureInfoMenuFragment;
import it.sellevan.app.IVParametersListMenuFragment;
import it.sellevan.app.IVTreeComparisonMenuFragment;
import it.sellevan.app.IVTreeMenuFragment;
import it.sellevan.app.InMemorySafetyTestsFragment;
import it.sellevan.app.InrushEventsFragment;
import it.sellevan.app.InstrumentDataFragment;
import it.sellevan.app.InstrumentsFragment;
import it.sellevan.app.LeftDrawerMenuFragment;
import it.sellevan.app.MainActivity;
import it.sellevan.app.MultimeterFragment;
import it.sellevan.app.R;
import it.sellevan.app.RecordingsFragment;
import it.sellevan.app.SmartCheckFragment;
import it.sellevan.app.StatusFragment;
import it.sellevan.app.VerifyMeasureFragment;
import it.sellevan.app.core.AnomalyHeaderAndDatablock;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.MeasureGroup;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.UUID;

/**
 * Registers itself on every managed fragment for both shown and hidden events, but only the shown
 * event drives navigation and animation.
 */
public class LeftDrawerManager implements LeftDrawerMenuFragment.ShownListener, LeftDrawerMenuFragment.HiddenListener  {
    private final MainActivity activity;
    private final View actionBarBackButton;
    /**
     * Stays true until the first shown event, so the initial panel appears without forcing the
     * drawer open; every later show opens it through the activity.
     */
    private boolean isFirstShow = true;
    private InstrumentsFragment instrumentsFragment;
    private InstrumentDataFragment instrumentDataFragment;
    private CloudItemsLeftDrawerFragment cloudItemsFragment;
    private CloudItemFunctionalityFragment cloudItemsFunctionalityFragment;
    private InrushEventsFragment inrushEventsFragment;
    private AnomaliesFragment anomaliesFragment;
    private MultimeterFragment multimeterFragment;
    private RecordingsFragment recordingsFragment;
    private StatusFragment statusFragment;
    /**
     * Three separate instances, one per depth of the verify-test hierarchy, so a deeper level and
     * the level it came from are distinct fragments, each keeping its own data on the back stack.
     */
    private VerifyMeasureFragment verifyMeasureFragmentLvl0;
    private VerifyMeasureFragment verifyMeasureFragmentLvl1;
    private VerifyMeasureFragment verifyMeasureFragmentLvl2;
    private SmartCheckFragment smartCheckFragment;
    private IVTreeMenuFragment ivTreeMenuFragment;
    private IVMeasureInfoMenuFragment ivMeasureInfoMenuFragment;
    private IVParametersListMenuFragment ivParametersListMenuFragment;
    private IVCurveFeatureMenuFragment ivCurveMenuFragment;
    private IVChooseCloudItemsForComparisonMenuFragment ivChooseCloudItemsForComparisonMenuFragment;
    private IVTreeComparisonMenuFragment ivComparisonMenuFragment;
    private IVCKFeatureMenuFragment ivckFeatureMenuFragment;
    private IVCKTreeMenuFragment ivckTreeMenuFragment;
    private IVCKDetailMenuFragment ivckDetailMenuFragment;
    private IVCKParametersListMenuFragment ivckParametersListMenuFragment;
    private IVDBFeatureMenuFragment ivdbFeatureMenuFragment;
    private InMemorySafetyTestsFragment inMemorySafetyTestsFragment;
    // elenco di tutti i frammenti.
    private final LeftDrawerMenuFragment[] fragments;
    /**
     * Fragment that was current before the latest switch. In forward navigation it is the panel
     * slid out and pushed on the back stack; after a pop it mirrors the new top of
     * backStackFragments, or is null when that stack is empty.
     */
    private LeftDrawerMenuFragment prevFragment;

    /**
     * Back button handler that routes every click to doBack, so each press undoes exactly one
     * recorded navigation step.
     */
    private View.OnClickListener actionBarBackButtonClickListener;

    /**
     * Requires the activity's layout to already contain the back button and the left_drawer_frame
     * container, since both are looked up by id here and the button is used without a null check.
     */
    public LeftDrawerManager(MainActivity activity, InstrumentConnector instrumentConnector) {
        this.activity = activity;

        // Captured so the anonymous click listener can reach the private doBack of this instance.
        final LeftDrawerManager manager = this;
        actionBarBackButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.doBack();
            }
        };

        instrumentsFragment = new InstrumentsFragment();
        instrumentDataFragment = new InstrumentDataFragment();
        // Only the instrument data fragment receives the connector at construction; the other
        // connector-based fragments receive one in their own show method.
        instrumentDataFragment.setInstrumentConnector(instrumentConnector);
        cloudItemsFragment =new CloudItemsLeftDrawerFragment();
        cloudItemsFunctionalityFragment = new CloudItemFunctionalityFragment();
        inrushEventsFragment = new InrushEventsFragment();
        anomaliesFragment = new AnomaliesFragment();
        multimeterFragment = new MultimeterFragment();
        recordingsFragment = new RecordingsFragment();
        statusFragment = new StatusFragment();
        verifyMeasureFragmentLvl0 = new VerifyMeasureFragment();
        verifyMeasureFragmentLvl1 = new VerifyMeasureFragment();
        verifyMeasureFragmentLvl2 = new VerifyMeasureFragment();
        smartCheckFragment = new SmartCheckFragment();
        ivTreeMenuFragment = new IVTreeMenuFragment();
        ivMeasureInfoMenuFragment = new IVMeasureInfoMenuFragment();
        ivParametersListMenuFragment = new IVParametersListMenuFragment();
        ivCurveMenuFragment = new IVCurveFeatureMenuFragment();
        ivChooseCloudItemsForComparisonMenuFragment = new IVChooseCloudItemsForComparisonMenuFragment();
        ivComparisonMenuFragment = new IVTreeComparisonMenuFragment();
        ivckFeatureMenuFragment = new IVCKFeatureMenuFragment();
        ivckTreeMenuFragment = new IVCKTreeMenuFragment();
        ivckDetailMenuFragment = new IVCKDetailMenuFragment();
        ivckParametersListMenuFragment = new IVCKParametersListMenuFragment();
        ivdbFeatureMenuFragment = new IVDBFeatureMenuFragment();
        inMemorySafetyTestsFragment = new InMemorySafetyTestsFragment();
        // Every fragment in this array gets this manager as listener and is placed in the frame; a
        // fragment left out of it would never be added and could not be shown.
        fragments = new LeftDrawerMenuFragment[] { instrumentsFragment, instrumentDataFragment, cloudItemsFragment,
                cloudItemsFunctionalityFragment,inrushEventsFragment, anomaliesFragment, multimeterFragment, recordingsFragment,
                statusFragment, verifyMeasureFragmentLvl0, verifyMeasureFragmentLvl1, verifyMeasureFragmentLvl2, smartCheckFragment,
                ivTreeMenuFragment, ivMeasureInfoMenuFragment, ivParametersListMenuFragment, ivCurveMenuFragment,
                ivChooseCloudItemsForComparisonMenuFragment,  ivComparisonMenuFragment, ivckFeatureMenuFragment, ivckTreeMenuFragment,
                ivckDetailMenuFragment, ivckParametersListMenuFragment, ivdbFeatureMenuFragment, inMemorySafetyTestsFragment};

        actionBarBackButton = this.activity.findViewById(R.id.left_drawer_actionbar_back_button);
        actionBarBackButton.setOnClickListener(actionBarBackButtonClickListener);

        FragmentManager fragmentManager = this.activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The setup transaction is kept off the back stack, so popping can never remove the
        // fragments from the frame.
        fragmentTransaction.disallowAddToBackStack();

        int leftDrawerWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.left_drawer_width);
        for(LeftDrawerMenuFragment fragment : fragments) {
            // tutti i frammenti notificheranno che sono stati mostrati e che a loro volta hanno nascosto.
            fragment.addShownListener(this);
            // Both listeners are registered on each fragment, which keeps the show methods simple:
            // sliding and back-stack bookkeeping happen when the fragment calls back into
            // wasFragmentShow.
            fragment.addHiddenListener(this);
            // Adding and hiding in the same transaction means each fragment's view exists in the
            // frame but stays invisible until a show method shows it.
            fragmentTransaction = fragmentTransaction.add(R.id.left_drawer_frame, fragment).hide(fragment);
        }
        fragmentTransaction.commit();
    }


    @Override
    public void wasFragmentShow(final LeftDrawerMenuFragment fragment) {
        if(!isFirstShow) {
            activity.showLeftDrawer();
        }
        isFirstShow = false;

        int leftDrawerWidth = activity.getResources().getDimensionPixelSize(R.dimen.left_drawer_width);
        // A shown fragment equal to the top of backStackFragments can only come from a back-stack
        // pop restoring it, so this identity check decides the direction. Example: panel A then B
        // shown; when B's slide ends A is pushed; pressing back pops A's entry, A is shown again,
        // A is on top, so this is true.
        final boolean wasPopBackStack = !backStackFragments.empty() && backStackFragments.peek() == fragment;

        LeftDrawerMenuFragment hidingFragment;
        float hidingFragmentEndTranslationX;
        LeftDrawerMenuFragment showingFragment;
        float showingFragmentStartTranslationX;

        if(wasPopBackStack) {
            // backward navigation, il frammento in testa allo stack dei backFragment
            // ha mostrato il contenuto.
            // il frammento corrente deve uscire quindi verso destra.
            hidingFragment = currentFragment;
            hidingFragmentEndTranslationX = leftDrawerWidth;

            // backStackFragments is popped here, when the restored fragment reports back, while
            // doBack pops only the matching name from backStackEntryNames.
            currentFragment = backStackFragments.pop();
            showingFragment = currentFragment;
            // The reverse of forward navigation: the restored panel enters from the left, starting
            // one drawer width off screen.
            showingFragmentStartTranslationX = leftDrawerWidth * -1;
            // update prevFragment
            prevFragment = backStackFragments.empty() ? null : backStackFragments.peek();
        }
        else
        {
            // When showFragment has already set currentFragment to this fragment, this check keeps
            // the prevFragment it set instead of overwriting it with the fragment itself;
            // otherwise the old current becomes the predecessor.
            if(currentFragment != fragment) {
                prevFragment = currentFragment;
            }
            currentFragment = fragment;
            hidingFragment = prevFragment;
            // Forward direction: the old panel exits to the left while the new one enters from the
            // right. For a drawer 300 px wide, the new panel's translationX runs 300 to 0 while
            // the old one's runs 0 to -300.
            hidingFragmentEndTranslationX = leftDrawerWidth * -1;

            showingFragment = currentFragment;
            showingFragmentStartTranslationX = leftDrawerWidth;
        }

        ArrayList<Animator> animations = new ArrayList<>();
        // No predecessor, as for the very first panel, means only the incoming slide runs and
        // nothing is hidden or pushed when it ends.
        if(hidingFragment != null) {
            // il precedente frammento esce verso destra o sinistra.
            ObjectAnimator prevFragmentAnim = ObjectAnimator.ofFloat(hidingFragment.getView(), "translationX", new float[] {0, hidingFragmentEndTranslationX});
            animations.add(prevFragmentAnim);
        }
        // il frammento corrente entra da sinistra o da destra.
        ObjectAnimator currentFragmentAnim = ObjectAnimator.ofFloat(showingFragment.getView(), "translationX", showingFragmentStartTranslationX, 0);
        animations.add(currentFragmentAnim);

        AnimatorSet animSet = new AnimatorSet();
        // alla conclusione delle animazioni nascondo il frammento precedente.
        final LeftDrawerMenuFragment hidingFragmentRef = hidingFragment;
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding waits for the end of the animation so the outgoing view stays visible for
                // the whole slide.
                if(hidingFragmentRef != null) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // nasconde il frammento precedente.
                    fragmentTransaction.hide(hidingFragmentRef);
                    // During a pop nothing is recorded; pushing here would make the next back
                    // press return to the panel just left.
                    if (!wasPopBackStack) {
                        // mette il frammento precedente nello stack indietro.
                        String backStackEntryName = UUID.randomUUID().toString();
                        backStackEntryNames.push(backStackEntryName);
                        // This records the fragment that slid out in this animation, as it was
                        // when the animation started.
                        backStackFragments.push(hidingFragmentRef);
                        // This transaction both hides the old panel and sits on the back stack, so
                        // popping it re-shows that panel, which then calls wasFragmentShow and
                        // takes the pop path.
                        fragmentTransaction.addToBackStack(backStackEntryName);
                    }
                    fragmentTransaction.commit();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Both slides last 300 ms and start at the same moment because they are played together.
        animSet.setDuration(300);
        animSet.playTogether(animations);
        animSet.start();
    }

    /**
     * Hidden events cause no action here; the manager hides panels itself at the end of each
     * slide.
     */
    @Override
    public void wasFragmentHide(LeftDrawerMenuFragment fragment) {

    }

    // Il frammento precedente è quello a cui si tornera premento INDIETRO.
    private Stack<String> backStackEntryNames = new Stack<>();
    /**
     * Parallel to backStackEntryNames: the fragment at each position is the one hidden by the
     * transaction whose name sits at the same position.
     */
    private Stack<LeftDrawerMenuFragment> backStackFragments = new Stack<>();

    /**
     * Calls doBack until the name stack is empty; each call pops one name synchronously, so the
     * loop runs exactly once per recorded entry even though the fragment manager carries out the
     * pops later.
     */
    public void backToHome() {
        while (backStackEntryNames.size() > 0) {
            doBack();
        }
    }

    /**
     * Does nothing on an empty stack. POP_BACK_STACK_INCLUSIVE removes the named entry and any
     * entries above it; since the newest name is used, that is a single transaction, whose
     * reversal re-shows the panel it had hidden.
     */
    private void doBack() {
        if(backStackEntryNames.size() > 0) {
            // torna indietro al precedente frammento.
            FragmentManager fragmentManager = activity.getFragmentManager();
            String backEntryName = backStackEntryNames.pop();
            fragmentManager.popBackStack(backEntryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void saveInstanceState(Bundle outState) {
    }

    public void restoreState(Bundle savedState) {
    }


    // current fragment: è il frammento attualmente mostrato.
    // prevFragment     : è il frammento hide e memorizzato nei fragments stack (pannello SX).

    // indica quale frammento è al momento visualizzato
    private LeftDrawerMenuFragment currentFragment;

    /**
     * Updates the current and previous pair before the fragment reports back, then shows it in the
     * caller's transaction, committed without a back-stack entry. The entry for the panel being
     * left is added only when the slide ends in wasFragmentShow. The previous panel is not hidden
     * here, so both stay visible during the slide. A null fragment just commits the transaction.
     */
    private void showFragment(LeftDrawerMenuFragment fragment, FragmentTransaction fragmentTransaction) {
        prevFragment = currentFragment;
        currentFragment = fragment;
        FragmentTransaction fragTrans = fragmentTransaction;
        if(currentFragment != null) {
            fragTrans = fragTrans.show(currentFragment);
        }
        fragTrans.commit();
    }

    /**
     * Returns the single instance created in the constructor, so callers keep working with the
     * same fragment on every call.
     */
    public InstrumentsFragment showInstrumentsFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(instrumentsFragment, fragmentManager.beginTransaction());
        return instrumentsFragment;
    }

    public InstrumentDataFragment showInstrumentDataFragment(Instrument instrument) {
        // As in the other show methods, the data is set before showFragment, so it is already in
        // place when the fragment reports it was shown.
        instrumentDataFragment.setInstrument(instrument);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(instrumentDataFragment, fragmentManager.beginTransaction());
        return instrumentDataFragment;
    }

    public CloudItemsLeftDrawerFragment showCloudItemsFragment(Instrument instrument) {
        cloudItemsFragment.setInstrument(instrument);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(cloudItemsFragment, fragmentManager.beginTransaction());
        return cloudItemsFragment;
    }

    public CloudItemFunctionalityFragment showCloudItemFunctionalityFragment(CloudItem cloudItem) {
        cloudItemsFunctionalityFragment.setCloudItem(cloudItem);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(cloudItemsFunctionalityFragment, fragmentManager.beginTransaction());
        return cloudItemsFunctionalityFragment;
    }

    public InrushEventsFragment showInrushEventsFragment(CloudItem cloudItem) {
        inrushEventsFragment.setCloudItem(cloudItem);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(inrushEventsFragment, fragmentManager.beginTransaction());
        return inrushEventsFragment;
    }

    /**
     * This overload always uses the level 0 instance, whatever the data passed in.
     */
    public VerifyMeasureFragment showVerifyMeasureFragment(CloudItem cloudItem) {
        verifyMeasureFragmentLvl0.setCloudItem(cloudItem);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(verifyMeasureFragmentLvl0, fragmentManager.beginTransaction());
        return verifyMeasureFragmentLvl0;
    }

    public VerifyMeasureFragment showVerifyMeasureFragment(ArrayList<VerifyTestCollection> verifyTestCollection, int[] markerFilter) {
        // The depth is the index of the last positive marker before the first zero or negative
        // one, or the last index when all are positive. Examples: {3, 5, 0} gives 1 and the level
        // 1 instance; {3, 5, 7} gives 2; {3} gives 0, {0, 4} and an empty array give -1. For any
        // depth other than 1 or 2, nothing is shown and null is returned.
        int level = markerFilter.length - 1;
        for(int i = 0; i < markerFilter.length; i++) {
            if(markerFilter[i] <= 0) {
                level = i - 1;
                break;
            }
        }
        VerifyMeasureFragment fragment = null;
        if(level == 1) {
            fragment = verifyMeasureFragmentLvl1;
        }
        if(level == 2) {
            fragment = verifyMeasureFragmentLvl2;
        }
        if(fragment != null) {
            fragment.setVerifyTestCollection(verifyTestCollection, markerFilter);
            FragmentManager fragmentManager = activity.getFragmentManager();
            showFragment(fragment, fragmentManager.beginTransaction());
        }
        return fragment;
    }

    public AnomaliesFragment showAnomalies(ArrayList<AnomalyHeaderAndDatablock> anomalyHeaderAndDatablockList, ArrayList<MeasureGroup> measures, Date recordingDateBegin)  {
        // Only the first measure group is passed on, so measures must hold at least one element or
        // get(0) throws.
        anomaliesFragment.setAnomalies(anomalyHeaderAndDatablockList, measures.get(0), recordingDateBegin);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(anomaliesFragment, fragmentManager.beginTransaction());
        return anomaliesFragment;
    }

    public MultimeterFragment showMultimeterFragment(InstrumentConnector instrumentConnector)
    {
        multimeterFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(multimeterFragment, fragmentManager.beginTransaction());
        return multimeterFragment;
    }

    public RecordingsFragment showRecordingsFragment(InstrumentConnector instrumentConnector)
    {
        recordingsFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(recordingsFragment, fragmentManager.beginTransaction());
        return recordingsFragment;
    }

    public StatusFragment showStatusFragment(InstrumentConnector instrumentConnector) {
        statusFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(statusFragment, fragmentManager.beginTransaction());
        return statusFragment;
    }

    public SmartCheckFragment showSmartCheckFragment(InstrumentConnector instrumentConnector) {
        smartCheckFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(smartCheckFragment, fragmentManager.beginTransaction());
        return smartCheckFragment;
    }

    public IVTreeMenuFragment showIVTreeMenuFragment(ArrayList<CloudItem> cloudItemList) {
        ivTreeMenuFragment.setCloudItemList(cloudItemList);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivTreeMenuFragment, fragmentManager.beginTransaction());
        return ivTreeMenuFragment;
    }

    /**
     * The parameter shadows the ivTreeMenuFragment field, so the caller set here is whatever tree
     * fragment is passed in, not necessarily the managed instance.
     */
    public IVMeasureInfoMenuFragment showIVMeasureInfoMenuFragment(IVTreeMenuFragment ivTreeMenuFragment, CloudItem cloudItem, ViewGroup measureItem, IVGenericCollection IVCollection) {
        ivMeasureInfoMenuFragment.setCallerFragment(ivTreeMenuFragment);
        ivMeasureInfoMenuFragment.setCloudItem(cloudItem);
        ivMeasureInfoMenuFragment.setRelatedMeasureItem(measureItem);
        // This path passes false; setNewTempPanelConfigToIVMeasureInfoMenuFragment passes true to
        // the same setter without showing the fragment.
        ivMeasureInfoMenuFragment.setIVGenericCollection(IVCollection, false);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivMeasureInfoMenuFragment, fragmentManager.beginTransaction());
        return ivMeasureInfoMenuFragment;
    }

    /**
     * The parameter shadows the field of the same name, so the caller recorded is the fragment
     * passed in.
     */
    public IVParametersListMenuFragment showIVParametersListMenuFragment(IVTreeMenuFragment ivTreeMenuFragment, ViewGroup measureItem, IVGenericCollection IVCollection) {
        ivParametersListMenuFragment.setCallerFragment(ivTreeMenuFragment);
        ivParametersListMenuFragment.setRelatedMeasureItem(measureItem);
        ivParametersListMenuFragment.setIVCollection(IVCollection);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivParametersListMenuFragment, fragmentManager.beginTransaction());
        return ivParametersListMenuFragment;
    }

    public IVCurveFeatureMenuFragment showIVCurveMenuFragment( InstrumentConnector instrumentConnector) {
        ivCurveMenuFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivCurveMenuFragment, fragmentManager.beginTransaction());
        return ivCurveMenuFragment;
    }

    /**
     * Updates the info fragment in place without a transaction, so it neither shows the fragment
     * nor touches the navigation stacks.
     */
    public void setNewTempPanelConfigToIVMeasureInfoMenuFragment(IVGenericCollection IVCollection){
        ivMeasureInfoMenuFragment.setIVGenericCollection(IVCollection, true);
    }

    /**
     * Acts on the fragment passed in rather than the managed ivTreeMenuFragment, and starts no
     * transaction or slide.
     */
    public void setNewTempPanelConfigToIVTreeMenuFragment(ViewGroup measureGroup, IVGenericCollection IVCollection, IVTreeMenuFragment fragment) {
        fragment.showNewTempPanelConfigChart(measureGroup, IVCollection);
    }

    public IVChooseCloudItemsForComparisonMenuFragment showIVChooseCloudItemsForComparisonMenuFragment(ArrayList<CloudItem> cloudItemList) {
        ivChooseCloudItemsForComparisonMenuFragment.setCloudItemList(cloudItemList);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivChooseCloudItemsForComparisonMenuFragment, fragmentManager.beginTransaction());
        return ivChooseCloudItemsForComparisonMenuFragment;
    }

    public IVTreeComparisonMenuFragment showIVComparisonMenuFragment(ArrayList<CloudItem> cloudItemList) {
        ivComparisonMenuFragment.setCloudItemList(cloudItemList);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivComparisonMenuFragment, fragmentManager.beginTransaction());
        return ivComparisonMenuFragment;
    }

    public IVCKFeatureMenuFragment showIVCKFeatureMenuFragment( InstrumentConnector instrumentConnector) {
        ivckFeatureMenuFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivckFeatureMenuFragment, fragmentManager.beginTransaction());
        return ivckFeatureMenuFragment;
    }

    public IVCKTreeMenuFragment showIVCKTreeMenuFragment(ArrayList<CloudItem> cloudItemList) {
        ivckTreeMenuFragment.setCloudItemList(cloudItemList);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivckTreeMenuFragment, fragmentManager.beginTransaction());
        return ivckTreeMenuFragment;
    }

    /**
     * Unlike the other IV detail paths, no caller fragment is set here; only the item, its view
     * and the collection are passed on.
     */
    public IVCKDetailMenuFragment showIVCKDetailMenuFragment(CloudItem cloudItem, ViewGroup measureItem, IVGenericCollection IVCollection) {
        ivckDetailMenuFragment.setCloudItem(cloudItem);
        ivckDetailMenuFragment.setRelatedMeasureItem(measureItem);
        ivckDetailMenuFragment.setIVGenericCollection(IVCollection);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivckDetailMenuFragment, fragmentManager.beginTransaction());
        return ivckDetailMenuFragment;
    }

    public IVCKParametersListMenuFragment showIVCKParametersListMenuFragment(ViewGroup measureItem, IVGenericCollection IVCollection) {
        ivckParametersListMenuFragment.setRelatedMeasureItem(measureItem);
        ivckParametersListMenuFragment.setIVCollection(IVCollection);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivckParametersListMenuFragment, fragmentManager.beginTransaction());
        return ivckParametersListMenuFragment;
    }

    public IVDBFeatureMenuFragment showIVDBFeatureMenuFragment(InstrumentConnector instrumentConnector) {
        ivdbFeatureMenuFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(ivdbFeatureMenuFragment, fragmentManager.beginTransaction());
        return ivdbFeatureMenuFragment;
    }

    /**
     * Forwards to the managed ivTreeMenuFragment field, unlike
     * setNewTempPanelConfigToIVTreeMenuFragment, which uses a fragment passed by the caller.
     */
    public void saveNewConfiguration(ViewGroup grafico, IVGenericCollection IVCollection, CloudItem cloudItem, boolean setOn) {
        ivTreeMenuFragment.saveNewConfiguration(grafico, IVCollection, cloudItem, setOn);
    }

    public InMemorySafetyTestsFragment showInMemorySafetyTestsFragment(InstrumentConnector instrumentConnector) {
        inMemorySafetyTestsFragment.setInstrumentConnector(instrumentConnector);
        FragmentManager fragmentManager = activity.getFragmentManager();
        showFragment(inMemorySafetyTestsFragment, fragmentManager.beginTransaction());
        return inMemorySafetyTestsFragment;
    }

    /**
     * Delegates to the instruments fragment's progress-bar click handler; nothing is shown and
     * neither stack is touched.
     */
    public void startInstrumentSearch() {
        if (instrumentsFragment != null) {
            instrumentsFragment.onInstrumentConnectedProgressBarClick();
        }
    }
}
