package pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments

import android.content.Intent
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
import pl.renbelio.torun.torunmiasto.ArView.ARView
import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentObjectArray
import pl.renbelio.torun.torunmiasto.utils.StringUtil

/**
 * Map of the places of one subcategory (id from onShown, -1 for all places); a marker's info
 * window opens the place, the AR button shows the same places in ARView.
 */
class ObjectMapFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_object_map

    private lateinit var mapView: MapView
    private var categoryID: Int = -1
    private var categoryTitle: String = ""

    override fun onShown(position: Int) {
        categoryID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getCategory("eoVxH4fdVqnp369ONDQnZdpur").forEach { if (categoryID == it.id) categoryTitle = it.name }
        currentObjectArray = ArrayList(getObject().filter {
            (categoryID == -1 || it.category.toString().contains(categoryTitle, true)) &&
                it.geoLat?.toDoubleOrNull() != null && it.geoLon?.toDoubleOrNull() != null
        })
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@ObjectMapFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.fragment_object_map_title).text =
            if (categoryID == -1) getString(R.string.nav_title_guide) else categoryTitle
        view.findViewById<ImageButton>(R.id.fragment_object_map_back).setOnClickListener { removeFragment(this) }
        view.findViewById<ImageButton>(R.id.fragment_object_map_ar).setOnClickListener {
            if (currentObjectArray.isNotEmpty()) startActivity(Intent(requireContext(), ARView::class.java))
        }

        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")
        mapView = view.findViewById(R.id.fragment_object_map)
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(MAPBOX_CENTER_MAP)
                .zoom(13.0)
                .build()
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10") { style -> enableLocationComponent(mapboxMap, style) }
            for (item in currentObjectArray) {
                mapboxMap.addMarker(MarkerOptions()
                    .title(item.title)
                    .snippet(StringUtil.removeLastChar("#" + item.category.toString().replace(";", " #")))
                    .position(LatLng(item.geoLat!!.toDouble(), item.geoLon!!.toDouble()))
                    .icon(IconFactory.getInstance(requireContext()).fromResource(R.drawable.map_marker)))
            }
            mapboxMap.setOnInfoWindowClickListener { marker ->
                currentObjectArray.firstOrNull { it.title == marker.title }?.let {
                    addFragment(it.id!!, ObjectDetailFragment())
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
        setStatusColor(resources.getColor(R.color.guide_top_bar_background))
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
