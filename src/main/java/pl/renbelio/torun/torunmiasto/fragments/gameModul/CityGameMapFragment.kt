/*
 * Shows one city game on a map. addFragment calls onShown with the game's id before the fragment
 * is created, onCreate copies the matching game from preferences into the global currentGame, and
 * the view code reads it from there. If no game matches, currentGame keeps what an earlier screen
 * stored, or throws if it was never set. A marker's snippet shows the point's score, and info
 * window clicks find the point by title, so when two points share a name, the first one opens.
 */
package pl.renbelio.torun.torunmiasto.fragments.gameModul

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
import pl.renbelio.torun.torunmiasto.currentGame

/**
 * Map of one city game (id from onShown): its points as markers; a marker's info window opens
 * the point, the stats button the list of points and scores.
 */
class CityGameMapFragment : BaseMapFragment() {

    override val layout: Int = R.layout.fragment_city_game_map

    override val statusColor = R.color.parking_top_bar_background
    private var gameID: Int = -1

    override fun onShown(position: Int) {
        gameID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When several games share the id, the last one wins.
        preferences.getCityGameArray().forEach { if (it.id == gameID) currentGame = it }
        // The callback is owned by this fragment, so back is handled here only while the fragment
        // is started.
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
            // The stats screen gets the same game id through onShown.
            addFragment(gameID, CityGameStatsFragment())
        }

        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")
        mapView = view.findViewById(R.id.fragment_city_game_map)
        mapView.onCreate(savedInstanceState)
        // Once the map is ready, the camera goes to the game's start, or to the city centre when a
        // start coordinate is missing, at zoom 13.
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(if (currentGame.startLat != null && currentGame.startLon != null)
                    LatLng(currentGame.startLat!!, currentGame.startLon!!) else MAPBOX_CENTER_MAP)
                .zoom(13.0)
                .build()
            // Location display is enabled only after the style has loaded, since the component is
            // activated with it.
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10") { style -> enableLocationComponent(mapboxMap, style) }
            // A null pointArray throws here, and points without both coordinates get no marker.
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
                    // idPoint!! throws for a point with no id; returning true below consumes the
                    // click.
                    addFragment(it.idPoint!!, CityGameDetailFragment())
                }
                true
            }
        }
    }
}
