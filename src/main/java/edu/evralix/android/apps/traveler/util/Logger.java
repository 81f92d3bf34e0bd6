/*
 * Wraps android.util.Log with prefixed, length-capped tags and messages that cannot be null.
 */
package edu.evralix.android.apps.traveler.util;

import android.util.Log;

/**
 * The app's logger: tags made from class names, and one method a log level.
 */
public final class Logger {

    private static final String PREFIX = "Traveler.";
    private static final int MAX_TAG_LENGTH = 23;

    private Logger() {
    }

    /**
     * Tags over 23 characters are cut to 23: Traveler.TripActivityDurationFragment (37 characters)
     * becomes Traveler.TripActivityDu.
     */
    public static String makeLogTag(Class<?> cls) {
        String tag = PREFIX + cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
