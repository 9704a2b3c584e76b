/*
 * Labels each VerifyTestCollection entry as its header order, a dash and the table name from
 * getTableNameResource. For example, order 2 gives "2 - " followed by that name. Other objects get
 * the plain measure string.
 */
package it.sellevan.app;

import it.sellevan.app.core.VerifyTestCollection;

import java.util.Locale;

public class SelectVerifyCollectionsDialogFragment extends SelectMeasuresDialogFragment {
    @Override
    protected String getMeasureName(Object measure) {
        String measureText;
        if(measure != null && measure instanceof VerifyTestCollection) {
            VerifyTestCollection collection = (VerifyTestCollection) measure;
            measureText = String.format(Locale.getDefault(), "%1$d - %2$s", collection.getHeader().getOrder(), collection.getHeader().getTableNameResource(getActivity()));
        } else {
            measureText = getString(R.string.measure);
        }
        return measureText;
    }
}
