/*
 * Labels each IVGenericCollection entry as the measure string followed by its header order. For
 * example, order 3 gives that string, a space and "3". Any other object, or null, gets the plain
 * measure string.
 */
package it.sellevan.app;

import it.sellevan.app.core.IVGenericCollection;

import java.util.Locale;

public class SelectIVCollectionsDialogFragment extends SelectMeasuresDialogFragment {
    @Override
    protected String getMeasureName(Object measure) {
        String measureText;
        if(measure != null && measure instanceof IVGenericCollection) {
            IVGenericCollection collection = (IVGenericCollection) measure;
            measureText = String.format(Locale.getDefault(), "%1$s %2$d", getString(R.string.measure), collection.getHeader().getOrder());
        } else {
            measureText = getString(R.string.measure);
        }
        return measureText;
    }
}
