// Stand-in for the Mapbox maps SDK's CameraPosition: the map's centre and zoom.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
