// Stand-in for the Mapbox maps SDK's MapView: an ordinary view holding a MapboxMap. A tap within 24 dp of a marker fires
// the marker listener and, unless it consumed the tap, shows the marker's title and snippet in a small info view
// (getInfoWindow()) whose tap fires the info-window listener; a tap elsewhere fires the map-click listeners with the
// LatLng under it.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    private TextView infoWindow;
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * These lifecycle calls do nothing here, while the Mapbox SDK's MapView needs them to create,
     * start, save and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {
        map.getLocationComponent().setLocationComponentEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled; a drag, fling or pinch does not pan or zoom the camera as the
        // Mapbox SDK's gestures do.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                tap(event.getX(), event.getY());
                performClick();
            }
        }
        return true;
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) showInfoWindow(marker);
            return;
        }
        hideInfoWindow();
        com.mapbox.mapboxsdk.geometry.LatLng point = map.getProjection().fromScreenLocation(new PointF(x, y));
        for (MapboxMap.OnMapClickListener listener : map.mapClickListeners) {
            if (listener.onMapClick(point)) break;
        }
    }

    private Marker markerAt(float x, float y) {
        float reach = 24 * getResources().getDisplayMetrics().density;
        Marker nearest = null;
        double best = reach;
        for (Marker marker : map.getMarkers()) {
            PointF p = map.getProjection().toScreenLocation(marker.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                nearest = marker;
            }
        }
        return nearest;
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        String text = marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet();
        if (text == null || text.isEmpty()) return;
        infoWindow = new TextView(getContext());
        infoWindow.setText(text);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setPadding(16, 8, 16, 8);
        infoWindow.setOnClickListener(v -> {
            if (map.infoWindowClickListener == null || !map.infoWindowClickListener.onInfoWindowClick(marker)) hideInfoWindow();
        });
        infoWindow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        PointF p = map.getProjection().toScreenLocation(marker.getPosition());
        infoWindow.setTranslationX(p.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setTranslationY(p.y - infoWindow.getMeasuredHeight() - 24 * getResources().getDisplayMetrics().density);
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    void hideInfoWindow() {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
    }
}
