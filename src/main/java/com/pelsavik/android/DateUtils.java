package com.pelsavik.android;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date in the given SimpleDateFormat pattern, in the default locale and time zone.
     */
    public static String formatDate(final Date date, final String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
