/*
 * Draws IV collections on a chart whose x axis is voltage. Each selected Measure is resolved to
 * one IVCollection in selectedIVTreeMeasures by matching the header order and the cloud item key
 * looked up through cloudItemMap. The measure's label then picks which precalculated or raw list
 * supplies the values. buildXRange sizes the axis from the voltage-like lists,
 * readDataFromDataSource gives y values and buildSeriesValue gives x values per point. Two
 * annotation hooks add a Pmax marker and a click popup for power series. cloudItemMap must be set
 * before a redraw reaches these lookups, because each lookup reads the key of the mapped
 * CloudItem.
 */
package it.sellevan.app;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.ShinobiChart;

import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVHeader;
import it.sellevan.app.core.IVPanelConfiguration;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.core.Measure;
import it.sellevan.app.database.models.CloudItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class IVChartFragment extends ChartFragment {

    /**
     * Links each selected collection to its CloudItem. Every lookup compares that item's key with
     * the measure's cloud item key, ignoring case, so every collection in selectedIVTreeMeasures
     * needs an entry here.
     */
    private HashMap<IVGenericCollection, CloudItem> cloudItemMap;

    /**
     * Holds the collections being drawn. Every method in this class casts the elements to
     * IVCollection, which is the contract stated on setSelectedIVTreeMeasures.
     */
    Collection<IVGenericCollection> selectedIVTreeMeasures;

    @Override
    public void setDataSource(Object data) {
        // Stores the object and redraws at once. The overrides in this class read
        // selectedIVTreeMeasures rather than this object.
        this.dataSource = data;
        showGraph();
    }

    @Override
    protected NumberRange buildXRange() {
        double minXRange, maxXRange;
        // The extreme starting values act as sentinels so that the first scanned value replaces
        // them. They are checked again after the scan to detect that no value was seen.
        minXRange = Double.MAX_VALUE;
        maxXRange = Double.MIN_VALUE;
        // With measures selected, each measure's x list is scanned across all selected
        // collections, not only the matching one. The list is picked by the same label test that
        // buildSeriesValue uses, so the axis covers the points that get placed. Example: a single
        // "stc" measure with precalculated STC voltages spanning 0.5 to 38.2 gives the range 0.5
        // to 38.2.
        if (getSelectedMeasures().size() > 0) {
            for (Measure m : getSelectedMeasures()) {
                String immutableLabel = m.getImmutableLabel().toLowerCase();

                if (immutableLabel.contains("stc")) {
                    for (IVGenericCollection collection : selectedIVTreeMeasures) {
                        for (Double value : ((IVCollection) collection).getPreCalcVSTCs()) {
                            maxXRange = (value > maxXRange) ? value : maxXRange;
                            minXRange = (value < minXRange) ? value : minXRange;
                        }
                    }
                } else if (immutableLabel.contains("nom")) {
                    for (IVGenericCollection collection : selectedIVTreeMeasures) {
                        for (Double value : ((IVCollection) collection).getPreCalcVIDEALs()) {
                            maxXRange = (value > maxXRange) ? value : maxXRange;
                            minXRange = (value < minXRange) ? value : minXRange;
                        }
                    }
                } else if (immutableLabel.contains("avg")) {
                    for (IVGenericCollection collection : selectedIVTreeMeasures) {
                        for (Double value : ((IVCollection) collection).getPreCalcVOPMs()) {
                            maxXRange = (value > maxXRange) ? value : maxXRange;
                            minXRange = (value < minXRange) ? value : minXRange;
                        }
                    }
                } else {
                    for (IVGenericCollection collection : selectedIVTreeMeasures) {
                        for (Double value : ((IVCollection) collection).getVoltages()) {
                            maxXRange = (value > maxXRange) ? value : maxXRange;
                            minXRange = (value < minXRange) ? value : minXRange;
                        }
                    }
                }
            }
        } else {
            // With no measures selected, the raw voltages of all collections set the range. With
            // no collections either, a fixed range of 0 to 100 is used.
            if (selectedIVTreeMeasures.size() > 0) {
                for (IVGenericCollection collection : selectedIVTreeMeasures) {
                    for (Double value : ((IVCollection) collection).getVoltages()) {
                        maxXRange = (value > maxXRange) ? value : maxXRange;
                        minXRange = (value < minXRange) ? value : minXRange;
                    }
                }
            } else {
                maxXRange = 100;
                minXRange = 0;
            }
        }

        // A negative or untouched minimum becomes 0, and an untouched maximum becomes 100. For
        // example, scanned voltages from -0.3 to 40 give the range 0 to 40.
        minXRange = (minXRange < 0 || minXRange == Double.MAX_VALUE) ? 0 : minXRange;
        maxXRange = (maxXRange == Double.MIN_VALUE) ? 100 : maxXRange;

        return new NumberRange(minXRange, maxXRange);
    }

    @Override
    protected ArrayList readDataFromDataSource(Measure measure) {
        // The family and label are lowercased so that the substring tests below ignore case.
        String family = measure.getFamily().toLowerCase();
        String immutableLabel = measure.getImmutableLabel().toLowerCase();
        // "iv" families return current lists and "potenz" families return power lists. A measure
        // in any other family, or one with no matching collection, falls through to the empty
        // list.
        if (family.contains("iv")) {
            for (IVGenericCollection collection : selectedIVTreeMeasures) {
                final CloudItem cloudItem = cloudItemMap.get(collection);
                // Both the header order and the cloud item key must match. The first collection
                // that matches decides the result.
                if (collection.getHeader().getOrder() == measure.getOrder()
                        && cloudItem.getKey().equalsIgnoreCase(measure.getCloudItem().getKey())) {
                    if (immutableLabel.contains("stc")) {
                        return ((IVCollection) collection).getPreCalcISTCs();
                    } else if (immutableLabel.contains("nom")) {
                        return ((IVCollection) collection).getPreCalcIIDEALs();
                    } else if (immutableLabel.contains("avg")) {
                        return ((IVCollection) collection).getPreCalcIOPMs();
                    } else {
                        return ((IVCollection) collection).getCurrents();
                    }
                }
            }
        } else if (family.contains("potenz")) {
            for (IVGenericCollection collection : selectedIVTreeMeasures) {
                final CloudItem cloudItem = cloudItemMap.get(collection);
                if (collection.getHeader().getOrder() == measure.getOrder()
                        && cloudItem.getKey().equalsIgnoreCase(measure.getCloudItem().getKey())) {
                    if (immutableLabel.contains("stc")) {
                        // Negative entries are set to 0.0 inside the list the getter returns, so
                        // the plotted power never drops below zero. For example, [-0.2, 5.1]
                        // becomes [0.0, 5.1].
                        ArrayList<Double> pstcCopy = ((IVCollection) collection).getPreCalcPSTCs();
                        for (int i = 0; i < pstcCopy.size(); i++) {
                            if (pstcCopy.get(i) < 0) {
                                pstcCopy.set(i, 0.0);
                            }
                        }
                        return pstcCopy;
                    } else if (immutableLabel.contains("nom")) {
                        ArrayList<Double> pIDEALsCopy = ((IVCollection) collection).getPreCalcPIDEALs();
                        for (int i = 0; i < pIDEALsCopy.size(); i++) {
                            if (pIDEALsCopy.get(i) < 0) {
                                pIDEALsCopy.set(i, 0.0);
                            }
                        }
                        return pIDEALsCopy;
                    } else if (immutableLabel.contains("avg")) {
                        ArrayList<Double> pOPMsCopy = ((IVCollection) collection).getPreCalcPOPMs();
                        for (int i = 0; i < pOPMsCopy.size(); i++) {
                            if (pOPMsCopy.get(i) < 0) {
                                pOPMsCopy.set(i, 0.0);
                            }
                        }
                        return pOPMsCopy;
                    } else {
                        // The raw power list is returned without clamping negatives.
                        return ((IVCollection) collection).getPowers();
                    }
                }
            }
        }
        //at this point collection has not been found, we cannot resolve this measure
        return new ArrayList();
    }

    @Override
    protected Double buildSeriesValue(int valuePosition, DataSeriesItem dataSeriesItem) {
        Measure measure = dataSeriesItem.getMeasure();
        String immutableLabel = measure.getImmutableLabel().toLowerCase();
        // A measure with order 0 skips the lookup and goes straight to even spacing.
        int measureOrder = measure.getOrder();
        if (measureOrder != 0) //look up the point value in the matching collection
        {
            for (IVGenericCollection collection : selectedIVTreeMeasures) {
                final CloudItem cloudItem = cloudItemMap.get(collection);
                if (collection.getHeader().getOrder() == measureOrder
                        && cloudItem.getKey().equalsIgnoreCase(measure.getCloudItem().getKey())) {
                    if (immutableLabel.contains("stc")) {
                        // Reads the x value at the same index as the y value, from the voltage
                        // list that matches the label choice made in readDataFromDataSource.
                        return ((IVCollection) collection).getPreCalcVSTCs().get(valuePosition);
                    } else if (immutableLabel.contains("nom")) {
                        return ((IVCollection) collection).getPreCalcVIDEALs().get(valuePosition);
                    } else if (immutableLabel.contains("avg")) {
                        return ((IVCollection) collection).getPreCalcVOPMs().get(valuePosition);
                    } else {
                        return ((IVCollection) collection).getVoltages().get(valuePosition);
                    }
                }
            }
        }
        //no collection to read the value from: spread the points evenly over the x range
        return valuePosition * ((xRange.getMaximum() - xRange.getMinimum()) / (dataSeriesItem.getValues().size() - 1));
    }


    @Override
    protected void updateTimeAnnotation(long d) {
        // The x axis here is voltage, so the annotation shows whole volts; for example, 37
        // displays as "37V".
        timeAnnotation.setText(String.format("%dV", d));
    }

    @Override
    public String getXAxisTitle() {
        String s = getResources().getString(R.string.measure_family_voltage);
        // Capitalises the first letter and lowercases the rest, so "voltage" becomes "Voltage".
        // The string resource must not be empty, or substring throws.
        s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
        return s;
    }

    @Override
    protected boolean hasRangeSeekBar() {
        return false;
    }
    /**
     * The elements of selectedIVTreeMeasures must be of type IVCollection.
     */
    public void setSelectedIVTreeMeasures(Collection<IVGenericCollection> selectedIVTreeMeasures) {
        this.selectedIVTreeMeasures = selectedIVTreeMeasures;
        // The redraw runs immediately, so cloudItemMap must already hold entries for the new
        // collections.
        showGraph();
    }

    public void setCloudItemMap(HashMap<IVGenericCollection, CloudItem> cloudItemMap) {
        this.cloudItemMap = cloudItemMap;
    }

    @Override
    protected void addMaxPointAnnotation(DataSeriesItem dataSeriesItem, NumberAxis xAxis, NumberAxis yAxis) {
        Measure measure = dataSeriesItem.getMeasure();
        String family = measure.getFamily().toLowerCase();
        String immutableLabel = measure.getImmutableLabel().toLowerCase();
        int measureOrder = measure.getOrder();

        ShinobiChart shinobiChart = chartView.getShinobiChart();
        AnnotationsManager annotationManager = shinobiChart.getAnnotationsManager();

        if (measureOrder != 0 && family.contains("potenz")) {
            for (IVGenericCollection collection : selectedIVTreeMeasures) {
                IVCollection ivCollection = (IVCollection) collection;
                final CloudItem cloudItem = cloudItemMap.get(collection);
                if (ivCollection.getHeader().getOrder() == measureOrder
                        && cloudItem.getKey().equalsIgnoreCase(measure.getCloudItem().getKey())) {
                    IVCollection.MaxPoint maxPoint = null;
                    if (immutableLabel.contains("stc")) {
                        maxPoint = ivCollection.getStcPMaxPoint();
                    } else if (immutableLabel.contains("nom")) {
                        maxPoint = ivCollection.getIdealPMaxPoint();
                    } else if (immutableLabel.contains("avg")) {
                        maxPoint = ivCollection.getAvgOPCPMaxPoint();
                    } else {
                        maxPoint = ivCollection.getPMaxPoint();
                    }
                    if(maxPoint != null) {
                        // The border and title are tinted with the measure's colour, which
                        // Color.parseColor throws on if the string is malformed. The title shows
                        // the point's y with two decimals, for example "Pmax 123.45W".
                        ViewGroup annotation = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.max_point_annotation, null);
                        ((ImageView) annotation.findViewById(R.id.max_point_annotation_border))
                                .setColorFilter(Color.parseColor(measure.getColor()), PorterDuff.Mode.SRC_ATOP);
                        TextView title = (TextView) annotation.findViewById(R.id.max_point_annotation_title);
                        title.setBackgroundColor(Color.parseColor(measure.getColor()));
                        title.setText(
                                String.format("%1$s %2$.2fW",
                                        "Pmax",
                                        maxPoint.getY()
                                )
                        );

                        // The marker is anchored at the max point's x and y in chart data
                        // coordinates.
                        annotationManager.addViewAnnotation(annotation, maxPoint.getX(), maxPoint.getY(), this.xAxis, yAxis);
                    }
                }
            }
        }
    }

    @Override
    protected void applyOnClickAnnotation(ViewGroup annotation, DataSeriesItem dataSeriesItem) {
        Measure measure = dataSeriesItem.getMeasure();
        String family = measure.getFamily().toLowerCase();
        String immutableLabel = measure.getImmutableLabel().toLowerCase();
        int measureOrder = measure.getOrder();

        if (measureOrder != 0 && family.contains("potenz")) {
            for (IVGenericCollection collection : selectedIVTreeMeasures) {
                final CloudItem cloudItem = cloudItemMap.get(collection);
                if (collection.getHeader().getOrder() == measureOrder
                        && cloudItem.getKey().equalsIgnoreCase(measure.getCloudItem().getKey())) {
                    IVCollection ivCollection = (IVCollection) collection;
                    IVHeader header = ivCollection.getHeader();
                    IVPanelConfiguration panelConfig = header.getIVPanelConfiguration();
                    if (family.contains("potenz") && immutableLabel.contains("stc")) {
                        annotation.findViewById(R.id.chart_annotation_more).setVisibility(View.VISIBLE);

                        // Declared decay is the age of service times the yearly efficiency loss.
                        // For example, 10 years at 0.5 gives 5.0, displayed as "-5.00%".
                        float deltaStc = header.getAgeOfService() * panelConfig.getEfficiencyYearlyLoss();
                        final String moreInfo;
                        // An outcome whose ordinal is below 4 adds a measured-decay line. Any
                        // other outcome omits it.
                        if (ivCollection.getOutcome().ordinal() < 4) {
                            String pMaxPoint = "--";
                            String AnnualDecay;
                            // Without an STC max point, both Pmax and measured decay display "--".
                            if (ivCollection.getStcPMaxPoint() != null) {
                                pMaxPoint = String.format("%1$.2f", ivCollection.getStcPMaxPoint().getY());
                                double measuredPValue = IVUtils.getDeltaPValue(ivCollection);
                                AnnualDecay = String.format("%1$.2f", measuredPValue);
                            } else {
                                AnnualDecay = "--";
                            }

                            // The text is built once here and stored in a final variable so the
                            // click listener can capture it.
                            moreInfo = String.format(
                                    "%1$s: %2$sW\n" +
                                            "%3$s: %4$s\n" +
                                            "%5$s: -%6$.2f%%\n" +
                                            "%7$s: %8$s%%",
                                    "Pmax", pMaxPoint,
                                    getString(R.string.years_of_service), String.format(getString(R.string.iv_module_age_text), header.getAgeOfService()),
                                    getString(R.string.declared_annual_decay), deltaStc,
                                    getString(R.string.measured_annual_decay), AnnualDecay
                            );
                        } else {
                            String pMaxPoint = "--";
                            if (ivCollection.getStcPMaxPoint() != null) {
                                pMaxPoint = String.format("%1$.2f", ivCollection.getStcPMaxPoint().getY());
                            }

                            moreInfo = String.format(
                                    "%1$s: %2$sW\n" +
                                            "%3$s: %4$s\n" +
                                            "%5$s: -%6$.2f%%",
                                    "Pmax", pMaxPoint,
                                    getString(R.string.years_of_service), String.format(getString(R.string.iv_module_age_text), header.getAgeOfService()),
                                    getString(R.string.declared_annual_decay), deltaStc
                            );
                        }

                        //show popup on click only if there are more infos
                        annotation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showPopupMessage(getString(R.string.efficiency), moreInfo);
                            }
                        });
                    }
                }
            }
        }
    }
}
