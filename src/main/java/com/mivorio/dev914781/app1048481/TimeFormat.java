package com.mivorio.dev914781.app1048481;

import java.util.Locale;

/** Play times as the screens show them. */
public class TimeFormat {
    /** Milliseconds as "m:ss" (minutes are not wrapped into hours). */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
