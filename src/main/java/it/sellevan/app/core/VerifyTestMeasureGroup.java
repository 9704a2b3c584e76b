/*
 * Collects up to four VerifyTestItem entries of one measurement under a shared family and prefix.
 * Each entry is placed in a slot according to its item type. Items arrive one at a time through
 * addTest, and each getter returns the item that last filled its slot, or null if none did.
 */
package it.sellevan.app.core;

import android.util.Log;

public class VerifyTestMeasureGroup {
    private String family;
    private Integer groupCid;
    private String prefix;
    private VerifyTestItem verifyMeasureUnit;
    private VerifyTestItem verifyValue;
    private VerifyTestItem verifyAdditional;
    private VerifyTestItem verifySpare;

    public VerifyTestMeasureGroup(String family, Integer groupCid, String testItemKey) {
        this.family = family;
        this.groupCid = groupCid;
        this.prefix = testItemKey;
    }

    /**
     * Dispatches on exact, case-sensitive type names. A second item of the same type replaces the
     * first. Any unlisted type is logged and discarded, leaving every slot unchanged.
     */
    public void addTest(VerifyTestItem verifyTestItem) {
        if (verifyTestItem.getItemType().equals("measureunit")) {
            this.verifyMeasureUnit = verifyTestItem;
        } else if (verifyTestItem.getItemType().equals("value")) {
            this.verifyValue = verifyTestItem;
        } else if (verifyTestItem.getItemType().equals("additional")) {
            this.verifyAdditional = verifyTestItem;
        } else if (verifyTestItem.getItemType().equals("spare")) {
            this.verifySpare = verifyTestItem;
        } else if (verifyTestItem.getItemType().equals("reserved")) {
            // non faccio nulla volutamente
        } else {
            Log.e(VerifyTestMeasureGroup.this.getClass().getSimpleName(), "Attenzione non so a cosa associare la chiave " + verifyTestItem.getItemType());
        }
    }

    public VerifyTestItem getVerifyMeasureUnit() {
        return verifyMeasureUnit;
    }

    public VerifyTestItem getVerifyValue() {
        return verifyValue;
    }

    public VerifyTestItem getVerifyAdditional() {
        return verifyAdditional;
    }

    public VerifyTestItem getVerifySpare() {
        return verifySpare;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFamily() {
        return family;
    }
}
