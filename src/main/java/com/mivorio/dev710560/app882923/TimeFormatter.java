package com.mivorio.dev710560.app882923;

/** Formats the player's positions and durations for the control bar. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 754000 gives "12:34". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int rest = seconds % 60;
        return seconds / 60 + (rest < 10 ? ":0" : ":") + rest;
    }
}
