package edu.evralix.android.apps.traveler.content;

import android.location.Location;

/**
 *  Creates a custom Location for the application's own location handling.
 *
 */
public class TravelerLocation extends Location {

    /**
     * Only passes the provider name to Location and adds no state of its own.
     */
    public TravelerLocation(String provider) {
        super(provider);
    }
}
