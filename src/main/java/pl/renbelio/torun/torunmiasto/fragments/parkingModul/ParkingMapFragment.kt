/*
 * Shows parking spots as markers on a Mapbox map, lets the user filter them by straight-line
 * distance from the current position through a slide-up panel, and draws a route to a marker when
 * it is tapped. Setup happens in onViewCreated. The map loads asynchronously, and only its ready
 * callback sets the style, the location puck, the marker listeners and the panel. Every marker
 * redraw goes through initMapIcon, which clears the map and any drawn route first, so filtering or
 * clearing also erases a shown route. isSlideUpEnable is the shared panel flag: each toggle passes
 * it to ViewUtil.slideUpPanelHandler and stores the result.
 */
package pl.renbelio.torun.torunmiasto.fragments.parkingModul

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle

import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute

import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.utils.Location
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParkingMapFragment : BaseFragment(){

    override val layout: Int = R.layout.fragment_parking_map
    /**
     * True while the slide-up panel is open. The top-bar back button reads it to decide between
     * closing the panel and leaving the fragment.
     */
    private var isSlideUpEnable = false

    /* MAPS */
    private lateinit var mapView: MapView
    /**
     * Created on the first route reply and reused after that. Both initMapIcon and each new reply
     * remove its current line before anything is redrawn.
     */
    private var navigationMapRoute: NavigationMapRoute? = null

    /* Slide up panel */
    private lateinit var slidePanelSettings: LinearLayout
    private lateinit var slideViewWrap: RelativeLayout
    private lateinit var slideViewWrapBackground: FrameLayout
    private lateinit var slidePanelSaveButton: Button
    private lateinit var slidePanelClearButton: Button
    private lateinit var sortSeekBar: SeekBar
    private lateinit var sortDistance: TextView
    /**
     * Distance limit in metres used by the save button, where 0 means no limit. It is set to the
     * seek bar progress times 100.
     */
    private var sortDistanceInt: Int = 0

    private lateinit var backButton : ImageButton
    private lateinit var filterButton : ImageButton

    /**
     * Holds the last route received; only getRoute's response writes it.
     */
    private var currentRoute: DirectionsRoute? = null



    override fun onShown(position: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so it only takes system back presses
        // while the fragment is started. It always removes the fragment, even with the panel open,
        // unlike the top-bar back button.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@ParkingMapFragment)
            }
        }
        activity?.onBackPressedDispatcher?.addCallback(this, callback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")
        mapView = view.findViewById(R.id.parking_map)
        // The MapView's lifecycle is forwarded by hand. onCreate comes here, and the other calls
        // follow in onStart through onDestroyView.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.setCameraPosition(CameraPosition.Builder()
                        .target(MAPBOX_CENTER_MAP)
                        .zoom(13.0)
                        .build())
                // Enabling the location component needs a loaded style, so it is done only in the
                // style callback.
                mapboxMap.setStyle("mapbox://styles/mapbox/light-v10",
                        object : Style.OnStyleLoaded {
                            override fun onStyleLoaded(style: Style) {
                                enableLocationComponent(mapboxMap, style)
                            }
                        })
                mapboxMap.setOnMarkerClickListener(object: MapboxMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker): Boolean {
                        // The route starts from the stored currentLat and currentLon values, not
                        // from the location component's fix. Returning false leaves the map's
                        // default marker handling in place.
                        var startPoint: Point = Point.fromLngLat(currentLon, currentLat);
                        var endPoint: Point = Point.fromLngLat(marker.getPosition().longitude, marker.getPosition().latitude);
                        getRoute(startPoint, endPoint, mapboxMap)

                        Toast.makeText(Mapbox.getApplicationContext(), getString(R.string.searchRoute), Toast.LENGTH_LONG).show()
                        return false
                    }
                })

                mapboxMap.setOnInfoWindowClickListener(object: MapboxMap.OnInfoWindowClickListener {
                    override fun onInfoWindowClick(marker: Marker): Boolean {
                        // Markers are matched back to parking items by title. Every item with that
                        // title opens a detail fragment, and none opens if no title matches.
                        // Returning true marks the click as handled.
                        var mainTitle = marker.title
                        for (item in getParking()) {
                            if(item.title == mainTitle){
                                addFragment(item.id!!, ParkingDetailFragment());
                            }
                        }
                        return true;
                    }
                })
                // The panel fields are assigned only once the map is ready. The filter button does
                // nothing until then.
                initSlideUpView(view, mapboxMap)
            }
        })

        initTopBar(view)
    }

    /**
     * The back button closes an open panel first, and only leaves the fragment when the panel is
     * already closed.
     */
    private fun initTopBar(vw: View){

        backButton = vw.findViewById(R.id.parking_map_back)
        backButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if (isSlideUpEnable){
                    isSlideUpEnable = ViewUtil.slideUpPanelHandler(isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground)
                } else {
                    removeFragment(this@ParkingMapFragment)
                }
            }
        })
        filterButton = vw.findViewById(R.id.parking_map_filter)
        filterButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if (!::slidePanelSettings.isInitialized) return
                isSlideUpEnable = ViewUtil.slideUpPanelHandler(isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground)
            }
        })
    }


    /**
     * Called once from the map-ready callback. It binds the panel views, draws every parking
     * marker, and wires the panel controls to this map instance.
     */
    fun initSlideUpView(vw: View, map: MapboxMap) {
        sortSeekBar = vw.findViewById(R.id.parkingSortSeec)
        sortDistance = vw.findViewById(R.id.parking_sort_distance)
        slidePanelSettings = vw.findViewById(R.id.slideUpParking_setting_panel)
        slideViewWrap = vw.findViewById(R.id.slideUpParking_view_wrap)
        slideViewWrapBackground = vw.findViewById(R.id.slideUpParking_view_background)
        slidePanelClearButton = vw.findViewById(R.id.slideUpParking_clear_button)
        slidePanelSaveButton = vw.findViewById(R.id.slideUpParking_sort_btn)

        initMapIcon(map, getParking())

        slidePanelSaveButton.setOnClickListener {
            // Recomputes each item's distance from the current position, truncated to whole
            // metres, and keeps those under the limit. For example, with the seek bar at 5 the
            // limit is 500, so an item at 499 m is kept and one at exactly 500 m is dropped.
            var tempSortList: ArrayList<Parking> =  ArrayList<Parking>()
            for (item in getParking()) {
                // A null coordinate throws here through the !! operator.
                item.distance = Location.measureDistance(currentLat, currentLon, item.geoLat!!.toDouble(), item.geoLon!!.toDouble()).toInt()
                Log.e(sortDistanceInt.toString(), item.distance.toString())
                if (sortDistanceInt == 0) {
                    tempSortList.add(item)
                } else if (item.distance!! < sortDistanceInt) {
                    tempSortList.add(item)
                }
            }
            // Redraws only the kept markers. The panel is then toggled, which closes it because it
            // was open when the button was pressed.
            initMapIcon(map, tempSortList)
            isSlideUpEnable = ViewUtil.slideUpPanelHandler(isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground)
        }

        slidePanelClearButton.setOnClickListener {
            // Redraws all markers and resets the label and seek bar, then toggles the open panel
            // shut.
            initMapIcon(map, getParking())
            sortDistance.setText(getString(R.string.all_sort))
            sortSeekBar.progress = 0
            isSlideUpEnable = ViewUtil.slideUpPanelHandler(isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground)
        }

        sortSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // The label and the limit change only when the drag ends, not while it moves. Progress
            // 7 shows "700  m" and sets 700. Progress 0 shows the "all" text and sets 0, which
            // turns the filter off.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                sortDistance.setText(if (seekBar.progress == 0) getString(R.string.all_sort) else seekBar.progress.toString()+"00  m")
                sortDistanceInt = seekBar.progress * 100
            }
        })

        // Tapping the dimmed background behind the panel closes it.
        slideViewWrapBackground.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                isSlideUpEnable = ViewUtil.slideUpPanelHandler(isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground)
            }
        })

        /* Do nothing */
        slidePanelSettings.setOnClickListener {
        }
    }

    /**
     * Removes the drawn route and all markers, then adds one marker per item. The snippet turns
     * the semicolon-separated categories into hashtags; for example, "a;b" becomes "#a #b" before
     * StringUtil.removeLastChar trims its end.
     */
    private fun initMapIcon(map: MapboxMap, array: ArrayList<Parking>) {
        if(navigationMapRoute != null){
            navigationMapRoute?.removeRoute()
        }
        map.clear()
        for (item in array) {
            var tempString = "#"+item.category!!.replace(";", " #")
            var tempSnip = StringUtil.removeLastChar(tempString);
            map.addMarker(MarkerOptions()
                    .title(item.title)
                    .snippet(tempSnip)
                    .position(LatLng(item.geoLat!!.toDouble(), item.geoLon!!.toDouble()))
                    .icon(IconFactory.getInstance(requireContext()).fromResource(R.drawable.map_marker)))
        }
    }

    /**
     * Turns on the location puck, with camera tracking and compass rendering, only when permission
     * was already granted. Nothing here asks for permission, so without it the map shows no puck.
     */
    fun enableLocationComponent(mapboxMap: MapboxMap, style: Style) {
        if (PermissionsManager.areLocationPermissionsGranted(requireContext())) {
            val locationComponent = mapboxMap.locationComponent
            locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(
                    requireContext(), style).build())
            locationComponent.isLocationComponentEnabled = true
            locationComponent.cameraMode = CameraMode.TRACKING
            locationComponent.renderMode = RenderMode.COMPASS
        }
    }

    /**
     * Sends an asynchronous directions request. On a reply with at least one route, the first
     * route replaces whatever route is drawn.
     */
    fun getRoute(origin: Point, destination: Point, mapboxMap: MapboxMap) {
        // A reply that comes after this view is destroyed is dropped, as its map is gone.
        val viewLifecycle = viewLifecycleOwner.lifecycle
        NavigationRoute.builder(requireContext())
                .accessToken("YOUR_MAPBOX_ACCESS_TOKEN")
                .origin(origin)
                .destination(destination)
                .build()
                .getRoute(object : Callback<DirectionsResponse?> {
                    override fun onResponse(call: Call<DirectionsResponse?>, response: Response<DirectionsResponse?>) {
                        if (viewLifecycle.currentState == Lifecycle.State.DESTROYED) return
                        // A missing body or an empty route list returns early and leaves the map
                        // as it was.
                        val body = response.body() ?: return
                        if (response.body() == null) {
                            Log.e("ContentValues", "No routes found, make sure you set the right user and access token.")
                            return
                        } else if (body.routes().size < 1) {
                            Log.e("ContentValues", "No routes found")
                            return
                        }
                        currentRoute = body.routes()[0]

                        // Draw the route on the map
                        if (navigationMapRoute != null) {
                            navigationMapRoute?.removeRoute()
                        } else {
                            // Built against this view's mapView and map. onDestroyView drops it so
                            // that a new view does not reuse it.
                            navigationMapRoute = NavigationMapRoute(null, mapView, mapboxMap, R.style.NavigationMapRoute)
                        }
                        navigationMapRoute?.addRoute(currentRoute)
                    }

                    // A failure is only logged. The user sees nothing beyond the toast shown when
                    // the marker was tapped.
                    override fun onFailure(call: Call<DirectionsResponse?>, throwable: Throwable) {
                        Log.e("ContentValues", "Error: " + throwable.message)
                    }
                })
    }

    override fun onStart() {
        super.onStart()
        mapView!!.onStart()
        // Sets the status bar to the parking top-bar colour each time the fragment starts.
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onResume() {
        super.onResume()
        mapView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView!!.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView!!.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView!!.onLowMemory()
    }

    /**
     * The MapView belongs to the view, so it is destroyed with the view and not in onDestroy. The
     * route drawn on it goes with it; a new view builds its own.
     */
    override fun onDestroyView() {
        if (mapView != null) {
            mapView!!.onDestroy()
        }
        navigationMapRoute = null
        super.onDestroyView()
    }

    /**
     * Saves the map's state into the bundle that onViewCreated hands back to mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView!!.onSaveInstanceState(outState)
    }

}
