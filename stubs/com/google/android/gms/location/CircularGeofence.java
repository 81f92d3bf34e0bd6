// Stand-in for Google Play services location (not served here): the geofence Geofence.Builder builds and
// GeofencingEvent reads back from an intent.
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expiresAt;
    final int loiteringDelay;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                     long expiresAt, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiresAt = expiresAt;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                + " transitions=" + transitionTypes + "]";
    }
}
