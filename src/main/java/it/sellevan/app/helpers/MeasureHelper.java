/*
 * Turns a measure group code into a display label taken from string resources, with its first
 * character upper-cased.
 */
package it.sellevan.app.helpers;

import android.content.res.Resources;

import it.sellevan.app.R;

public class MeasureHelper {
    /**
     * Codes are matched case-sensitively, so "tensione" falls through to "UNKNOWN". ENERGIA and
     * noninteractive lower-case their resource string first, so a label such as "Terne E Angoli"
     * comes out as "Terne e angoli". TERNE_E_ANGOLI keeps the resource casing apart from the first
     * letter.
     */
    public static String getMeasureFamilyName(Resources res, String measureGroupName) {
        String name;

        if (measureGroupName.equals("TENSIONE"))             name = res.getString(R.string.measure_family_voltage);
        else if (measureGroupName.equals("CORRENTE"))        name = res.getString(R.string.measure_family_current);
        else if (measureGroupName.equals("POTENZA"))         name = res.getString(R.string.measure_family_power);
        else if (measureGroupName.equals("FATTOREPOTENZA"))  name = res.getString(R.string.measure_family_powerfactor);
        else if (measureGroupName.equals("COSPHI"))          name = res.getString(R.string.measure_family_cosphi);
        else if (measureGroupName.equals("FREQUENZA"))       name = res.getString(R.string.measure_family_frequency);
        else if (measureGroupName.equals("ENERGIA"))         name = res.getString(R.string.energia).toLowerCase();
        else if (measureGroupName.equals("ARMONICHE_TENSIONE")) name = res.getString(R.string.measure_family_voltageharmonic);
        else if (measureGroupName.equals("ARMONICHE_CORRENTE")) name = res.getString(R.string.measure_family_currentharmonic);
        else if (measureGroupName.equals("noninteractive"))   name = res.getString(R.string.terne_e_angoli).toLowerCase();
        else if (measureGroupName.equals("TERNE_E_ANGOLI"))  name = res.getString(R.string.terne_e_angoli);
        else if (measureGroupName.equals("IV"))              name = "IV";
        else                                                 name = "UNKNOWN";

        // A null code throws at the first equals, and an empty resource string would throw here at
        // substring(0,1).
        return name.substring(0,1).toUpperCase() + name.substring(1);
    }
}
