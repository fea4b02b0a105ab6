/*
 * Lets the user build a walking route on a Mapbox map and save it to the planner. Picking a
 * category in the slide-up list fills placesArray with that category's places and draws them as
 * markers. Each call to getRoute asks the directions service for a walking leg and appends one
 * route to routsArray and one RoutePoint to routsArrayPoint, so the two lists always grow
 * together. The map arrives asynchronously, so ViewCreatedMapCallback.onMapReady sets up the map
 * listeners and then builds the bars, the slide panel and the category list. initMapIcon redraws
 * every marker after each change, and saveRoute stores the route and empties both lists.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.api.directions.v5.DirectionsCriteria
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseMapFragment
import pl.renbelio.torun.torunmiasto.fragments.CategoryAdapter
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Route
import pl.renbelio.torun.torunmiasto.models.RoutePoint
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Route designer: places of a chosen category are shown as markers; each picked place or tapped
 * point adds a walking leg, and the route can be saved to the planner.
 */
class RoutsDesignFragment : BaseMapFragment() {

    /**
     * The layout that BaseMapFragment inflates; it must contain the map view and every id looked
     * up below.
     */
    override val layout: Int = R.layout.fragment_routs_design

    override val statusColor = R.color.settings_top_bar_background
    /**
     * Assigned in ViewCreatedMapCallback.onMapReady just before initAdapter uses it, so touching
     * it before the map is ready throws.
     */
    lateinit var recyclerView: RecyclerView

    /**
     * True while the slide panel is open, and always replaced by what ViewUtil.slideUpPanelHandler
     * returns. The back button reads it to close the panel before it closes the screen.
     */
    private var isSlideUpEnable = false
    private lateinit var slidePanelSettings: LinearLayout
    private lateinit var slideViewWrap: RelativeLayout
    private lateinit var slideViewWrapBackground: FrameLayout

    /**
     * One walking route per leg, kept in the same order as routsArrayPoint. The summed distance
     * and duration of these routes give the route's totals.
     */
    val routsArray = ArrayList<DirectionsRoute>()
    /**
     * The route's stops in the order they were added, with ids 1, 2, 3 and so on. The save button
     * does nothing while this list is empty.
     */
    val routsArrayPoint = ArrayList<RoutePoint>()
    /**
     * Created on the first successful leg and then reused; each new leg clears it and adds back
     * every route.
     */
    var navigationMapRoute: NavigationMapRoute? = null
    var currentLatRoute: Double? = null
    var currentLonRoute: Double? = null
    /**
     * Path of the map snapshot taken when save is tapped; null if the snapshot failed.
     */
    var savedImageURL: String? = null
    /**
     * The places of the category picked last, each with coordinates that parse as numbers.
     */
    private var placesArray = ArrayList<Object>()

    override fun onShown(position: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback goes away with the
        // fragment. It removes the screen directly, even while the panel is open.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@RoutsDesignFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Mapbox is initialised here, before the map view gets onCreate and before the map is
        // requested.
        Mapbox.getInstance(requireContext(), "YOUR_MAPBOX_ACCESS_TOKEN")
        mapView = view.findViewById(R.id.fragment_routs_design_map)
        mapView.onCreate(savedInstanceState)
        // The rest of the UI waits for ViewCreatedMapCallback, because it needs the ready
        // MapboxMap.
        mapView.getMapAsync(ViewCreatedMapCallback(this, view))
    }

    fun initTopBar(view: View) {
        view.findViewById<ConstraintLayout>(R.id.fragment_routs_design_background).setOnClickListener(TopBarFirstEmptyClickListener)
        view.findViewById<FrameLayout>(R.id.fragment_routs_design_top_bar).setOnClickListener(TopBarSecondEmptyClickListener)
        view.findViewById<ImageButton>(R.id.fragment_routs_design_back).setOnClickListener {
            // With the panel open, back closes the panel; only with the panel closed does it
            // remove the screen.
            if (isSlideUpEnable) slideUpPanel() else removeFragment(this)
        }
        view.findViewById<ImageButton>(R.id.fragment_routs_design_category).setOnClickListener { slideUpPanel() }
    }

