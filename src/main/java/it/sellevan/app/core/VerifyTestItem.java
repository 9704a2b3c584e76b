/*
 * Holds one test entry named by a label:type key, with its value, value type and outcome set after
 * construction. The Outcome decides whether the entry is excluded.
 */
package it.sellevan.app.core;

public class VerifyTestItem {
    private String itemLabel;
    private String itemType;
    private String value;
    private String valueType;
    private Outcome outcome;

    /**
     * Splits at the first colon only: "R:value" gives label R and type value, and "a:b:c" gives a
     * and b:c. A key with no colon throws ArrayIndexOutOfBoundsException on splitted[1].
     */
    public VerifyTestItem(String testItemKey) {
        String[] splitted = testItemKey.split(":", 2);
        this.itemLabel = splitted[0];
        this.itemType = splitted[1];
        this.outcome = new Outcome();
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public String getItemType() {
        return itemType;
    }

    public String getValue() {
        return value;
    }

    public String getValueType() {
        return valueType;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public boolean shouldBeExcluded() {
        return this.getOutcome().shouldBeExcluded();
    }
}
