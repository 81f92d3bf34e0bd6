// Stand-in for Google Play services maps (not served here): a polyline on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final MapObjectHost host;
    private List<LatLng> points;
    private final float width;
    private final int color;
    private boolean clickable; // kept: this map hands polyline taps to no listener

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, MapObjectHost host) {
        this.host = host;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        host.onObjectChanged();
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        host.onObjectRemoved(this);
    }
}
