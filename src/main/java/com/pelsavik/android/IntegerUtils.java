package com.pelsavik.android;

public final class IntegerUtils {

    private IntegerUtils() {
    }

    /**
     * The parsed value, or null when s is null or not an integer.
     */
    public static Integer tryParse(final String s) {
        if (s == null)
            return null;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
