/*
 * Thin static wrappers around the default SharedPreferences file for string, long, float and
 * boolean values, kept apart from the "SettingsActivity" file that SettingsPrefs uses. Getters
 * fall back to the caller's default, and setters write asynchronously.
 */
package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
    /**
     * Any exception is swallowed and the default returned, for example a ClassCastException when
     * the key holds a value of another type. Callers therefore cannot tell a failure from a
     * missing key.
     */
    public static String getStringPreference(Context context, String name, String defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString(name, defaultValue);
        } catch (Exception e) {
            // Ignore
        }

        return defaultValue;
    }

    public static long getLongPreference(Context context, String name, long defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getLong(name, defaultValue);
        } catch (Exception e) {
            // Ignore
        }

        return defaultValue;
    }

    public static float getFloatPreference(Context context, String name, float defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getFloat(name, defaultValue);
        } catch (Exception e) {
            // Ignore
        }

        return defaultValue;
    }

    public static void setStringPreference(Context context, String name, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background;
        // unlike the getters, the setters do not catch exceptions.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(name, value).apply();
    }

    public static void setLongPreference(Context context, String name, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(name, value).apply();
    }

    public static void setFloatPreference(Context context, String name, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(name, value).apply();
    }

    /**
     * Same fallback as the other getters: a missing key, a non-boolean stored value or any other
     * failure yields defaultValue.
     */
    public static boolean getBooleanPreference(Context context, String name, boolean defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(name, defaultValue);
        } catch (Exception e) {
            // Ignore
        }

        return defaultValue;
    }

    public static void setBooleanPreference(Context context, String name, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, value).apply();
    }
}
