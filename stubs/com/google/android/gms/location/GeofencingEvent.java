// Stand-in for Google Play services location (not served here): a geofence transition read from the
// intent sent to a geofence PendingIntent. Extras: "com.google.android.gms.location.EXTRA_ERROR_CODE"
// (int), "...EXTRA_TRANSITION" (int) and "...EXTRA_TRIGGERING_IDS" (ArrayList<String> of request ids).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private static final String PREFIX = "com.google.android.gms.location.";
    private static final String EXTRA_ERROR_CODE = PREFIX + "EXTRA_ERROR_CODE";
    private static final String EXTRA_TRANSITION = PREFIX + "EXTRA_TRANSITION";
    private static final String EXTRA_TRIGGERING_IDS = PREFIX + "EXTRA_TRIGGERING_IDS";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            // Each triggering geofence here carries only its request id, with zero transitions,
            // center and radius and no expiry, unlike Play services, which hands back the
            // geofences as they were added.
            for (String id : ids) geofences.add(new CircularGeofence(id, 0, 0, 0, 0, Geofence.NEVER_EXPIRE, 0));
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
