/*
 * Callback that receives a protocol, a data source and the chosen measures.
 */
package it.sellevan.app;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MetaProtocol;

import java.util.ArrayList;

public interface IMeasureSelectable {
        void measureSelected(MetaProtocol mp, Object dataSource, ArrayList<Measure> selectedMeasures);
}
