// Stand-in for Google Play services maps (not served here): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Usable at any time here; the real factory throws NullPointerException until the maps library has
 * been initialized.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                return position;
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                return new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                return new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
            }
        });
    }

    /** The camera that fits the bounds into a width x height box less padding on each side, north up. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                if (east < west) east += 1.0;
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double unitScale = Projection.scale(0f, map.density());
                double zoomX = (east - west) > 0 ? log2((width - 2.0 * padding) / ((east - west) * unitScale)) : Double.MAX_VALUE;
                double zoomY = (south - north) > 0 ? log2((height - 2.0 * padding) / ((south - north) * unitScale)) : Double.MAX_VALUE;
                // A one-point bounds has zero spans, so zoom becomes Double.MAX_VALUE cast to
                // float, which is positive infinity; the real library uses the map's maximum zoom
                // instead.
                float zoom = (float) Math.min(zoomX, zoomY);
                double centerX = (west + east) / 2.0;
                LatLng target = new LatLng(Projection.latitude((north + south) / 2.0),
                        Projection.longitude(centerX - Math.floor(centerX)));
                return new CameraPosition(target, zoom, 0f, 0f);
            }
        });
    }

    private static double log2(double value) {
        return value > 0 ? Math.log(value) / Math.log(2.0) : 0.0;
    }
}
