// Stand-in for Google Play services maps (not served here): a circle (radius in metres) on a GoogleMap.
package com.google.android.gms.maps.model;

/**
 * Unlike the Play services Circle, this one has no setters, so center, radius, stroke and fill
 * stay as added.
 */
public final class Circle {

    private final MapObjectHost host;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options, MapObjectHost host) {
        if (options.getCenter() == null) throw new IllegalArgumentException("no center in CircleOptions");
        this.host = host;
        center = options.getCenter();
        radius = options.getRadius();
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        host.onObjectRemoved(this);
    }
}
