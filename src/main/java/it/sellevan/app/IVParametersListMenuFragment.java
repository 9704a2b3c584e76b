/*
 * Shows the fields of one solar panel configuration as formatted, unit-labelled text. The
 * configuration comes either from a collection's header through setIVCollection or directly
 * through setIVPanelConfiguration. populateList writes the views only once they exist and a
 * configuration is set, so it is called both from onCreateView and from the setters, and either
 * may run first. The change-panel button opens IVChangePanelDialogFragment; setNewPanel clones the
 * collection, applies the new values, recomputes the derived data, hands the clone to MainActivity
 * with the related measure item and caller fragment, then shows it.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVPanelConfiguration;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class IVParametersListMenuFragment extends LeftDrawerMenuFragment {

    /**
     * Set in onCreateView; while it is null populateList does nothing, as the views are not built
     * yet.
     */
    private Resources res;

    private TextView label;
    private TextView nominalpmax;
    private TextView nominalvoc;
    private TextView nominalvmpp;
    private TextView nominalisc;
    private TextView nominalimpp;
    private TextView toleranceplus;
    private TextView toleranceminus;
    private TextView alpha;
    private TextView beta;
    private TextView gamma;
    private TextView kappa;
    private View kappaContainer;
    private TextView noct;
    private TextView technology;
    private TextView rs;
    private TextView yearlyloss;

    /**
     * Null when the configuration was set directly; setNewPanel casts it to IVCollection and
     * clones it.
     */
    private IVGenericCollection collection;
    private IVPanelConfiguration panelConfig;
    private View loader;

    private IVChangePanelDialogFragment changePanelDialog;
    /**
     * Only passed on to MainActivity from setNewPanel.
     */
    private IVTreeMenuFragment callerFragment;

    private String title;

    protected TextView changePanelButton;

    /**
     * Only passed on to MainActivity together with the edited collection.
     */
    private ViewGroup relatedMeasureItem;

    @Override
    protected int getLayout() {
        return R.layout.iv_measure_info_fragment;
    }

    @Override
    protected String getActionBarText(String actionBarText) {

        // Without a title the caller's action bar text is kept.
        return (title != null) ? title : actionBarText;
    }


    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView still runs, but its returned view is unused; this fragment
        // inflates and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.iv_parameters_list_menu_fragment, container, false);

        res = getActivity().getResources();

        label = (TextView)view.findViewById(R.id.iv_panel_config_label);

        nominalpmax = (TextView)view.findViewById(R.id.iv_panel_config_nominalpmax_value);
        nominalvoc = (TextView)view.findViewById(R.id.iv_panel_config_nominalvoc_value);
        nominalvmpp = (TextView)view.findViewById(R.id.iv_panel_config_nominalvmpp_value);
        nominalisc = (TextView)view.findViewById(R.id.iv_panel_config_nominalisc_value);
        nominalimpp = (TextView)view.findViewById(R.id.iv_panel_config_nominalimpp_value);

        toleranceplus = (TextView)view.findViewById(R.id.iv_panel_config_toleranceplus_value);
        toleranceminus = (TextView)view.findViewById(R.id.iv_panel_config_toleranceminus_value);

        alpha = (TextView)view.findViewById(R.id.iv_panel_config_alpha_value);
        beta = (TextView)view.findViewById(R.id.iv_panel_config_beta_value);
        gamma = (TextView)view.findViewById(R.id.iv_panel_config_gamma_value);
        kappa = (TextView)view.findViewById(R.id.iv_panel_config_kappa_value);

        kappaContainer =  view.findViewById(R.id.iv_panel_config_kappa);

        noct = (TextView)view.findViewById(R.id.iv_panel_config_noct_value);
        technology = (TextView)view.findViewById(R.id.iv_panel_config_technology_value);
        rs = (TextView)view.findViewById(R.id.iv_panel_config_rs_value);
        yearlyloss = (TextView) view.findViewById(R.id.iv_panel_config_yearlyloss_value);

        loader = view.findViewById(R.id.iv_parameters_list_loader);

        changePanelButton = (TextView)view.findViewById(R.id.iv_panel_config_change_panel);
        // Subclasses can override showChangePanelButton to leave the button without a listener.
        if (showChangePanelButton()) {

            final IVParametersListMenuFragment thisFragment = this;
            changePanelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePanelDialog = new IVChangePanelDialogFragment();
                    changePanelDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
                    changePanelDialog.setCallerFragment(thisFragment);
                    changePanelDialog.show(getActivity().getFragmentManager(), "IVChangePanelDialogFragment");
                }
            });
        }

        // Shows a configuration that was set before the view existed.
        populateList();

        return view;
    }

    public void setIVCollection(IVGenericCollection collection) {
        this.collection = collection;

        // The header's configuration replaces any one set directly.
        panelConfig = this.collection.getHeader().getIVPanelConfiguration();
        populateList();
    }

    private void populateList() {
        if ((res != null) && (panelConfig != null)) {

            String rs;

            // Values of 0xFFFF or more mean "AUTO"; others are divided by 1000 and shown in ohms,
            // so 350 shows as "0.35 Ω".
            if (panelConfig.getRs() >= 0xFFFF) {

                rs = "AUTO";
            }
            else {

                rs = String.format("%1$.2f %2$s", (panelConfig.getRs()/1000.0f), "\u03A9");
            }

            String tech ;
            // Unknown technology codes fall back to the std label.
            switch (panelConfig.getTechnology()) {

                case "std":
                    tech = res.getString(R.string.iv_panel_config_technology_std);
                    break;

                case "cap":
                    tech = res.getString(R.string.iv_panel_config_technology_cap);
                    break;

                case "hit":
                    tech = res.getString(R.string.iv_panel_config_technology_hit);
                    break;

                default:
                    tech = res.getString(R.string.iv_panel_config_technology_std);
                    break;
            }

            label.setText(String.format("%1$s", panelConfig.getLabelPVModule()));

            // The cast truncates, so 250.7 shows as "250 W".
            nominalpmax.setText(String.format("%1$d %2$s", (int) panelConfig.getNominalPMax(), "W"));
            nominalvoc.setText(String.format("%1$.2f %2$s", panelConfig.getNominalVOC(), "V"));
            nominalvmpp.setText(String.format("%1$.2f %2$s", panelConfig.getNominalVMPP(), "V"));
            nominalisc.setText(String.format("%1$.2f %2$s", panelConfig.getNominalISC(), "A"));
            nominalimpp.setText(String.format("%1$.2f %2$s", panelConfig.getNominalIMPP(), "A"));

            toleranceplus.setText(String.format("%1$.2f %2$s", panelConfig.getTolerancePlus(), "%"));
            toleranceminus.setText(String.format("%1$.2f %2$s", panelConfig.getToleranceMinus(), "%"));

            // Alpha and beta get three decimals, the other coefficients two.
            alpha.setText(String.format("%1$.3f %2$s", panelConfig.getAlpha(), "%/°C"));
            beta.setText(String.format("%1$.3f %2$s", panelConfig.getBeta(), "%/°C"));
            gamma.setText(String.format("%1$.2f %2$s", panelConfig.getGamma(), "%/°C"));
            kappa.setText(String.format("%1$.2f %2$s", panelConfig.getKappa(), "mW/°C"));
            // Kappa is filled in, but its row is hidden on every call.
            kappaContainer.setVisibility(View.GONE);

            noct.setText(String.format("%1$.2f %2$s", panelConfig.getNoct(), "°C"));

            technology.setText(String.format("%1$s", tech));

            this.rs.setText(String.format("%1$s", rs));

            yearlyloss.setText(String.format("%1$.2f %2$s", panelConfig.getEfficiencyYearlyLoss(), "%"));
        }
    }

    public void setNewPanel(HashMap<String, String> panelConfigMap) {

        if (changePanelDialog != null) {

            changePanelDialog.dismiss();
        }

        // Works on a clone so the collection shown so far is not changed; the derived data is
        // computed after the new values are applied.
        IVCollection newCollection = ((IVCollection)collection).cloneCollection();
        newCollection.getHeader().getIVPanelConfiguration().setNewPanelConfiguration(panelConfigMap);
        newCollection.generatePreCalcData();
        newCollection.setNewPmaxPointWithEfficiencyLoss();

        ((MainActivity) getActivity()).setNewTempPanelConfiguration(relatedMeasureItem, newCollection, callerFragment);

        // Further changes now start from the edited clone.
        collection = (IVCollection) newCollection;
        panelConfig = this.collection.getHeader().getIVPanelConfiguration();
        populateList();
    }

    public void setRelatedMeasureItem(ViewGroup relatedMeasureItem) {

        this.relatedMeasureItem = relatedMeasureItem;
    }

    public void setIVPanelConfiguration(IVPanelConfiguration panelConfig) {

        // Drops any collection so the view reflects only this configuration.
        this.collection = null;

        this.panelConfig = panelConfig;
        populateList();
    }

    protected boolean showChangePanelButton(){
        return true;
    }

    public void setCallerFragment(IVTreeMenuFragment aFragment) { this.callerFragment = aFragment; }
}
