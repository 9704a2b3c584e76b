/*
 * Compares doubles by scaling each by 10^precision and truncating toward zero to an int, so -0.005
 * and 0.009 both count as zero at precision 2. Scaled values beyond the int range clamp to its
 * bounds, and null arguments fail on unboxing.
 */
package com.pelsavik.android;

public class DoubleUtils {
    /**
     * Truncates after scaling by 10^precision: precision 2 scales 1.23 to 123 and 1.24 to 124.
     */
    public static boolean areEqualsByPrecision(final Double d1, final Double d2, final int precision) {
        final int i1 = new Double(d1 * Math.pow(10, precision)).intValue();
        final int i2 = new Double(d2 * Math.pow(10, precision)).intValue();

        return i1 == i2;
    }

    public static boolean areEqualsByPrecision(final Double d1, final Integer d2, final int precision) {
        return areEqualsByPrecision(d1, new Double(d2), precision);
    }

    public static boolean isZeroByPrecision(final Double d1, final int precision) {
        return areEqualsByPrecision(d1, Integer.valueOf(0), precision);
    }
}
