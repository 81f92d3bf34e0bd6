// Stand-in for Google Play services maps (not served here): keeps the markers, polylines, polygons, circles,
// camera, map type and listeners it is given and draws them plainly (no tiles) into its MapView; taps, long
// presses, drags and pans reach the listeners; info windows come from the app's InfoWindowAdapter.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Named by android-maps-utils' feature click handling; polygon taps reach no listener here. */
    public interface OnPolygonClickListener {
    }

    /** Named by android-maps-utils' feature click handling; polyline taps reach no listener here. */
    public interface OnPolylineClickListener {
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * No setter takes this listener and no my-location button is drawn, unlike Play services,
     * where the button recenters the camera unless this listener returns true.
     */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /**
     * Zoom is held to a fixed 2 to 21 here, and getMinZoomLevel always answers 2; in Play services
     * the maximum depends on the place shown and the minimum may vary with device and map size.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * UiSettings is only handed out and printed; no touch or control code here reads it, so
     * switching gestures off changes nothing, unlike Play services, which then ignores those
     * gestures.
     */
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final Map<BitmapDescriptor, Drawable> icons = new HashMap<>();
    private final int[] padding = new int[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationSource locationSource;
    private boolean locationSourceActive;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    private Marker infoWindowMarker;
    private CancelableCallback pendingAnimation;
    private Runnable pendingFinish;

    private GestureDetector gestures;
    private Marker draggedMarker;
    private boolean panning;

    private final MapObjectHost host = new MapObjectHost() {
        @Override
        public void onObjectChanged() {
            view.redraw();
        }

        @Override
        public void onObjectRemoved(Object object) {
            markers.remove(object);
            polylines.remove(object);
            polygons.remove(object);
            circles.remove(object);
            if (object == infoWindowMarker) GoogleMap.this.hideInfoWindow();
            view.redraw();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) GoogleMap.this.hideInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    // --- objects

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.put(marker, options);
        view.redraw();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, host);
        polylines.add(polyline);
        view.redraw();
        return polyline;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, host);
        polygons.add(polygon);
        view.redraw();
        return polygon;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, host);
        circles.add(circle);
        view.redraw();
        return circle;
    }

    public final void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        view.redraw();
    }

    // --- camera

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public final void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update.resolver.resolve(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The camera moves at once; the callback finishes on the main looper unless another move comes first. */
    public final void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        cancelAnimation();
        setCamera(update.resolver.resolve(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (callback != null) {
            pendingAnimation = callback;
            pendingFinish = new Runnable() {
                @Override
                public void run() {
                    pendingAnimation = null;
                    pendingFinish = null;
                    callback.onFinish();
                }
            };
            handler.post(pendingFinish);
        }
    }

    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(), density());
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.redraw();
    }

    // --- settings and layers

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
        view.redraw();
    }

    /**
     * Kept only for toString; nothing drawn depends on it, unlike Play services, where this shows
     * indoor floor plans and returns a boolean.
     */
    public final void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    /**
     * Kept only for toString; no 3D buildings are drawn, whatever the value.
     */
    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** Shows the fixes of the LocationSource, if one is set, as a dot. */
    public final void setMyLocationEnabled(boolean enabled) {
        // No permission check is made, and with no LocationSource set no dot ever appears, unlike
        // Play services, which throws SecurityException without a location permission and
        // otherwise uses its own location provider.
        myLocationEnabled = enabled;
        updateLocationSource();
        view.redraw();
    }

    public final void setLocationSource(LocationSource source) {
        if (locationSourceActive) {
            locationSource.deactivate();
            locationSourceActive = false;
        }
        locationSource = source;
        updateLocationSource();
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** Draws the map view into a bitmap; null while the view has no size. */
    public final void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // --- internals used by MapView, CameraUpdateFactory and the model objects

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    void restoreCamera(CameraPosition position, int type) {
        camera = position;
        mapType = type;
    }

    int getMapTypeInternal() {
        return mapType;
    }

    void onDestroy() {
        cancelAnimation();
        if (locationSourceActive) {
            locationSource.deactivate();
            locationSourceActive = false;
        }
    }

    private void setCamera(CameraPosition position, int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        view.redraw();
    }

    private void cancelAnimation() {
        if (pendingAnimation != null) {
            handler.removeCallbacks(pendingFinish);
            CancelableCallback cancelled = pendingAnimation;
            pendingAnimation = null;
            pendingFinish = null;
            cancelled.onCancel();
        }
    }

    private void updateLocationSource() {
        if (myLocationEnabled && locationSource != null && !locationSourceActive) {
            locationSourceActive = true;
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    view.redraw();
                }
            });
        } else if (!myLocationEnabled && locationSourceActive) {
            locationSourceActive = false;
            locationSource.deactivate();
            myLocation = null;
        }
    }

    private void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) window = frame(contents);
            }
        }
        if (window == null && marker.getTitle() != null) window = defaultInfoWindow(marker);
        if (window == null) return;
        infoWindowMarker = marker;
        view.showInfoWindow(window);
        positionInfoWindow();
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        view.hideInfoWindow();
    }

    /** Puts the info window above the marker's icon; called after every camera change or layout. */
    void positionInfoWindow() {
        if (infoWindowMarker == null) return;
        RectF bounds = markerBounds(infoWindowMarker, getProjection());
        view.placeInfoWindow(bounds.centerX(), bounds.top);
    }

    void onInfoWindowClicked() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    private View frame(View contents) {
        LinearLayout frame = new LinearLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = Math.round(8 * density());
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    private View defaultInfoWindow(Marker marker) {
        Context context = view.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(context);
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            layout.addView(snippet);
        }
        return frame(layout);
    }

    // --- drawing

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        canvas.drawColor(mapType == MAP_TYPE_NONE ? Color.TRANSPARENT
                : mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID ? 0xff2f3b2c
                : mapType == MAP_TYPE_TERRAIN ? 0xffdfe6cd : 0xffeae6df);
        // Layers are drawn in a fixed order, circles, then polygons, polylines, markers and the
        // location dot, each in the order added; any z-index is ignored, unlike Play services,
        // which stacks shapes and markers by z-index.
        for (Circle circle : circles) {
            PointF center = projection.toScreen(circle.getCenter());
            float radius = (float) (circle.getRadius() / projection.metersPerPixel(circle.getCenter().latitude));
            if (Color.alpha(circle.getFillColor()) > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(center.x, center.y, radius, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polygon polygon : polygons) {
            Path path = path(polygon.getPoints(), projection);
            for (List<LatLng> hole : polygon.getHoles()) path.addPath(path(hole, projection));
            path.setFillType(Path.FillType.EVEN_ODD);
            if (Color.alpha(polygon.getFillColor()) > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            Path path = path(polyline.getPoints(), projection);
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers.keySet()) {
            if (!marker.isVisible()) continue;
            RectF bounds = markerBounds(marker, projection);
            Drawable icon = icon(markers.get(marker).getIcon());
            if (icon != null) {
                icon.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right),
                        Math.round(bounds.bottom));
                icon.draw(canvas);
            } else {
                // A marker with no icon is a plain red oval 20 dp across, where Play services
                // draws its default pin.
                paint.setColor(0xffea4335);
                canvas.drawOval(bounds, paint);
            }
        }
        if (myLocationEnabled && myLocation != null) {
            PointF p = projection.toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 9 * density(), paint);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(p.x, p.y, 7 * density(), paint);
        }
    }

    /** The points joined on screen; a polygon's ring comes back to its first point by its own data. */
    private static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        boolean first = true;
        for (LatLng point : points) {
            PointF p = projection.toScreen(point);
            if (first) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            first = false;
        }
        return path;
    }

    private Drawable icon(BitmapDescriptor descriptor) {
        if (descriptor == null) return null;
        Drawable icon = icons.get(descriptor);
        if (icon == null) {
            icon = MapObjectHost.loadIcon(view.getContext(), descriptor);
            if (icon != null) icons.put(descriptor, icon);
        }
        return icon;
    }

    void dropIconCache() {
        icons.clear();
    }

    private RectF markerBounds(Marker marker, Projection projection) {
        MarkerOptions options = markers.get(marker);
        Drawable icon = options == null ? null : icon(options.getIcon());
        float defaultSize = 20 * density();
        float width = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : defaultSize;
        float height = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : defaultSize;
        float anchorU = options == null ? 0.5f : options.getAnchorU();
        float anchorV = options == null ? 1f : options.getAnchorV();
        PointF p = projection.toScreen(marker.getPosition());
        float left = p.x - anchorU * width;
        float top = p.y - anchorV * height;
        return new RectF(left, top, left + width, top + height);
    }

    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        float slop = 12 * density();
        Marker hit = null;
        for (Marker marker : markers.keySet()) {
            if (!marker.isVisible()) continue;
            RectF bounds = markerBounds(marker, projection);
            bounds.inset(-Math.max(0, slop - bounds.width() / 2), -Math.max(0, slop - bounds.height() / 2));
            // Where markers overlap, the one added last wins, matching the drawing order rather
            // than any z-index.
            if (bounds.contains(x, y)) hit = marker;
        }
        return hit;
    }

    // --- touch

    boolean onTouchEvent(MotionEvent event) {
        // Only taps, double taps, long presses and one-finger pans are handled; there is no pinch
        // zoom, rotation or tilt as in Play services, and a pan sends no camera-move or idle
        // callbacks.
        if (gestures == null) gestures = new GestureDetector(view.getContext(), gestureListener);
        if (draggedMarker != null) {
            Marker marker = draggedMarker;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                marker.setPosition(getProjection().fromScreen(event.getX(), event.getY()));
                if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                draggedMarker = null;
                if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) panning = false;
        return gestures.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Marker marker = markerAt(e.getX(), e.getY());
            if (marker == null) {
                hideInfoWindow();
                if (mapClickListener != null) mapClickListener.onMapClick(getProjection().fromScreen(e.getX(), e.getY()));
            } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                cancelAnimation();
                // The camera jumps to the marker at once rather than animating as Play services
                // does, though the reason given is the same.
                setCamera(new CameraPosition.Builder(camera).target(marker.getPosition()).build(),
                        OnCameraMoveStartedListener.REASON_API_ANIMATION);
                showInfoWindow(marker);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            cancelAnimation();
            setCamera(new CameraPosition.Builder(camera).zoom(camera.zoom + 1).build(),
                    OnCameraMoveStartedListener.REASON_GESTURE);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Marker marker = markerAt(e.getX(), e.getY());
            if (marker != null && marker.isDraggable()) {
                draggedMarker = marker;
                if (marker == infoWindowMarker) hideInfoWindow();
                if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
            } else if (mapLongClickListener != null) {
                mapLongClickListener.onMapLongClick(getProjection().fromScreen(e.getX(), e.getY()));
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!panning) {
                panning = true;
                cancelAnimation();
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
            }
            Projection projection = getProjection();
            PointF center = projection.toScreen(camera.target);
            camera = new CameraPosition.Builder(camera)
                    .target(projection.fromScreen(center.x + distanceX, center.y + distanceY)).build();
            view.redraw();
            return true;
        }
    };

    @Override
    public String toString() {
        return "GoogleMap{camera=" + camera + ", mapType=" + mapType + ", markers=" + markers.size()
                + ", polylines=" + polylines.size() + ", polygons=" + polygons.size() + ", circles=" + circles.size()
                + ", indoor=" + indoorEnabled + ", buildings=" + buildingsEnabled + ", " + uiSettings + "}";
    }
}
