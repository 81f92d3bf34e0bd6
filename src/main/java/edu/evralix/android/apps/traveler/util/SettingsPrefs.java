/*
 * Reads and writes typed settings in the private "SettingsActivity" preferences file, keyed by the
 * text of a string resource rather than by a literal. Every getter resolves the key and returns
 * the stored value, or its fallback after printing any failure. Every setter resolves the key and
 * applies the change asynchronously without catching.
 */
package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.content.SharedPreferences;

import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;

public class SettingsPrefs {

    /**
     * Holds the enum constant's name, "KML", as a default format value.
     */
    public static final String defaultTrackFormat = TrackFileFormat.KML.name();

    /**
     * resId must name a string resource, and its text becomes the preference key. Changing that
     * resource text orphans values already stored under the old key.
     */
    public static String getStringResource(Context ctx, int resId) {
        return ctx.getString(resId);
    }

    /**
     * Failures print a stack trace and yield defaultValue, including an unknown resource id or a
     * key stored with another type.
     */
    public static boolean getBooleanSetting(Context ctx, int resId, boolean defaultValue) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
            return prefs.getBoolean(getStringResource(ctx, resId), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static void setBooleanSetting(Context ctx, int resId, boolean value) {
        // Unlike the getters, a bad resource id or a storage failure here propagates to the
        // caller.
        SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(getStringResource(ctx, resId), value);
        editor.apply();
    }

    public static float getFloatSetting(Context ctx, int resId, float defaultValue) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
            return prefs.getFloat(getStringResource(ctx, resId), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void setFloatSetting(Context ctx, int resId, float value) {
        SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat(getStringResource(ctx, resId), value);
        editor.apply();
    }

    /**
     * The read type must match the write: reading a key written by setLongSetting throws a
     * ClassCastException, which is caught below and returns defaultValue.
     */
    public static int getIntSetting(Context ctx, int resId, int defaultValue) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
            return prefs.getInt(getStringResource(ctx, resId), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void setIntSetting(Context ctx, int resId, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(getStringResource(ctx, resId), value);
        editor.apply();
    }

    /**
     * Takes no default: -1 comes back both for a missing key and for any failure, so a stored -1
     * cannot be told apart from absence. TripNotifications treats -1 as no recording in progress.
     */
    public static long getLongSetting(Context ctx, int resId) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
            return prefs.getLong(getStringResource(ctx, resId), -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static void setLongSetting(Context ctx, int resId, long value) {
        SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(getStringResource(ctx, resId), value);
        editor.apply();
    }

    public static String getStringSetting(Context ctx, int resId, String defaultValue) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
            return prefs.getString(getStringResource(ctx, resId), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void setStringSetting(Context ctx, int resId, String value) {
        SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getStringResource(ctx, resId), value);
        editor.apply();
    }
}
