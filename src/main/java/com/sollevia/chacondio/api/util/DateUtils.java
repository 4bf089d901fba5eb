/*
 * Formats a duration in seconds as colon-separated fields (days, then zero-padded hours, minutes
 * and seconds), dropping leading fields that are zero.
 */
package com.sollevia.chacondio.api.util;

import android.content.Context;

import java.util.Locale;

public class DateUtils {
    public static final int SECONDS_IN_A_MINUTE = 60;
    public static final int SECONDS_IN_AN_HOUR = 60 * SECONDS_IN_A_MINUTE;
    public static final int SECONDS_IN_A_DAY = 24 * SECONDS_IN_AN_HOUR;

    public static String formatDuration(Context context, int duration) {
        StringBuilder sb = new StringBuilder();
        int d = duration;
        int days = d / SECONDS_IN_A_DAY;
        if(days > 0) {
            sb.append(days).append(":");
            d = d % SECONDS_IN_A_DAY;
        }
        int hours = d / SECONDS_IN_AN_HOUR;
        // Once a larger field has been written the builder is non-empty, so every smaller field is
        // printed even when zero: 86405 gives "1:00:00:05", 3725 gives "01:02:05" and 45 gives
        // "45".
        if(hours > 0 || sb.length() > 0) {
            sb.append(String.format(Locale.getDefault(), "%02d", hours)).append(":");
            d = d % SECONDS_IN_AN_HOUR;
        }
        int minutes = d / SECONDS_IN_A_MINUTE;
        if(minutes > 0 || sb.length() > 0) {
            sb.append(String.format(Locale.getDefault(), "%02d", minutes)).append(":");
            d = d % SECONDS_IN_A_MINUTE;
        }
        int seconds = d;
        sb.append(String.format(Locale.getDefault(), "%02d", seconds));

        return sb.toString();
    }
}