    fun initBottomBar(view: View, mapboxMap: MapboxMap) {
        view.findViewById<ImageButton>(R.id.fragment_routs_design_save).setOnClickListener {
            // The snapshot is taken before the dialog opens, so savedImageURL is ready for the
            // save listener.
            if (routsArrayPoint.isNotEmpty()) {
                savedImageURL = saveImage()
                buildRoutDialog(true, mapboxMap).show()
            }
        }
        view.findViewById<ImageButton>(R.id.fragment_routs_design_clear).setOnClickListener {
            // Clearing always opens its dialog, even when no route has been built.
            buildRoutDialog(false, mapboxMap).show()
        }
    }

    fun initSlideUpView(view: View) {
        slidePanelSettings = view.findViewById(R.id.fragment_routs_design_slide_panel)
        slideViewWrap = view.findViewById(R.id.fragment_routs_design_slide_wrap)
        slideViewWrapBackground = view.findViewById(R.id.fragment_routs_design_slide_background)
        // Tapping the dimmed background toggles the panel, which closes it because the background
        // shows only while the panel is open.
        slideViewWrapBackground.setOnClickListener { slideUpPanel() }
        slidePanelSettings.setOnClickListener(SlideUpEmptyClickListener)
    }

    private fun slideUpPanel() {
        // The helper returns the new open or closed state, and that value replaces the field.
        isSlideUpEnable = ViewUtil.slideUpPanelHandler(isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground)
    }

    fun initAdapter(categories: List<Categories>, mapboxMap: MapboxMap) {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = CategoryAdapter(object : CategoryAdapter.Listener {
            override fun onSelected(position: Int) {
                // position is matched against Categories.id and is not used as a list index. An
                // unknown id returns without changing the map or the panel.
                val name = categories.firstOrNull { it.id == position }?.name ?: return
                placesArray = ArrayList(getObject().filter {
                    it.category.toString().split(";").any { c -> c.equals(name, true) } && it.geoLat?.toDoubleOrNull() != null && it.geoLon?.toDoubleOrNull() != null
                })
                initMapIcon(mapboxMap)
                slideUpPanel()
            }
        }, categories, requireContext())
    }

    // The places' subcategories, for a start before the guide has stored its list
    fun subcategories(): List<Categories> = getObject().joinToString("") { it.category.orEmpty() }.split(";").distinct()
        .filter { it.isNotBlank() }.mapIndexed { i, name -> Categories(i, name, false, "") }

