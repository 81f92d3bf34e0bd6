// Stand-in for Google Play services maps (not served here): a marker on a GoogleMap.
package com.google.android.gms.maps.model;

/**
 * Unlike the Play services Marker, this stub keeps only position, title, snippet, draggable and
 * visible from its options; icon, anchor, alpha, rotation and flat are dropped, and setPosition is
 * its only setter.
 */
public final class Marker {

    private final MapObjectHost host;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final boolean draggable;
    private final boolean visible;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, MapObjectHost host) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in MarkerOptions");
        this.host = host;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        draggable = options.isDraggable();
        visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        host.onObjectChanged();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.onObjectRemoved(this);
    }
}
