package com.brightcove.player.util;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Formats a time for display, rounded to the nearest second: "m:ss", or "h:mm:ss" from one
     * hour on; for example 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    public static String stringForTime(long timeMs) {
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
