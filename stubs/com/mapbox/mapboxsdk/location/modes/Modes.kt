// Stand-in for the Mapbox maps SDK's location camera and render modes.
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val NONE = 0
    const val TRACKING = 1
}

object RenderMode {
    const val NORMAL = 0
    const val COMPASS = 1
}
