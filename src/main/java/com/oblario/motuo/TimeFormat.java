/*
 * Static formatting of player positions; Locale.US keeps the digits ASCII whatever the device
 * locale.
 */
package com.oblario.motuo;

import java.util.Locale;

/**
 * Formats player times.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss"; minutes go past 59 ("75:03").
     */
    public static String format(int millis) {
        // Integer division drops the milliseconds: 4,503,999 ms gives 4503 s, which is 75 min and
        // 3 s, shown as 75:03.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
