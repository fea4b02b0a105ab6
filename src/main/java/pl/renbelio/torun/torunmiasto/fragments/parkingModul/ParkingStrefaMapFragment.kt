/*
 * Shows one parking zone on a Mapbox map with a route to it on request. onShown must store the
 * zone id before onCreate runs. onCreate then finds the matching zone in preferences and turns its
 * outline into GeoJSON points. onViewCreated centres the map on the zone's start point, fills the
 * outline, adds a marker there and hooks marker taps to getRoute. getRoute draws the first route
 * returned through one NavigationMapRoute, which is kept per view.
 */
package pl.renbelio.torun.torunmiasto.fragments.parkingModul

import android.content.ContentValues.TAG
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseMapFragment
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.models.Strefy
import pl.renbelio.torun.torunmiasto.utils.Events
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParkingStrefaMapFragment : BaseMapFragment() {

    private lateinit var backButton : ImageButton
    private lateinit var topBar : FrameLayout
    private lateinit var background : ConstraintLayout

    override val layout = R.layout.fragment_parking_strefa

    /**
     * Stays -1 until onShown runs; onCreate compares it with each zone's id, so an id with no
     * match leaves strefa uninitialised and the map callback then throws when it reads it.
     */
    private var strefaID = -1
    override fun onShown(position: Int) {
        strefaID = position
    }

    private var navigationMapRoute: NavigationMapRoute? = null
    private var currentRoute: DirectionsRoute? = null


    override val statusColor = R.color.parking_top_bar_background

    /**
     * The base destroys the MapView with the view; the route drawn on it goes with it.
     */
    override fun onDestroyView() {
        navigationMapRoute = null
        super.onDestroyView()
    }

    lateinit var strefa : Strefy
    /**
     * Holds the polygon's rings, with OUTER_POINTS as the outer ring. If several zones share the
     * id, all their points go into the one OUTER_POINTS list and that list is added to POINTS once
     * per match.
     */
    internal val POINTS = ArrayList<List<Point>>()
    private val OUTER_POINTS = ArrayList<Point>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferences.getStrefyArray().forEach {
            if(strefaID == it.id) {
                strefa = it
                // Point.fromLngLat takes longitude first; the !! makes a zone with a null point
                // list or a null coordinate throw here.
                it.pointArray!!.forEach { array -> OUTER_POINTS.add(Point.fromLngLat(array.longitude!!, array.latitude!!)) }
                POINTS.add(OUTER_POINTS)
            }
        }

        // Registered with this fragment as lifecycle owner, so the callback is dropped when the
        // fragment is destroyed; while it is active it takes the back press and removes this
        // fragment.
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@ParkingStrefaMapFragment)
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")

        mapView = view.findViewById(R.id.fragment_parking_strefa_map)
        mapView.onCreate(savedInstanceState)
        // Runs once the map is ready, so strefa and POINTS must already be filled by onCreate.
        mapView.getMapAsync { mapboxMap ->

            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(LatLng(strefa.startLatitude!!, strefa.startLongitude!!))
                .zoom(13.0)
                .build()

            // Styles load asynchronously; the source and fill layer are added only in this
            // callback, and the layer refers to the source by the same "source-id".
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10") { style ->
                style.addSource(GeoJsonSource("source-id", Polygon.fromLngLats(POINTS)))
                // The fill goes below the "settlement-label" layer so labels stay readable. Any
                // throw here, including from parseColor, is caught and leaves the map without the
                // fill.
                try { style.addLayerBelow(
                    FillLayer("layer-id", "source-id").withProperties(
                        PropertyFactory.fillColor(Color.parseColor("#" + strefa.color))
                    ),
                    "settlement-label"
                )
                } catch (e: Throwable) {
                }
            }

            mapboxMap.addMarker(
                MarkerOptions()
                    .title(strefa.name)
                    .snippet(requireContext().getString(R.string.strefaNav))
                    .position(
                        LatLng(
                            strefa.startLatitude!!,
                            strefa.startLongitude!!
                        )
                    )
                    .icon(
                        IconFactory.getInstance(requireContext())
                            .fromResource(R.drawable.map_marker)
                    )
            )

            // Routes from the stored current location to the tapped marker.
            mapboxMap.setOnMarkerClickListener { marker ->
                getRoute(Point.fromLngLat(currentLon, currentLat), Point.fromLngLat(marker.position.longitude, marker.position.latitude), mapboxMap)
                Toast.makeText(
                    Mapbox.getApplicationContext(),
                    getString(R.string.searchRoute),
                    Toast.LENGTH_LONG
                ).show()
                // Returning false lets the map's default marker handling run as well, such as
                // showing the info window.
                false
            }

            mapboxMap.setOnInfoWindowClickListener { marker ->
                Events.checkEvent("navigation", "${(marker.position.latitude)},${(marker.position.longitude)}", requireContext())
                return@setOnInfoWindowClickListener true
            }
        }

        initTopBar(view)

    }

    internal fun getRoute(origin: Point, destination: Point, mapboxMap: MapboxMap) {
        // A reply that comes after this view is destroyed is dropped, as its map is gone.
        val viewLifecycle = viewLifecycleOwner.lifecycle
        NavigationRoute.builder(requireContext())
            .accessToken("YOUR_MAPBOX_ACCESS_TOKEN")
            .origin(origin)
            .destination(destination)
            .build()
            .getRoute(object : Callback<DirectionsResponse> {
                override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                    if (viewLifecycle.currentState == Lifecycle.State.DESTROYED) return
                    val body = response.body()
                    if (body != null) {
                        if (response.body() == null) {
                            Log.e(TAG, "No routes found, make sure you set the right user and access token.")
                            return
                        } else if (body.routes().size < 1) {
                            Log.e(TAG, "No routes found")
                            return
                        }

                        currentRoute = body.routes()[0]
                        // The first reply creates the NavigationMapRoute on the current mapView;
                        // later replies reuse it and clear the old route first, so only one route
                        // is shown. onDestroyView nulls it so the next view builds a fresh one.
                        if(navigationMapRoute != null) { navigationMapRoute?.removeRoute() } else { navigationMapRoute = NavigationMapRoute(null, mapView, mapboxMap, R.style.NavigationMapRoute) }
                        navigationMapRoute?.addRoute(currentRoute)
                    }
                }
                // Failures are only logged; the user sees nothing beyond the toast shown on tap.
                override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
                    Log.e(TAG, "Error: " + throwable.message)
                }
            })
    }

    private fun initTopBar(view: View) {
        // Empty listeners consume clicks on these views
        background = view.findViewById(R.id.fragment_parking_strefa_background)
        background.setOnClickListener {  }

        topBar = view.findViewById(R.id.fragment_parking_strefa_top_bar)
        topBar.setOnClickListener {  }

        backButton = view.findViewById(R.id.fragment_parking_strefa_back)
        // Does the same as the system back press callback registered in onCreate.
        backButton.setOnClickListener { removeFragment(this) }
    }

}
