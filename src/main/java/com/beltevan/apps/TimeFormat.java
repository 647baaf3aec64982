package com.beltevan.apps;

import java.util.Locale;

/**
 * Formats a playback time for the time labels: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
