/*
 * Forwards each fragment lifecycle step to mapView, so a subclass must assign mapView before
 * onStart, in onViewCreated as the map screens do; otherwise the lateinit field throws. The map is
 * destroyed together with the fragment's view, and a fragment that returns from the back stack
 * inflates a new view and assigns a new MapView.
 */
package pl.renbelio.torun.torunmiasto.base

import android.os.Bundle
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

/**
 * A screen around one MapView: hands the fragment's lifecycle on to the map and shows the user's
 * location on it. The status bar takes statusColor when the screen starts.
 */
abstract class BaseMapFragment : BaseFragment() {

    lateinit var mapView: MapView

    abstract val statusColor: Int

    /**
     * Without location permission nothing happens; with it, the camera tracks the user and the
     * location marker shows the compass heading.
     */
    fun enableLocationComponent(mapboxMap: MapboxMap, style: Style) {
        if (PermissionsManager.areLocationPermissionsGranted(requireContext())) {
            val locationComponent = mapboxMap.locationComponent
            locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), style).build())
            locationComponent.isLocationComponentEnabled = true
            locationComponent.cameraMode = CameraMode.TRACKING
            locationComponent.renderMode = RenderMode.COMPASS
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
        // statusColor is a colour resource id, resolved here on every start.
        setStatusColor(resources.getColor(statusColor))
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * Map state goes into the same bundle that later reaches mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
