/*
 * Static helper that formats millisecond durations for the recorders' elapsed-time display.
 */
package com.syrovik.androidsdk.utils;

import java.util.Locale;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * Milliseconds as "HH:mm:ss": 3723000 gives "01:02:03".
     */
    public static String formatTime(long millis) {
        // Integer division truncates, so 1999 ms shows 00:00:01, and hours never wrap.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
