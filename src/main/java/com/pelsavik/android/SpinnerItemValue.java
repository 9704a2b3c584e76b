package com.pelsavik.android;

import java.util.Objects;

/**
 * A spinner entry: the label shown (toString) and the value behind it. Two entries are equal when
 * both label and value are equal.
 */
public class SpinnerItemValue {
    private final String label;
    private final Object value;

    public SpinnerItemValue(final String label, final Object value) {
        this.label = label;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SpinnerItemValue))
            return false;
        final SpinnerItemValue other = (SpinnerItemValue) o;
        return Objects.equals(label, other.label) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, value);
    }
}
