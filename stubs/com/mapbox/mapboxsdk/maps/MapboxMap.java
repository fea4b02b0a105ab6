// Stand-in for the Mapbox maps SDK's MapboxMap: keeps the camera (a position without target keeps the centre), the
// style (loaded on the main looper, as on a device), markers, the routes NavigationMapRoute draws on it and the
// listeners that MapView's taps reach; nothing is rendered.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { boolean onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final List<DirectionsRoute> routes = new ArrayList<>();
    private final LocationComponent locationComponent = new LocationComponent(this);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0.0);
    private Style style;
    OnMarkerClickListener markerClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    final List<OnMapClickListener> mapClickListeners = new ArrayList<>();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        LatLng target = position.getTarget() != null ? position.getTarget() : cameraPosition.getTarget();
        cameraPosition = new CameraPosition(target, position.getZoom());
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            style = new Style(uri);
            callback.onStyleLoaded(style);
        });
    }

    public Style getStyle() {
        return style;
    }

    /**
     * A marker added without an icon keeps a null icon here; the Mapbox SDK gives it its default
     * marker icon.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void clear() {
        markers.clear();
        mapView.hideInfoWindow();
    }

    /**
     * The Mapbox SDK's MapboxMap has no getRoutes(); this hands out the live list that
     * NavigationMapRoute adds to and removes from.
     */
    public List<DirectionsRoute> getRoutes() {
        return routes;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Projection getProjection() {
        return new Projection(this, mapView);
    }
}
