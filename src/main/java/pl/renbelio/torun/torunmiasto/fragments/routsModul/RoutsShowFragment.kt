/*
 * Shows a saved walking route on a Mapbox map. When the fragment is created, it looks up the
 * points stored under the chosen route id. When the map is ready, it sends one walking directions
 * request per leg, and the first leg starts at the user's current position. Each answered leg is
 * added to a shared list and the whole list is redrawn. A marker goes on every point, and tapping
 * a marker's info window opens a dialog that can lead to a linked object. The MapView gets the
 * fragment's lifecycle callbacks, and the top bar offers going back or listing the points.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.content.ContentValues.TAG
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout

import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.api.directions.v5.DirectionsCriteria
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Point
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
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute

import java.io.IOException

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentAddPoint
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.models.RoutePoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoutsShowFragment : BaseFragment() {


    override val layout: Int = R.layout.fragment_routs_show

    private lateinit var mapView: MapView


    //top bar
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var backButton: ImageButton
    private lateinit var listButton: ImageButton
    private lateinit var title: TextView


    /**
     * Stays -1 until onShown sets it. onCreate compares stored routes against it, so onShown has
     * to run first for any route to match.
     */
    private var routeID: Int = -1
    private var routeName: String = ""
    /**
     * Assigned only in onCreate when a stored route's id matches. The map setup, the list button
     * and the point dialog all read it.
     */
    private lateinit var routsArrayPoint: ArrayList<RoutePoint>
    /**
     * Grows by one route for each answered leg and is never cleared. Every response redraws the
     * whole list, so the map shows all legs received so far.
     */
    private var routsArray = ArrayList<DirectionsRoute>()

    /**
     * Created on the first successful response and reused afterwards, so later responses replace
     * the drawn routes instead of stacking new route layers.
     */
    private var navigationMapRoute: NavigationMapRoute? = null

    override fun onShown(position: Int) {
        routeID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If several stored routes share the id, the last one wins, because each match overwrites
        // the previous assignment.
        for (route in preferences.getRouteArray())
            if (route.id == routeID) {
                routsArrayPoint = route.pointArray
                routeName = route.name
            }

        // The callback is bound to this fragment's lifecycle, so it only handles back presses
        // while the fragment is active. It removes the fragment, just like the top bar's back
        // button.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@RoutsShowFragment)
                }
            }
        )

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)

        Mapbox.getInstance(
            requireContext(),
            "YOUR_MAPBOX_ACCESS_TOKEN"
        )

        mapView = view.findViewById(R.id.fragment_routs_show_map)
        // Starts the forwarding of the fragment's lifecycle to the MapView, which the overrides
        // below continue.
        mapView.onCreate(savedInstanceState)

        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {

                // Only the zoom is set, so the camera keeps its current target until location
                // tracking moves it.
                val position = CameraPosition.Builder()
                    .zoom(13.0)
                    .build()
                mapboxMap.cameraPosition = position

                // The location component needs a loaded style, so it is enabled inside the style
                // callback rather than right away.
                mapboxMap.setStyle(
                    "mapbox://styles/mapbox/light-v10"
                ) { style ->
                    enableLocationComponent(mapboxMap, style)
                }

                // Marker titles are point names, so the dialog can match the tapped marker back to
                // a route point. Returning true marks the click as handled.
                mapboxMap.setOnInfoWindowClickListener { marker ->
                    buildSelectPointDialog(marker.title).show()
                    true
                }

                // Returning false leaves map clicks unconsumed for any other listener.
                mapboxMap.addOnMapClickListener {
                    false
                }

                // Legs are chained point to point. With points A, B and C, the requests are
                // current position to A, A to B, and B to C, so three requests for three points.
                for (i in 0 until routsArrayPoint.size) {
                    if (i != 0) {
                        val lat0 = routsArrayPoint[i - 1].lat
                        val lng0 = routsArrayPoint[i - 1].lon
                        val lat = routsArrayPoint[i].lat
                        val lng = routsArrayPoint[i].lon
                        val origin: Point =
                            Point.fromLngLat(
                                lng0,
                                lat0
                            )
                        val destination: Point =
                            Point.fromLngLat(
                                lng,
                                lat
                            )

                        getRoute(origin, destination, mapboxMap)
                    } else {
                        // the first leg starts at the user's current position
                        val lat0 = currentLat
                        val lng0 = currentLon
                        val lat = routsArrayPoint[i].lat
                        val lng = routsArrayPoint[i].lon
                        val origin: Point =
                            Point.fromLngLat(
                                lng0,
                                lat0
                            )
                        val destination: Point =
                            Point.fromLngLat(
                                lng,
                                lat
                            )

                        getRoute(origin, destination, mapboxMap)
                    }

                    // Markers are placed right after the last request is sent, not after any
                    // response has arrived.
                    if (i == routsArrayPoint.size - 1) initMapIcon(mapboxMap)
                }

            }
        })


    }

    fun enableLocationComponent(mapboxMap: MapboxMap, style: Style) {

        // Without location permission, the method does nothing and does not ask for permission.
        if (PermissionsManager.areLocationPermissionsGranted(requireContext())) {
            val locationComponent = mapboxMap.locationComponent
            locationComponent.activateLocationComponent(
                LocationComponentActivationOptions.builder(
                    requireContext(),
                    style
                ).build()
            )


            locationComponent.isLocationComponentEnabled = true


            // Tracking mode makes the camera follow the user's location. Compass rendering also
            // shows the device bearing.
            locationComponent.cameraMode = CameraMode.TRACKING


            locationComponent.renderMode = RenderMode.COMPASS
        }
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.fragment_routs_show_background)
        topBar = view.findViewById(R.id.fragment_routs_show_top_bar)
        title = view.findViewById(R.id.fragment_routs_show_title)
        // routeName was filled in onCreate, so the title shows the matched route's name, or stays
        // empty if nothing matched.
        title.text = routeName
        backButton = view.findViewById(R.id.fragment_routs_show_back)
        backButton.setOnClickListener {
            removeFragment(this)
        }
        listButton = view.findViewById(R.id.fragment_routs_show_btn)
        listButton.setOnClickListener {
            // The points are handed over through a shared global instead of fragment arguments.
            currentAddPoint = routsArrayPoint
            addFragment(data = 0, fragment = RoutsListPointFragmant())
        }


    }

    fun getRoute(
        origin: Point,
        destination: Point,
        mapboxMap: MapboxMap
    ) {

        // Each call is independent and asynchronous, so routsArray fills in the order responses
        // arrive, which need not be the order of the legs.
        NavigationRoute.builder(requireContext())
            .accessToken("YOUR_MAPBOX_ACCESS_TOKEN")
            .origin(origin)
            .profile(DirectionsCriteria.PROFILE_WALKING)
            .destination(destination)
            .build()
            .getRoute(object : Callback<DirectionsResponse> {
                override fun onResponse(
                    call: Call<DirectionsResponse>,
                    response: Response<DirectionsResponse>
                ) {

                    // A screen already left, or a missing body, ends the callback silently, with no
                    // toast and no route added.
                    if (!isAdded) return
                    val body = response.body() ?: return
                    Toast.makeText(
                        Mapbox.getApplicationContext(), getString(R.string.searchRoute),
                        Toast.LENGTH_LONG
                    ).show()
                    if (response.body() == null) {
                        Log.e(TAG, "No routes found, make sure you set the right user and access token.")
                        return
                    } else if (body.routes().size < 1) {
                        Log.e(TAG, "No routes found")
                        return
                    }
                    // Only the first suggested route of each response is kept.
                    routsArray.add(body.routes()[0])
                    // Clearing the drawn routes before adding the full list keeps earlier legs
                    // from being drawn twice.
                    if (navigationMapRoute != null) {
                        navigationMapRoute?.removeRoute()
                    } else {
                        navigationMapRoute = NavigationMapRoute(
                            null, mapView, mapboxMap, R.style.NavigationMapRoute
                        )
                    }

                    navigationMapRoute!!.addRoutes(
                        routsArray
                    )
                }

                // A failed leg is only logged, so that segment is simply missing from the drawn
                // path.
                override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
                    Log.e(TAG, "Error: " + throwable.message)
                }
            })
    }


    fun initMapIcon(map: MapboxMap) {

        // Removes markers from any earlier call, so repeated calls do not add duplicate markers.
        map.clear()

        for (point in routsArrayPoint) {
            val lat = point.lat
            val lng = point.lon
            map.addMarker(
                MarkerOptions()
                    .title(point.name)
                    .snippet(routeName)
                    .position(LatLng(lat, lng))
                    .icon(
                        IconFactory.getInstance(requireContext())
                            .fromResource(R.drawable.map_marker)
                    )
            )
        }

    }

    /**
     * Reuses the add-point dialog layout, hides its editing controls and leaves only the name and,
     * for some points, an open button.
     */
    fun buildSelectPointDialog(name: String): Dialog {

        val dialog = Dialog(requireContext())

        dialog.setContentView(R.layout.dialog_add_point)
        dialog.setCancelable(true)

        try {

            val nameText: TextView = dialog.findViewById(R.id.dialog_add_point_name)
            nameText.text = name

            val buttonShow: Button = dialog.findViewById(R.id.dialog_add_point_name_show)
            buttonShow.text = requireContext().getString(R.string.open)
            buttonShow.setOnClickListener {
                // Every object whose title equals the point name opens its own detail screen, so
                // duplicate titles open several.
                getObject().forEach {
                    if (it.title == name) {
                        addFragment(data = it.id!!, fragment = ObjectDetailFragment())
                    }
                }
                hideKeyboard(this)
                dialog.dismiss()
            }
            // The button starts hidden and is shown below only when a matching point carries an
            // object id other than -1.
            buttonShow.visibility = View.GONE

            // the open button is only offered for points linked to an object
            for (point in routsArrayPoint) {
                // Several points can share a name. Any one of them that is linked to an object is
                // enough to show the button.
                if (point.name == name) {
                    Log.e("it.objectID", point.objectID.toString())
                    if (point.objectID != -1) {

                        buttonShow.visibility = View.VISIBLE
                    }
                }
            }

            val buttonWrite: Button = dialog.findViewById(R.id.dialog_add_point_name_save)
            buttonWrite.visibility = View.GONE
            val buttonDelete: Button = dialog.findViewById(R.id.dialog_add_point_name_delete)
            buttonDelete.visibility = View.GONE
            val textWrite: EditText = dialog.findViewById(R.id.dialog_add_point_name_write)
            textWrite.visibility = View.GONE

        } catch (error: IOException) {
            Log.e("buildDownloadDialog", error.message.toString())
        } catch (error: Error) {
            Log.e("buildDownloadDialog", error.message.toString())
        } catch (error: Exception) {
            Log.e("buildDownloadDialog", error.message.toString())
        }


        return dialog
    }


    /**
     * MapView needs its lifecycle methods called alongside the fragment's, or it stops rendering
     * and leaks resources. The status bar color is also set each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
        setStatusColor(resources.getColor(R.color.settings_top_bar_background))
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

    /**
     * The map is destroyed before super.onDestroyView, while the view hierarchy still exists.
     */
    override fun onDestroyView() {

        mapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * The map adds its own state to the same bundle, which onViewCreated later passes back to
     * mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }


}
