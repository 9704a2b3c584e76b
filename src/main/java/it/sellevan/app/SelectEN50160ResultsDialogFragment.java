/*
 * Names entries of the measure selection dialog for EN50160 results by the name of each result's
 * measure. A null or any other object gets the generic "measure" string.
 */
package it.sellevan.app;

import it.sellevan.app.core.EN50160Utils;

public class SelectEN50160ResultsDialogFragment extends SelectMeasuresDialogFragment
{
    @Override
    protected String getMeasureName(Object measure) {

        String name = null;

        if(measure != null && measure instanceof EN50160Utils.Result) {
            EN50160Utils.Result en50160Result = ((EN50160Utils.Result) measure);
            name = en50160Result.getMeasure().getName();
        } else {
            name = getString(R.string.measure);
        }

        return name;
    }
}
