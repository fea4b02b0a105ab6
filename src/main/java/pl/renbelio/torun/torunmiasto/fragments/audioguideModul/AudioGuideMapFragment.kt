/*
 * Shows one audio guide on a map. addFragment calls onShown with the guide's id before the
 * fragment is created, onCreate copies the matching guide into the global currentAudioGuide, and
 * the view code reads it from there. If no guide matches, currentAudioGuide keeps whatever an
 * earlier screen stored, or throws if it was never set. Markers are tied back to points only by
 * title, so when two points share a name, the info window opens the first of them.
 */
package pl.renbelio.torun.torunmiasto.fragments.audioguideModul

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
import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseMapFragment
import pl.renbelio.torun.torunmiasto.currentAudioGuide

/**
 * Map of one audio guide (id from onShown): its points as markers; a marker's info window opens
 * the point, the list button all points.
 */
class AudioGuideMapFragment : BaseMapFragment() {

    override val layout: Int = R.layout.fragment_audio_guide_map

    override val statusColor = R.color.parking_top_bar_background
    private var audioGuideID: Int = -1

    override fun onShown(position: Int) {
        audioGuideID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When several guides share the id, the last one wins.
        getAudioGuide().forEach { if (it.id == audioGuideID) currentAudioGuide = it }
        // The callback is registered with this fragment as owner, so it is active only while the
        // fragment is started.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@AudioGuideMapFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.fragment_audio_guide_map_title).text = currentAudioGuide.name
        view.findViewById<ImageButton>(R.id.fragment_audio_guide_map_back).setOnClickListener { removeFragment(this) }
        view.findViewById<ImageButton>(R.id.fragment_audio_guide_map_list).setOnClickListener {
            // The point list gets the same guide id through onShown.
            addFragment(audioGuideID, AudioGuideListPointFragment())
        }

        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")
        mapView = view.findViewById(R.id.fragment_audio_guide_map)
        mapView.onCreate(savedInstanceState)
        // Runs once the map is ready. The camera starts at the guide's start point, or at the city
        // centre when either coordinate is missing, at zoom 13.
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(if (currentAudioGuide.startLat != null && currentAudioGuide.startLon != null)
                    LatLng(currentAudioGuide.startLat!!, currentAudioGuide.startLon!!) else MAPBOX_CENTER_MAP)
                .zoom(13.0)
                .build()
            // Location display waits for the style to load, because the location component is
            // activated with that style.
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10") { style -> enableLocationComponent(mapboxMap, style) }
            // A null pointArray throws here, and points lacking either coordinate get no marker.
            for (point in currentAudioGuide.pointArray!!) {
                if (point.latitude != null && point.longitude != null)
                    mapboxMap.addMarker(MarkerOptions()
                        .title(point.name)
                        .snippet(currentAudioGuide.name)
                        .position(LatLng(point.latitude!!, point.longitude!!))
                        .icon(IconFactory.getInstance(requireContext()).fromResource(R.drawable.map_marker)))
            }
            mapboxMap.setOnInfoWindowClickListener { marker ->
                currentAudioGuide.pointArray!!.firstOrNull { it.name == marker.title }?.let {
                    // idPoint!! throws for a point without an id; returning true below consumes
                    // the click.
                    addFragment(it.idPoint!!, AudioGuideDetailFragment())
                }
                true
            }
        }
    }
}
