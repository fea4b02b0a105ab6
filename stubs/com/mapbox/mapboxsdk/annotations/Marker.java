// Stand-in for the Mapbox maps SDK's Marker: a point annotation with title, snippet and icon.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Icon icon;

    public Marker(LatLng position, String title, String snippet, Icon icon) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Icon getIcon() { return icon; }
}
