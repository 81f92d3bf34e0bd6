// Stand-in for Google Play services maps (not served here): a plain FrameLayout that draws its GoogleMap
// and shows its info window; the camera and map type survive onSaveInstanceState/onCreate.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.state";

    private GoogleMap map;
    private final FrameLayout infoWindowLayer;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                map().draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return map().onTouchEvent(event);
            }
        }, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        infoWindowLayer = new FrameLayout(context);
        addView(infoWindowLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(this);
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            map().restoreCamera(new CameraPosition(
                    new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                    state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing")),
                    state.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
        } else {
            map();
        }
    }

    public void onResume() {
        redraw();
    }

    /**
     * Does nothing here, whereas the Play services MapView pauses its map rendering in onPause.
     */
    public void onPause() {
    }

    public void onDestroy() {
        if (map != null) map.onDestroy();
    }

    public void onLowMemory() {
        if (map != null) map.dropIconCache();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("latitude", camera.target.latitude);
        state.putDouble("longitude", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        state.putFloat("tilt", camera.tilt);
        state.putFloat("bearing", camera.bearing);
        state.putInt("mapType", map.getMapTypeInternal());
        outState.putBundle(STATE_KEY, state);
    }

    /**
     * This can be called from any thread here, while the Play services MapView throws
     * IllegalStateException when getMapAsync is called off the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap ready = map();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && map != null) map.positionInfoWindow();
    }

    void redraw() {
        if (getChildCount() > 0) getChildAt(0).postInvalidate();
        if (map != null && infoWindowLayer.getChildCount() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (map != null) map.positionInfoWindow();
                }
            });
        }
    }

    void showInfoWindow(View window) {
        hideInfoWindow();
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        FrameLayout holder = new FrameLayout(getContext());
        holder.addView(window);
        holder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) map.onInfoWindowClicked();
            }
        });
        infoWindowLayer.addView(holder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
    }

    void hideInfoWindow() {
        for (int i = 0; i < infoWindowLayer.getChildCount(); i++) {
            ((ViewGroup) infoWindowLayer.getChildAt(i)).removeAllViews();
        }
        infoWindowLayer.removeAllViews();
    }

    /** Puts the info window's bottom centre at (x, y). */
    void placeInfoWindow(float x, float y) {
        if (infoWindowLayer.getChildCount() == 0) return;
        View holder = infoWindowLayer.getChildAt(0);
        holder.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        holder.setTranslationX(x - holder.getMeasuredWidth() / 2f);
        holder.setTranslationY(y - holder.getMeasuredHeight());
    }
}
