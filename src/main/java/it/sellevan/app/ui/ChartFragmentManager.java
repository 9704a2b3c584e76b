/*
 * Switches the activity's main content area among a fixed set of chart, settings and dashboard
 * fragments by showing one and hiding the rest. The constructor adds every fragment in the array
 * once, hidden, and shows the dashboard. After that, each show method loads data into the matching
 * fragment through its setters and then calls showFragment. showFragment hides every registered
 * fragment and shows the chosen one in a new transaction. The fragment last passed to showFragment
 * is remembered so that measure selections can be forwarded to it.
 */
package it.sellevan.app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import it.sellevan.app.ChartFragment;
import it.sellevan.app.DashboardDemoFragment;
import it.sellevan.app.DashboardFragment;
import it.sellevan.app.EN50160ChartFragment;
import it.sellevan.app.HarmonicsChartFragments;
import it.sellevan.app.IMeasureSelectable;
import it.sellevan.app.IVCKParametersListMenuFragment;
import it.sellevan.app.IVCKValuesFragment;
import it.sellevan.app.IVChartFragment;
import it.sellevan.app.InrushChartFragment;
import it.sellevan.app.IntroVideoFragment;
import it.sellevan.app.MainActivity;
import it.sellevan.app.MainEmptyFragment;
import it.sellevan.app.MainLoaderFragment;
import it.sellevan.app.PhasorsFragment;
import it.sellevan.app.ProgrammingSettingsFragment;
import it.sellevan.app.R;
import it.sellevan.app.RMSFragment;
import it.sellevan.app.SnapshotChartFragment;
import it.sellevan.app.VerifyDetailFragment;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVPanelConfiguration;
import it.sellevan.app.core.Measure;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.core.VerifyTestCollection;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ChartFragmentManager {
    /**
     * Set only by showFragment, so it stays null until the first show call and setMeasureSelected
     * does nothing before then.
     */
    private Fragment currentFragment;
    private MainActivity activity;
    private InstrumentConnector instrumentConnector;
    private MainEmptyFragment emptyFragment;
    private MainLoaderFragment mainLoader;

    private PhasorsFragment phasorsFragment;
    private ChartFragment waveformFragment;
    private InrushChartFragment inrushFragment;
    private HarmonicsChartFragments harmonicsFragment;
    private RMSFragment rmsFragment;
    private SnapshotChartFragment snapshotFragment;
    private ProgrammingSettingsFragment programmingSettingsFragment;
    private VerifyDetailFragment verifyDetailFragment;
    private IntroVideoFragment videoFragment;
    private IVChartFragment ivChartFragment;
    private IVCKParametersListMenuFragment ivdbEntryDetailFragment;
    private IVCKValuesFragment ivckValuesFragment;
    private DashboardFragment dashboardFragment;
    private DashboardDemoFragment dashboardDemoFragment;
    private EN50160ChartFragment en50160ChartFragment;

    /**
     * Every fragment added to the content container. showFragment hides exactly these, so a
     * fragment must be listed here to be attached and switched to.
     */
    private Fragment[] fragments;

    public ChartFragmentManager(MainActivity activity, InstrumentConnector instrumentConnector) {
        this.activity = activity;
        this.instrumentConnector = instrumentConnector;

        this.emptyFragment = new MainEmptyFragment();
        this.mainLoader = new MainLoaderFragment();
        this.phasorsFragment = new PhasorsFragment();
        this.waveformFragment = new ChartFragment();
        this.inrushFragment = new InrushChartFragment();
        this.harmonicsFragment = new HarmonicsChartFragments();
        this.rmsFragment = new RMSFragment();
        this.snapshotFragment = new SnapshotChartFragment();
        this.programmingSettingsFragment = new ProgrammingSettingsFragment();
        this.verifyDetailFragment = new VerifyDetailFragment();
        this.videoFragment = IntroVideoFragment.create(this.activity);
        this.ivChartFragment = new IVChartFragment();
        this.ivdbEntryDetailFragment = new IVCKParametersListMenuFragment();
        this.ivckValuesFragment = new IVCKValuesFragment();
        this.dashboardFragment = DashboardFragment.create(this.activity);
        this.dashboardDemoFragment = DashboardDemoFragment.create(this.activity);
        this.en50160ChartFragment = new EN50160ChartFragment();
        // All fragments are attached in this single transaction with no back-stack entry, so later
        // switches only toggle visibility and do not re-add them.
        FragmentManager fm = this.activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.disallowAddToBackStack();

        fragments = new Fragment[] {
                emptyFragment,
                phasorsFragment,
                waveformFragment,
                inrushFragment,
                harmonicsFragment,
                rmsFragment,
                snapshotFragment,
                programmingSettingsFragment,
                verifyDetailFragment,
                mainLoader,
                ivChartFragment,
                ivdbEntryDetailFragment,
                ivckValuesFragment,
                dashboardFragment,
                dashboardDemoFragment,
                en50160ChartFragment
        };

        for(Fragment fragment : fragments) {
            // Each fragment is added to R.id.main_content and hidden at once, so after the commit
            // only the dashboard shown below is visible.
            ft.add(R.id.main_content, fragment).hide(fragment);
        }

        ft.show(dashboardFragment).commit();
    }

    public void showMainLoader() {
        showFragment(mainLoader);
    }

    /**
     * Hides all registered fragments, then shows the given one, in one transaction; passing null
     * leaves the content area blank. The fragment is recorded as current before the commit, even
     * when it is null.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fm = activity.getFragmentManager();
        this.currentFragment = fragment;
        FragmentTransaction ft = fm.beginTransaction();
        ft.disallowAddToBackStack();

        for(Fragment aFragment : fragments) {
            ft = ft.hide(aFragment);
        }

        if(currentFragment!=null) {
            ft = ft.show(currentFragment);
        }

        ft.commit();
    }

    /**
     * Checks the configuration's data blocks in a fixed order and shows the first fragment whose
     * data is present: phasors, waveform, inrush, harmonics, RMS, then snapshot wave. The phasor,
     * harmonics and RMS branches also require the matching current functionality, while the others
     * test only for data. So with a header and datablock present, the waveform chart wins unless
     * the phasor branch matched first. If no branch matches, showingFragment stays null and every
     * fragment is hidden.
     */
    public void showChart(ModuleConfigurator moduleConfig, ArrayList<Measure> selectedMeasures) {
        Fragment showingFragment = null;

        if (moduleConfig.getCurrentFunctionality() == ModuleConfigurator.Functionality.PHASOR
                && moduleConfig.getSnapshotsteinmetzdatablock() != null) {
            phasorsFragment.setData(phasorsFragment.readDataBlock(moduleConfig), selectedMeasures);
            showingFragment = phasorsFragment;
        } else if(moduleConfig.getHeader()!=null
                && moduleConfig.getDatablock()!=null) {
            waveformFragment.setData(moduleConfig.getMetaProtocol(), waveformFragment.readDataBlock(moduleConfig), selectedMeasures);
            showingFragment = waveformFragment;

        } else if(moduleConfig.getInrushheader()!=null
                && moduleConfig.getInrushdatablock()!=null) {
            // A new item starts on its first event, as its events list does.
            inrushFragment.setInrushEventIndex(0);
            inrushFragment.setData(moduleConfig.getMetaProtocol(), inrushFragment.readDataBlock(moduleConfig), selectedMeasures);
            showingFragment = inrushFragment;

        } else if (moduleConfig.getCurrentFunctionality() == ModuleConfigurator.Functionality.HARMONICS
                && moduleConfig.getSnapshotfourierdatablock() != null) {
            // The fundamental index is reset to 1 on each new data set, so a value set earlier is
            // not carried over.
            harmonicsFragment.setFundamentalIndex(1);
            harmonicsFragment.setData(moduleConfig.getMetaProtocol(), harmonicsFragment.readDataBlock(moduleConfig), selectedMeasures);
            showingFragment = harmonicsFragment;

        } else if (moduleConfig.getCurrentFunctionality() == ModuleConfigurator.Functionality.RMS && moduleConfig.getMultimeterdatablock() != null) {
            rmsFragment.setDataSource(rmsFragment.readDataBlock(moduleConfig));
            showingFragment = rmsFragment;

        } else if (moduleConfig.getSnapshotwavedatablock() != null) {
            snapshotFragment.setData(moduleConfig.getMetaProtocol(), snapshotFragment.readDataBlock(moduleConfig), selectedMeasures);
            showingFragment = snapshotFragment;
        }

        showFragment(showingFragment);
    }

    /**
     * Clearing returns to the dashboard rather than to a blank area; showEmptyContent is the call
     * that blanks it.
     */
    public void clear() {
        showFragment(dashboardFragment);
    }

    /**
     * Sets the instrument, a meta protocol built from it for this activity, and the header before
     * showing the fragment. The instrument is dereferenced here, so it cannot be null.
     */
    public void showProgrammingSettings(Instrument instrument, RecordingHeader header, boolean readOnly) {
        programmingSettingsFragment.setInstrument(instrument);
        programmingSettingsFragment.setMetaProtocol(instrument.buildMetaProtocol(activity), readOnly);
        programmingSettingsFragment.setHeader(header);

        showFragment(programmingSettingsFragment);
    }

    public void setMeasureSelected(ModuleConfigurator moduleConfig,ArrayList<Measure> selectedMeasures) {
        // Only fragments implementing IMeasureSelectable react to a new measure selection; for any
        // other current fragment, or for none, the call is dropped.
        if(currentFragment!=null && currentFragment instanceof IMeasureSelectable) {
            ((IMeasureSelectable)currentFragment).measureSelected(moduleConfig.getMetaProtocol(),moduleConfig, selectedMeasures);
        }
    }

    /**
     * The collection is set before the switch, so the fragment already has it when it becomes
     * visible.
     */
    public void showVerifyDetailFragment(VerifyTestCollection vtc) {
        verifyDetailFragment.setVerifyTestCollection(vtc);
        showFragment(verifyDetailFragment);
    }

    public void showIVChartFragment(HashMap<IVGenericCollection, CloudItem> cloudItemMap, Collection<IVGenericCollection> selectedIVTreeMeasures, ModuleConfigurator moduleConfigurator, ArrayList<Measure> selectedMeasures) {

        ivChartFragment.setCloudItemMap(cloudItemMap);
        ivChartFragment.setSelectedIVTreeMeasures(selectedIVTreeMeasures);
        showFragment(ivChartFragment);
    }

    public void showIVDBEntryFragment(IVPanelConfiguration ivPanelConfiguration) {
        // The related measure item is cleared first, so the entry view is driven only by the given
        // panel configuration.
        ivdbEntryDetailFragment.setRelatedMeasureItem(null);
        ivdbEntryDetailFragment.setIVPanelConfiguration(ivPanelConfiguration);
        showFragment(ivdbEntryDetailFragment);
    }

    public void showIVCKValuesFragment(HashMap<IVGenericCollection, CloudItem> cloudItemMap, Collection<IVGenericCollection> selectedIVCKTreeMeasures, ModuleConfigurator moduleConfigurator, ArrayList<Measure> selectedMeasures){

        ivckValuesFragment.setCloudItemMap(cloudItemMap);
        ivckValuesFragment.setSelectedIVCKTreeMeasures(selectedIVCKTreeMeasures);
        showFragment(ivckValuesFragment);
    }

    /**
     * Updates the dashboard's cloud icon without changing which fragment is visible.
     */
    public void updateCloudIconInDashboard(boolean isAvailable) {
        if(dashboardFragment!=null) {
            dashboardFragment.updateCloudIcon(isAvailable);
        }
    }

    public void showDashboardFragment() {
        showFragment(dashboardFragment);
    }

    public void showChooseDemoFragment() {
        showFragment(dashboardDemoFragment);
    }

    public void showEmptyContent() {
        showFragment(emptyFragment);
    }

    /**
     * Data is reloaded only when a header and datablock are present, each time with an empty
     * measure list. Otherwise the fragment is shown with whatever data it already holds.
     */
    public void showEN50160Fragment(ModuleConfigurator moduleConfig) {
        if(moduleConfig.getHeader()!=null
                && moduleConfig.getDatablock()!=null) {
            en50160ChartFragment.setData(moduleConfig.getMetaProtocol(), en50160ChartFragment.readDataBlock(moduleConfig), new ArrayList<Measure>());
        }

        showFragment(en50160ChartFragment);
    }
}
