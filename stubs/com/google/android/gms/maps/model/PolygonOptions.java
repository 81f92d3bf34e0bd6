// Stand-in for Google Play services maps (not served here): how a polygon is to be added. android-maps-utils'
// GeoJSON styles make one each; the app's GeoJSON (a tour's path) has no polygon, so it holds nothing.
package com.google.android.gms.maps.model;

public final class PolygonOptions {
}
