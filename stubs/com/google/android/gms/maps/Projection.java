// Stand-in for Google Play services maps (not served here): Web Mercator projection of the camera at the
// time it was taken (256 dp tiles; tilt and bearing are not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double targetX;
    private final double targetY;
    private final double scale;
    private final float centerX;
    private final float centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        targetX = worldX(camera.target.longitude);
        targetY = worldY(camera.target.latitude);
        scale = scale(camera.zoom, density);
        this.width = width;
        this.height = height;
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2f;
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreen(0, height);
        LatLng northeast = fromScreen(width, 0);
        if (width / scale >= 1.0) {
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    PointF toScreen(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        if (dx > 0.5) dx -= 1.0; else if (dx < -0.5) dx += 1.0;
        double dy = worldY(location.latitude) - targetY;
        return new PointF((float) (centerX + dx * scale), (float) (centerY + dy * scale));
    }

    LatLng fromScreen(float x, float y) {
        double wx = targetX + (x - centerX) / scale;
        double wy = Math.max(0.0, Math.min(1.0, targetY + (y - centerY) / scale));
        return new LatLng(latitude(wy), longitude(wx - Math.floor(wx)));
    }

    double metersPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137.0 / scale;
    }

    static double scale(float zoom, float density) {
        return TILE_DP * density * Math.pow(2.0, zoom);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
