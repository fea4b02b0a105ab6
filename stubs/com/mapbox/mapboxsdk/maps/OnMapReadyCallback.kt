// Stand-in for the Mapbox maps SDK's OnMapReadyCallback: told when MapView's MapboxMap is ready.
package com.mapbox.mapboxsdk.maps

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
