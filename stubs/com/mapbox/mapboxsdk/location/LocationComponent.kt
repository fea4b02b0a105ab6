// Stand-in for the Mapbox maps SDK's location component: once activated and enabled it follows the platform
// LocationManager's GPS fixes, and in CameraMode.TRACKING moves the map's camera to each fix (no puck is drawn).
package com.mapbox.mapboxsdk.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentActivationOptions private constructor(val context: Context, val style: Style) {
    class Builder internal constructor(private val context: Context, private val style: Style) {
        fun build() = LocationComponentActivationOptions(context, style)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}

class LocationComponent internal constructor(private val map: MapboxMap) {
    private var manager: LocationManager? = null
    private val listener = LocationListener { onFix(it) }
    var lastKnownLocation: Location? = null
        private set
    var isLocationComponentActivated = false
        private set
    var renderMode = RenderMode.NORMAL
    var cameraMode = CameraMode.NONE
        set(value) {
            field = value
            lastKnownLocation?.let { onFix(it) }
        }
    var isLocationComponentEnabled = false
        set(value) {
            // Before activation this setter does nothing here, where the Mapbox SDK throws
            // LocationComponentNotInitializedException.
            if (value == field || !isLocationComponentActivated) return
            field = value
            if (value) {
                manager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { onFix(it) }
                manager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            } else manager!!.removeUpdates(listener)
        }

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        manager = options.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        isLocationComponentActivated = true
    }

    private fun onFix(location: Location) {
        lastKnownLocation = location
        if (cameraMode == CameraMode.TRACKING) {
            // The camera jumps straight to each fix here, where the Mapbox SDK animates the move.
            map.cameraPosition = CameraPosition(LatLng(location.latitude, location.longitude), map.cameraPosition.zoom)
        }
    }
}
