package pl.renbelio.torun.torunmiasto.fragments.gameModul

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentGame

/**
 * Map of one city game (id from onShown): its points as markers; a marker's info window opens
 * the point, the stats button the list of points and scores.
 */
class CityGameMapFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_city_game_map

    private lateinit var mapView: MapView
    private var gameID: Int = -1

    override fun onShown(position: Int) {
        gameID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences.getCityGameArray().forEach { if (it.id == gameID) currentGame = it }
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@CityGameMapFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.fragment_city_game_map_title).text = currentGame.name
        view.findViewById<ImageButton>(R.id.fragment_city_game_map_back).setOnClickListener { removeFragment(this) }
        view.findViewById<ImageButton>(R.id.fragment_city_game_map_stats).setOnClickListener {
            addFragment(gameID, CityGameStatsFragment())
        }

        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")
        mapView = view.findViewById(R.id.fragment_city_game_map)
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(if (currentGame.startLat != null && currentGame.startLon != null)
                    LatLng(currentGame.startLat!!, currentGame.startLon!!) else MAPBOX_CENTER_MAP)
                .zoom(13.0)
                .build()
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10") { style -> enableLocationComponent(mapboxMap, style) }
            for (point in currentGame.pointArray!!) {
                if (point.latitude != null && point.longitude != null)
                    mapboxMap.addMarker(MarkerOptions()
                        .title(point.name)
                        .snippet("${point.points} ${getString(R.string.city_game_desk2)}")
                        .position(LatLng(point.latitude!!, point.longitude!!))
                        .icon(IconFactory.getInstance(requireContext()).fromResource(R.drawable.map_marker)))
            }
            mapboxMap.setOnInfoWindowClickListener { marker ->
                currentGame.pointArray!!.firstOrNull { it.name == marker.title }?.let {
                    addFragment(it.idPoint!!, CityGameDetailFragment())
                }
                true
            }
        }
    }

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
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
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

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
