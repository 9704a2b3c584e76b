/*
 * Draws a phase diagram of voltages and currents on a PhasorsCompassView from a Steinmetz
 * snapshot. Data arrives through setDataSource, setMeasures, setData or measureSelected. Each runs
 * loadDataSource, which does nothing until the data source, the measure list and the compass view
 * all exist. loadDataSource looks up ten fixed names and picks one phase reference. It scales each
 * module against the largest of its kind and gives each phase relative to the reference, with its
 * sign flipped. Only the phasors named in the measure list are drawn, each in its measure's color.
 * Subclasses override readDataBlock to choose which block of a ModuleConfigurator is read.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.SnapshotSteinmetzDataSource;
import it.sellevan.app.core.SteinmetzItem;
import it.sellevan.app.ui.PhasorsCompassView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhasorsFragment extends Fragment implements IMeasureSelectable {

    /**
     * One drawable phasor: voltage or current type, module scaled to 0..1 of its kind's maximum
     * (except "in", see below), and phase relative to the reference.
     */
    private class PhasorInfo {

        private PhasorsCompassView.PhasorType type;
        private Double module;
        private Double phase;

        private PhasorInfo( PhasorsCompassView.PhasorType type, Double module, Double phase ) {
            this.type = type;
            this.module = module;
            this.phase = phase;
        }

        public PhasorsCompassView.PhasorType getType() {
            return type;
        }

        public Double getModule() {
            return module;
        }

        public Double getPhase() {
            return phase;
        }
    }

    private PhasorsCompassView compassView;

    /**
     * By the time everything is loaded it must be a SnapshotSteinmetzDataSource, because
     * loadDataSource casts it.
     */
    private Object dataSource;
    private ArrayList<Measure> measures;

    /**
     * Smallest modules accepted as a phase reference: 1 for voltages and 0.1 for currents. They do
     * not affect scaling or drawing.
     */
    private Double SOGLIA_MIN_V = new Double(1);
    private Double SOGLIA_MIN_I = new Double(0.1);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_phasors, container, false );

        compassView = (PhasorsCompassView) view.findViewById(R.id.fragment_phasors_compass_view);
        // The compass view exists only from this point, so data supplied before the view was
        // created is drawn here.
        loadDataSource();

        return view;
    }

    /**
     * Override this method in protocols derived from base protocol in order to read the right block
     *
     * @param moduleConfig module configurator to read from
     * @return the Steinmetz data block
     */
    public Object readDataBlock(ModuleConfigurator moduleConfig) {
        return moduleConfig.getSnapshotsteinmetzdatablock();
    }

    private void loadDataSource() {
        if (dataSource != null) {
            if (measures != null) {

                if (compassView != null) {

                    SnapshotSteinmetzDataSource ds = (SnapshotSteinmetzDataSource) dataSource;

                    // Crea una mappa con tutti nomi (phasor, eventuale) ed item
                    HashMap<String, SteinmetzItem> map = new HashMap<String, SteinmetzItem>();
                    // True if at least one of the ten names exists in the snapshot. If none does,
                    // nothing is cleared or redrawn, and the earlier drawing stays.
                    boolean found = false;
                    for (String name : new String[]{"v12",
                            "v23",
                            "v31",
                            "v1",
                            "v2",
                            "v3",
                            "i1",
                            "i2",
                            "i3",
                            "in"
                    }) {
                        SteinmetzItem item = ds.entryWithName(name);
                        if (item != null) {
                            // Item found
                            found = true;
                        }
                        map.put(name, item);
                    }

                    if (found) {
                        // Riferimento di fase: prima le correnti, poi le tensioni sopra soglia lo sostituiscono
                        SteinmetzItem reference = null;

                        // Trova il massimo I
                        Double maxModuli_I = new Double(0);
                        // Each current at or above its threshold replaces the reference, so the
                        // last one wins: i1 is preferred over i2, and i2 over i3. The maximum
                        // covers only i1 to i3.
                        for (String indicator : new String[]{"i3",
                                "i2",
                                "i1"}) {
                            SteinmetzItem item = map.get(indicator);
                            if (item != null) {
                                if (item.getModulo() >= SOGLIA_MIN_I) {
                                    reference = item;
                                }
                                if (item.getModulo() > maxModuli_I) {
                                    maxModuli_I = item.getModulo();
                                }
                            }
                        }

                        // Trova il massimo V
                        Double maxModuli_V = new Double(0);
                        // Voltages come after currents, so any voltage of 1 or more replaces a
                        // current reference. The last qualifying name wins, so v1 has the highest
                        // priority. For example, i1=5, v12=230 and v1=0.5 give i1 first, then v12,
                        // and v1 is too small, so v12 is the reference.
                        for (String indicator : new String[]{"v31",
                                "v3",
                                "v23",
                                "v2",
                                "v12",
                                "v1"}) {
                            SteinmetzItem item = map.get(indicator);
                            if (item != null) {
                                if (item.getModulo() >= SOGLIA_MIN_V) {
                                    reference = item;
                                }
                                if (item.getModulo() > maxModuli_V) {
                                    maxModuli_V = item.getModulo();
                                }
                            }
                        }

                        // With no item above its threshold there is no reference, so the earlier
                        // drawing is left as it was.
                        if (reference != null) {
                            // Ok trovato
                            // Signals = X + jY, r = modulo( sqrt ( X^2 + Y^2)), a = phase ( arctg( Y / X ))
                            HashMap<String, PhasorInfo> phasorMap = new HashMap<String, PhasorInfo>();
                            for (String resultName : map.keySet()) {
                                SteinmetzItem item = map.get(resultName);
                                if (item == null) {
                                    // Missing names map to null, so a measure asking for them is
                                    // skipped by drawPhasor.
                                    phasorMap.put(resultName, null);
                                } else {
                                    Double calcMaxModulo = maxModuli_I;   // Corrente
                                    PhasorsCompassView.PhasorType pType = PhasorsCompassView.PhasorType.I;
                                    // Only names starting with "v" are voltages. "in" is treated
                                    // as a current but is scaled by the maximum of i1 to i3 only,
                                    // so for example in=6 with a maximum of 5 gives 1.2.
                                    if (resultName.startsWith("v")) {   // Tensioni
                                        calcMaxModulo = maxModuli_V;
                                        pType = PhasorsCompassView.PhasorType.V;
                                    }

                                    // Example: v1=230 and v2=220 give a voltage maximum of 230, so
                                    // 1.0 and about 0.957. If every item of a kind is 0, the
                                    // modules become 0.0 instead of dividing by zero.
                                    Double relativeModulo = calcMaxModulo > 0 ? item.getModulo() / calcMaxModulo : 0.0;
                                    // Example: reference phase 30 and item phase 150 give
                                    // -(150-30) = -120. The reference itself always gets 0.
                                    Double relativePhase = -(item.getFase() - reference.getFase());

                                    PhasorInfo pi = new PhasorInfo(pType, relativeModulo, relativePhase);
                                    phasorMap.put(resultName, pi);

                                }
                            }

                            // cancella tutto e disegna su canvas current samples
                            compassView.clearPhasors();

                            // Disegna solo i phasor interessati
                            for (Measure measure : measures) {
                                // Measures whose names are not among the ten fixed ones find no
                                // entry and are not drawn.
                                String name = measure.getName();
                                PhasorInfo pi = phasorMap.get(name);
                                drawPhasor(pi, measure.getColor());
                            }

                        }
                    }
                }
            }
        }
    }

    private void drawPhasor(PhasorInfo phasorInfo, String color) {
        if (phasorInfo != null)
        {
            compassView.addPhasor(phasorInfo.getType(), phasorInfo.getModule(), phasorInfo.getPhase(), color);
        }
    }

    /**
     * Each setter redraws right away, once the other inputs are present.
     */
    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
        loadDataSource();
    }

    public void setMeasures(ArrayList<Measure> measures) {
        this.measures = measures;
        loadDataSource();
    }

    /**
     * Both inputs are cleared first, so the first setter cannot draw the new source with the old
     * measure list. The final setMeasures then draws once with the new pair.
     */
    public void setData(Object dataSource, ArrayList<Measure> measures) {
        setDataSource(null);
        setMeasures(null);
        setDataSource(dataSource);
        setMeasures(measures);
    }

    /**
     * A ModuleConfigurator is reduced to the block chosen by readDataBlock. Any other object is
     * used as the data source as it is.
     */
    @Override
    public void measureSelected(MetaProtocol metaProtocol, Object dataSource, ArrayList<Measure> measures) {
        Object measureDataSource = dataSource;
        if(dataSource instanceof ModuleConfigurator)
        {
            measureDataSource = readDataBlock(((ModuleConfigurator)dataSource));
        }

        setDataSource( measureDataSource );
        setMeasures( measures );

        loadDataSource();
    }
}
