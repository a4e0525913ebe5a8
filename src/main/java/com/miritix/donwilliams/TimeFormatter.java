/*
 * Turns a millisecond count into an M:SS string, or H:MM:SS once an hour is reached, with
 * Locale.US digits.
 */
package com.miritix.donwilliams;

import java.util.Locale;

/**
 * Formats a playback time: 65000 ms gives "1:05", 3725000 ms gives "1:02:05".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String formatTime(int millis) {
        // Negative values give "0:00", and partial seconds are cut off, so 1999 ms gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
