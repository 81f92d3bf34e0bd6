// Stand-in for Google Play services maps (not served here): plumbing, not library API. The map that owns
// a Marker, Polyline, Polygon or Circle; the model objects report their changes to it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface MapObjectHost {

    void onObjectChanged();

    void onObjectRemoved(Object object);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);

    /** The drawable a BitmapDescriptor names, or null for the default marker. */
    static Drawable loadIcon(Context context, BitmapDescriptor descriptor) {
        return descriptor == null ? null : context.getDrawable(descriptor.resourceId);
    }
}