    // lon comes before lat, as MapClickListener passes them
    fun buildSelectPointDialog(marker: Marker?, name: String, add: Boolean, mapboxMap: MapboxMap, lon: Double, lat: Double): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_add_point)
        dialog.setCancelable(true)
        // A marker tap shows the known name and hides the input. A tapped empty point has no
        // marker, so the input stays visible for typing a name.
        if (marker != null) {
            dialog.findViewById<TextView>(R.id.dialog_add_point_name).text = name
            dialog.findViewById<EditText>(R.id.dialog_add_point_name_write).visibility = View.GONE
        }
        val buttonShow: Button = dialog.findViewById(R.id.dialog_add_point_name_show)
        // The show button appears only for a marker whose name equals the title of a stored
        // object.
        buttonShow.visibility = if (marker != null && getObject().any { it.title == name }) View.VISIBLE else View.GONE
        buttonShow.setOnClickListener(SelectPointDialogObjectListener(dialog, this, name, lat, lon, mapboxMap, add))
        val buttonSave: Button = dialog.findViewById(R.id.dialog_add_point_name_save)
        buttonSave.visibility = if (add) View.VISIBLE else View.GONE
        buttonSave.setOnClickListener(SelectPointDialogConfirmListener(dialog, this, name, lat, lon, mapboxMap, add))
        // Adding a point never offers delete.
        dialog.findViewById<Button>(R.id.dialog_add_point_name_delete).visibility = View.GONE
        return dialog
    }

    private fun buildRoutDialog(save: Boolean, mapboxMap: MapboxMap): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_save_rout)
        dialog.setCancelable(true)
        // Total length in km, from the legs' metres; for example, legs of 1200 m and 800 m give
        // 2.0. Any leg with a null distance throws here.
        val distance = routsArray.sumOf { it.distance()!! } / 1000
        dialog.findViewById<EditText>(R.id.dialog_save_rout_name_write).visibility = if (save) View.VISIBLE else View.GONE
        val buttonYes: Button = dialog.findViewById(R.id.dialog_save_rout_yes)
        buttonYes.setText(if (save) R.string.save else R.string.delete)
        // The same dialog layout serves both save and clear; only the text of the yes button, the
        // name field and the listeners change.
        buttonYes.setOnClickListener(if (save) SaveDialogConfirmListener(dialog, this, distance, routsArrayPoint, mapboxMap) else ClearDialogConfirmListener(dialog, this, mapboxMap))
        dialog.findViewById<Button>(R.id.dialog_save_rout_no).setOnClickListener(
            if (save) SaveDialogCancelListener(dialog, this, distance, routsArrayPoint, mapboxMap) else ClearDialogCancelListener(dialog, this, mapboxMap))
        return dialog
    }

    fun getRoute(name: String, origin: Point, destination: Point, map: MapboxMap, objectId: Int) {
        Toast.makeText(Mapbox.getApplicationContext(), getString(R.string.searchRoute), Toast.LENGTH_LONG).show()
        NavigationRoute.builder(requireContext())
            .accessToken("YOUR_MAPBOX_ACCESS_TOKEN")
            .origin(origin)
            .profile(DirectionsCriteria.PROFILE_WALKING)
            .destination(destination)
            .build()
            .getRoute(object : Callback<DirectionsResponse> {
                override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                    // The reply can arrive after the screen is gone, when getString and
                    // requireContext would throw.
                    if (!isAdded) return
                    // A reply with no body is dropped without a log entry.
                    val body = response.body() ?: return
                    if (body.routes().size < 1) {
                        Log.e("RoutsDesignFragment", "No routes found")
                        return
                    }
                    // Only the first suggested route is used. The RoutePoint's id is the list size
                    // plus one, so ids run 1..n. Its distance is this leg's km, and its routID
                    // stays -1 until saveRoute sets it.
                    routsArray.add(body.routes()[0])
                    routsArrayPoint.add(RoutePoint(routsArrayPoint.size + 1, -1, name, destination.latitude(), destination.longitude(),
                        objectId, body.routes()[0].distance()!! / 1000))
                    // The redraw removes the place's own marker, because its id is now a route
                    // stop.
                    initMapIcon(map)
                    // The old line is removed and every leg is added back, so the map always shows
                    // the whole route.
                    if (navigationMapRoute != null) {
                        navigationMapRoute?.removeRoute()
                    } else {
                        navigationMapRoute = NavigationMapRoute(null, mapView, map, R.style.NavigationMapRoute)
                    }
                    navigationMapRoute!!.addRoutes(routsArray)
                }

                // A failed request is only logged; the lists stay as they were.
                override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
                    Log.e("RoutsDesignFragment", "Error: " + throwable.message)
                }
            })
    }

    private fun initMapIcon(map: MapboxMap) {
        // clear removes every marker, so each redraw rebuilds places and stops from scratch.
        map.clear()
        for (item in placesArray) {
            // A place that is already a route stop is skipped, so it is not drawn twice.
            if (routsArrayPoint.none { it.objectID == item.id })
                map.addMarker(MarkerOptions()
                    .title(item.title)
                    .snippet(StringUtil.removeLastChar("#" + item.category.toString().replace(";", " #")))
                    .position(LatLng(item.geoLat!!.toDouble(), item.geoLon!!.toDouble()))
                    .icon(IconFactory.getInstance(requireContext()).fromResource(R.drawable.map_marker)))
        }
        // Stop snippets read like "2. <distance label> 1.23 km", using the leg distance rounded to
        // two decimals.
        for (point in routsArrayPoint) {
            map.addMarker(MarkerOptions()
                .title(point.name)
                .snippet("${point.id}. ${getString(R.string.audio_guide_distance)} ${"%.2f".format(point.distance)} km")
                .position(LatLng(point.lat, point.lon))
                .icon(IconFactory.getInstance(requireContext()).fromResource(R.drawable.map_marker)))
        }
    }

    /**
     * Draws the map view into a bitmap and writes it as a timestamped PNG in the app's files dir.
     * Any exception, such as createBitmap failing on a view of width 0, gives null.
     */
    private fun saveImage(): String? = try {
        val bitmap = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
        mapView.draw(Canvas(bitmap))
        val file = File(requireContext().filesDir, "rout${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.absolutePath
    } catch (e: Exception) {
        null
    }

    fun saveRoute(name: String, distance: String, imageUrl: String, mapboxMap: MapboxMap) {
        val array = preferences.getRouteArray()
        // The new id is one above the largest stored id, or 1 when none is stored; for example,
        // ids 1 and 4 give 5.
        val id = (array.maxOfOrNull { it.id } ?: 0) + 1
        routsArrayPoint.forEach { it.routID = id }
        // The first stop's position is the route's start, so this needs at least one stop.
        // Duration sums the legs' seconds into minutes, rounded; for example, 1500 s plus 330 s
        // gives 30.5, which rounds to 31 min. The stops are copied into a new list because
        // routsArrayPoint is cleared below.
        array.add(Route(id, imageUrl, name, routsArrayPoint[0].lat, routsArrayPoint[0].lon,
            "${(routsArray.sumOf { it.duration()!! } / 60).roundToInt()} min", ArrayList(routsArrayPoint), distance, 0.0))
        preferences.putRouteArray(array)
        // The route is reset so the next route starts with stop id 1 and with only place markers
        // showing.
        routsArray.clear()
        routsArrayPoint.clear()
        navigationMapRoute?.removeRoute()
        initMapIcon(mapboxMap)
    }


    /**
     * Map-ready callback for RoutsDesignFragment. It sets the camera, style and listeners, then builds
     * the fragment's UI. The UI is built here because initBottomBar and initAdapter need the ready
     * MapboxMap.
     */
    internal class ViewCreatedMapCallback : OnMapReadyCallback {
        /**
         * The fragment whose UI is built once the map is ready.
         */
        internal val fragment: RoutsDesignFragment
        /**
         * The fragment's root view, where the bars, panel and list are looked up.
         */
        internal val view: View

        constructor(fragment: RoutsDesignFragment, view: View) {
            this.fragment = fragment
            this.view = view
        }

        override fun onMapReady(mapboxMap: MapboxMap) {
            // The camera is set before the style loads, so the first render is already centred on
            // MAPBOX_CENTER_MAP at zoom 13.
            mapboxMap.cameraPosition = CameraPosition.Builder()
                .target(MAPBOX_CENTER_MAP)
                .zoom(13.0)
                .build()
            // StyleLoadedListener receives this callback and the map once the style has loaded.
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10", StyleLoadedListener(this, mapboxMap))

            mapboxMap.setOnMarkerClickListener (MarkerClickListener)

            mapboxMap.setOnInfoWindowClickListener(
                InfoWindowClickListener(
                    this,
                    mapboxMap
                )
            )
            // Taps on the map go to MapClickListener, which passes lon before lat to
            // buildSelectPointDialog.
            mapboxMap.addOnMapClickListener(MapClickListener(this, mapboxMap))

            // Initialize ui elements
            fragment.initBottomBar(view, mapboxMap)
            fragment.initTopBar(view)
            fragment.initSlideUpView(view)
            // recyclerView must be assigned before initAdapter, which sets its layout manager and
            // adapter.
            fragment.recyclerView = view.findViewById(R.id.verticalRoutsDesignRV)
            // The stored category list is used when it is not empty; otherwise the names are built
            // from the places themselves.
            fragment.initAdapter(fragment.getCategory("eoVxH4fdVqnp369ONDQnZdpur").ifEmpty { fragment.subcategories() }, mapboxMap)
        }
    }
}
