/*
 * Shows places on a map and hands the same list to the AR screen through the global
 * currentObjectArray. onCreate looks up the subcategory title for the id from onShown and keeps
 * objects whose category text, split on ';', has that title when case is ignored; title parki
 * matches Muzea;Parki, and id -1 keeps every object. Only objects whose geoLat and geoLon both
 * parse as numbers are kept, and the view code draws its markers from this list.
 */
package pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import pl.renbelio.torun.torunmiasto.ArView.ARView
import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseMapFragment
import pl.renbelio.torun.torunmiasto.currentObjectArray
import pl.renbelio.torun.torunmiasto.utils.StringUtil

/**
 * Map of the places of one subcategory (id from onShown, -1 for all places); a marker's info
 * window opens the place, the AR button shows the same places in ARView.
 */
class ObjectMapFragment : BaseMapFragment() {

    override val layout: Int = R.layout.fragment_object_map

    override val statusColor = R.color.guide_top_bar_background
    private var categoryID: Int = -1
    /**
     * Stays empty when no category has the id; then only objects with an empty segment pass the
     * filter, such as category text ending in ';'.
     */
    private var categoryTitle: String = ""

    override fun onShown(position: Int) {
        categoryID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If two categories share the id, the last one's name is used.
        getCategory("eoVxH4fdVqnp369ONDQnZdpur").forEach { if (categoryID == it.id) categoryTitle = it.name }
        // A new list replaces the global on each onCreate, so the AR drawing reads this screen's
        // selection.
        currentObjectArray = ArrayList(getObject().filter {
            (categoryID == -1 || it.category.toString().split(";").any { c -> c.equals(categoryTitle, true) }) &&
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
            // Starts ARView only when at least one place is left.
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
            // Places are found by title, so when two share a title the first one opens; a null id
            // throws.
            mapboxMap.setOnInfoWindowClickListener { marker ->
                currentObjectArray.firstOrNull { it.title == marker.title }?.let {
                    addFragment(it.id!!, ObjectDetailFragment())
                }
                true
            }
        }
    }
}
