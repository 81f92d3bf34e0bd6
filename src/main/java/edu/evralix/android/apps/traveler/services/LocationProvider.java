package edu.evralix.android.apps.traveler.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationListener;

import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

/**
 * Location fixes of Android's GPS provider, delivered on the given looper: every fix, or only the
 * first one when oneShot (a fresh last known fix counts as that one).
 */
public class LocationProvider implements android.location.LocationListener {

    private static final String TAG = Logger.makeLogTag(LocationProvider.class);

    private final LocationManager manager;
    private final Looper looper;
    private final boolean oneShot;
    private LocationListener listener;

    public LocationProvider(Context context, Looper looper, boolean oneShot) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.looper = looper;
        this.oneShot = oneShot;
    }

    /** True when the device's location is on (the GPS or the network provider is enabled). */
    public boolean isAvailable() {
        return isEnabled() || (manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** True when the GPS provider is enabled. */
    public boolean isEnabled() {
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Sends the fixes to the listener until stop() (one-shot: until the first fix). */
    public void start(LocationListener locationListener) {
        stop();
        listener = locationListener;
        if (manager == null) {
            return;
        }
        try {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (oneShot && !LocationUtils.isStale(last)) {
                onLocationChanged(last);
                return;
            }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, oneShot ? 0L : 1000L, 0f, this, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.warn(TAG, "No location updates: " + e.getMessage());
        }
    }

    public void stop() {
        listener = null;
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListener current = listener;
        if (current == null) {
            return;
        }
        if (oneShot) {
            stop();
        }
        current.onLocationChanged(location);
    }

    // Abstract before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
