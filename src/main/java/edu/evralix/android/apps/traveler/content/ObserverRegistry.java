/*
 * Wraps the content resolver and one private preferences file from a Context so observers and
 * preference listeners can be added and removed in one place. Each method passes its argument
 * straight to the matching platform call.
 */
package edu.evralix.android.apps.traveler.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;

/**
 *  Provides capabilities for observing ContentResolvers and SharedPreferences.
 *
 */
public class ObserverRegistry {
    private final ContentResolver resolver;
    private final SharedPreferences preferences;

    public ObserverRegistry(Context context) {
        resolver = context.getContentResolver();
        // All preference listeners attach to this one named file, so changes written to other
        // preference files are not reported.
        preferences = context.getSharedPreferences(
                "SettingsActivity", Context.MODE_PRIVATE);
    }

    public void registerObserver(Uri uri, ContentObserver observer) {
        // Passing false for notifyForDescendants means only changes reported for this exact URI
        // reach the observer, not changes on child URIs below it.
        resolver.registerContentObserver(uri, false, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        resolver.unregisterContentObserver(observer);
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
