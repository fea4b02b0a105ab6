// Stand-in for the Mapbox maps SDK's LatLng: a latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
