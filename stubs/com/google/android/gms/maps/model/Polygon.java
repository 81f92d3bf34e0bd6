// Stand-in for Google Play services maps (not served here): a polygon on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Play services Polygon, this stub drops geodesic, visible and zIndex from its options,
 * and setClickable is its only setter.
 */
public final class Polygon {

    private final MapObjectHost host;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<>();
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;
    private boolean clickable; // kept: this map hands polygon taps to no listener

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options, MapObjectHost host) {
        this.host = host;
        points = new ArrayList<>(options.getPoints());
        for (List<LatLng> hole : options.getHoles()) holes.add(new ArrayList<>(hole));
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        fillColor = options.getFillColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        host.onObjectRemoved(this);
    }
}
