/*
 * Tests the route designer, a saved route's map and point list, the data stored for a designed
 * route, and the fate of route legs that arrive after their screen has closed. Map taps are
 * simulated in two ways: on markers, through tap and their info windows, or at screen points,
 * through raw touch events. Either way each tap is expected to open a dialog that adds the point.
 * Saved routes are written and read through Preferences, and the planner tab lists them by name.
 * The position is cleared before each test and set with fix once a screen is open, so legs are
 * measured from that position.
 */
package pl.renbelio.torun.torunmiasto.routsModul

import android.app.Dialog
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.clearFix
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.fix
import pl.renbelio.torun.torunmiasto.holder
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.mapboxMap
import pl.renbelio.torun.torunmiasto.rowTexts
import pl.renbelio.torun.torunmiasto.tap
import pl.renbelio.torun.torunmiasto.tapRow
import pl.renbelio.torun.torunmiasto.text
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.planerModul.PlanerFragment
import pl.renbelio.torun.torunmiasto.fragments.routsModul.RoutsDesignFragment
import pl.renbelio.torun.torunmiasto.fragments.routsModul.RoutsListPointFragmant
import pl.renbelio.torun.torunmiasto.fragments.routsModul.RoutsShowFragment
import pl.renbelio.torun.torunmiasto.models.Route
import pl.renbelio.torun.torunmiasto.models.RoutePoint
import pl.renbelio.torun.torunmiasto.utils.Location
import pl.renbelio.torun.torunmiasto.utils.Preferences

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoutesTest {

    /**
     * A fresh stub server per test instance, closed after each test.
     */
    private val server = Start.Server()

    @Before
    fun noFix() = clearFix()

    @After
    fun stop() = server.close()

    // --- the jobs ---

    @Test
    fun designerAddsPlacesAndFreePointsAsLegsClearsAndSavesTheRouteToThePlanner() {
        val main = Start.launch()
        val (view, mapView, map) = openDesigner(main)
        view.findViewById<View>(R.id.fragment_routs_design_category).performClick()
        val categories = view.findViewById<RecyclerView>(R.id.verticalRoutsDesignRV)
        // The designer's categories, in this order.
        assertEquals(listOf("Zabytki", "Muzea", "Pierniki", "Pierogarnie", "Restauracje", "Hotele"), rowTexts(categories, R.id.title))
        // Category 0 shows its four places as markers.
        tapRow(categories, 0)
        assertEquals(setOf("Ratusz Staromiejski", "Dom Mikołaja Kopernika", "Krzywa Wieża", "Ruiny Zamku Krzyżackiego"),
            map.markers.map { it.title }.toSet())

        // a place's info view opens the place
        markerDialog(mapView, map, "Krzywa Wieża").findViewById<View>(R.id.dialog_add_point_name_show).performClick()
        // The info window's show action opens the place detail. Back returns to the designer, and
        // top confirms it is on top again.
        assertEquals("Krzywa Wieża", top<ObjectDetailFragment>(main).requireView().text(R.id.object_detail_title))
        main.onBackPressedDispatcher.onBackPressed()
        top<RoutsDesignFragment>(main)

        // a place's info view adds it: a leg from the fix, drawn, its marker numbered with its distance
        markerDialog(mapView, map, "Ratusz Staromiejski").findViewById<View>(R.id.dialog_add_point_name_save).performClick()
        assertTrue(Start.idleUntil { map.routes.size == 1 })
        // The snippet numbers the point 1 and gives its distance from the position in km with two
        // decimals.
        assertEquals("1. Odległość: 0.01 km", map.markers.single { it.title == "Ratusz Staromiejski" }.snippet)

        // clear asks first
        view.findViewById<View>(R.id.fragment_routs_design_clear).performClick()
        // No keeps the route; the yes below removes every route and marker.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_save_rout_no).performClick()
        assertEquals(1, map.routes.size)
        view.findViewById<View>(R.id.fragment_routs_design_clear).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_save_rout_yes).performClick()
        assertEquals(0 to 0, map.routes.size to map.markers.size)

        // a free point needs a name
        val free = mapTap(mapView, map, PointF(60f, 60f))
        // A tap on an empty spot opens the add dialog with a name field, which the place dialogs
        // above did not need filled in.
        assertEquals(View.VISIBLE, free.findViewById<View>(R.id.dialog_add_point_name_write).visibility)
        free.findViewById<View>(R.id.dialog_add_point_name_save).performClick()
        // Saving without a name keeps the dialog open and turns its label red.
        assertTrue(free.isShowing)
        assertEquals(ContextCompat.getColor(main, R.color.colorRed), free.findViewById<TextView>(R.id.dialog_add_point_name).currentTextColor)
        free.findViewById<EditText>(R.id.dialog_add_point_name_write).setText("Punkt widokowy")
        free.findViewById<View>(R.id.dialog_add_point_name_save).performClick()
        // Once named, the dialog closes and one leg is drawn, the only route after the clear.
        assertTrue(Start.idleUntil { map.routes.size == 1 && !free.isShowing })

        // save asks for a name
        view.findViewById<View>(R.id.fragment_routs_design_save).performClick()
        val save = ShadowDialog.getLatestDialog()
        // An empty route name shows a toast and keeps the dialog open.
        save.findViewById<View>(R.id.dialog_save_rout_yes).performClick()
        assertEquals(main.getString(R.string.routs_desigh_save_screen_write_name), ShadowToast.getTextOfLatestToast())
        assertTrue(save.isShowing)
        save.findViewById<EditText>(R.id.dialog_save_rout_name_write).setText("Widok")
        save.findViewById<View>(R.id.dialog_save_rout_yes).performClick()
        // A named save closes the dialog and clears the map's routes.
        assertTrue(!save.isShowing && map.routes.isEmpty())

        main.findViewById<View>(R.id.navigation_planer).performClick()
        val planer = top<PlanerFragment>(main).requireView()
        // The planner lists the saved route by its name.
        assertEquals(listOf("Widok"), rowTexts(planer.findViewById(R.id.planer_vertical_RV), R.id.planer_adapter_text_2))
    }

    @Test
    fun savedRouteShowsItsWalkingLegsFromTheFixAndListsItsPointsThatOpenTheirPlaces() {
        val main = Start.launch()
        // One saved route with three points. Their stored distances of 0.29, 0.06 and 0.14 km
        // drive the distance sort below.
        Preferences(main).putRouteArray(arrayListOf(Route(1, "-", "Mury", 53.0079, 18.6063, "9 min", arrayListOf(
            RoutePoint(1, 1, "Krzywa Wieża", 53.0079, 18.6063, 3, 0.29),
            RoutePoint(2, 1, "Brama Mostowa", 53.0075, 18.6070, -1, 0.06),
            RoutePoint(3, 1, "Ruiny Zamku Krzyżackiego", 53.0082, 18.6088, 7, 0.14)), "0.49 km", 0.0)))
        main.findViewById<View>(R.id.navigation_planer).performClick()
        // The position is set before the route opens, so the first leg starts there.
        fix(53.0103, 18.6048)
        tapRow(top<PlanerFragment>(main).requireView().findViewById(R.id.planer_vertical_RV), 0)

        val show = top<RoutsShowFragment>(main).requireView()
        assertEquals("Mury", show.text(R.id.fragment_routs_show_title))
        val map = mapboxMap(show.findViewById(R.id.fragment_routs_show_map))
        // Three legs: from the position to the first point, then between each pair of consecutive
        // points.
        assertTrue(Start.idleUntil { map.routes.size == 3 })
        val legs = listOf(listOf(53.0103, 18.6048, 53.0079, 18.6063), listOf(53.0079, 18.6063, 53.0075, 18.6070),
            listOf(53.0075, 18.6070, 53.0082, 18.6088))
        // Each route is decoded at precision 6 and flattened to latitude, longitude values. These
        // are compared one by one, within 1e-6, against the expected leg.
        map.routes.map { route -> PolylineUtils.decode(route.geometry()!!, 6).flatMap { listOf(it.latitude(), it.longitude()) } }
            .zip(legs).forEach { (drawn, leg) -> drawn.zip(leg).forEach { (a, b) -> assertEquals(b, a, 1e-6) } }
        // One marker per point, in route order.
        assertEquals(listOf("Krzywa Wieża", "Brama Mostowa", "Ruiny Zamku Krzyżackiego"), map.markers.map { it.title })

        show.findViewById<View>(R.id.fragment_routs_show_btn).performClick()
        val list = top<RoutsListPointFragmant>(main).requireView()
        val points = list.findViewById<RecyclerView>(R.id.fragmant_route_list_point_rv)
        assertEquals(listOf("1. Krzywa Wieża", "2. Brama Mostowa", "3. Ruiny Zamku Krzyżackiego"), rowTexts(points, R.id.item_view_routs_point_name))
        list.findViewById<View>(R.id.fragmant_route_list_point_sort_distance).performClick()
        // Sorting by distance orders by the stored values (0.06, 0.14, then 0.29 km), while each
        // name keeps its route number.
        assertEquals(listOf("2. Brama Mostowa", "3. Ruiny Zamku Krzyżackiego", "1. Krzywa Wieża"), rowTexts(points, R.id.item_view_routs_point_name))
        assertEquals("Odległość: 0.06 km", holder(points, 0).itemView.text(R.id.item_view_routs_point_distance))
        // Sorting by number restores route order.
        list.findViewById<View>(R.id.ffragmant_route_list_point_sort_number).performClick()
        assertEquals(listOf("1. Krzywa Wieża", "2. Brama Mostowa", "3. Ruiny Zamku Krzyżackiego"), rowTexts(points, R.id.item_view_routs_point_name))
        // Row 2 opens the place of the third point.
        tapRow(points, 2)
        assertEquals("Ruiny Zamku Krzyżackiego", top<ObjectDetailFragment>(main).requireView().text(R.id.object_detail_text_2))
    }

    // --- the rule ---

    @Test
    fun savedRouteHoldsItsPointsInOrderWithTheirLegsAndTheirTotalDistance() {
        val main = Start.launch()
        val (view, mapView, map) = openDesigner(main)
        val taps = listOf(PointF(60f, 60f), PointF(600f, 120f), PointF(300f, 500f))
        val at = taps.mapIndexed { i, p ->
            val dialog = mapTap(mapView, map, p)
            // The map coordinate of each tap is taken once its dialog is open, and the saved point
            // must equal it exactly.
            val point = map.projection.fromScreenLocation(p)
            dialog.findViewById<EditText>(R.id.dialog_add_point_name_write).setText("P$i")
            dialog.findViewById<View>(R.id.dialog_add_point_name_save).performClick()
            // Each save adds one leg, so the count grows 1, 2, 3.
            assertTrue(Start.idleUntil { map.routes.size == i + 1 })
            point
        }
        view.findViewById<View>(R.id.fragment_routs_design_save).performClick()
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.dialog_save_rout_name_write).setText("Trzy punkty")
            findViewById<View>(R.id.dialog_save_rout_yes).performClick()
        }

        // Read back from Preferences; exactly one route was saved.
        val route = Preferences(main).getRouteArray().single()
        assertEquals(listOf(1, 2, 3), route.pointArray.map { it.id })
        assertEquals(listOf("P0", "P1", "P2"), route.pointArray.map { it.name })
        // Every point carries the route's id, and objectID -1 for a free point.
        assertTrue(route.pointArray.all { it.routID == route.id && it.objectID == -1 })
        assertEquals(at.map { it.latitude to it.longitude }, route.pointArray.map { it.lat to it.lon })
        // The route start is its first point, not the position.
        assertEquals(at[0].latitude to at[0].longitude, route.startLat to route.startLon)
        // The position is placed before the points, so from[i] is where the i-th leg starts.
        val from = listOf(LatLng(currentLat, currentLon)) + at
        route.pointArray.forEachIndexed { i, point ->
            assertEquals(Location.measureDistance(from[i].latitude, from[i].longitude, point.lat, point.lon) / 1000, point.distance, point.distance * 0.002)
        }
        // The total is the sum of the leg distances, formatted with two decimals.
        assertEquals("%.2f km".format(route.pointArray.sumOf { it.distance }), route.distance)
    }

    @Test
    fun leavingARouteScreenBeforeItsWalkingLegsArriveDropsThem() {
        val main = Start.launch()
        val (designer, mapView, designMap) = openDesigner(main)
        designer.findViewById<View>(R.id.fragment_routs_design_category).performClick()
        tapRow(designer.findViewById(R.id.verticalRoutsDesignRV), 0)
        // Adding the place requests its leg, and the screen is left before the looper delivers it.
        markerDialog(mapView, designMap, "Ratusz Staromiejski").findViewById<View>(R.id.dialog_add_point_name_save).performClick()
        leave(main, last(main) as RoutsDesignFragment)
        // The late leg must not be drawn on the closed designer's map.
        assertTrue(designMap.routes.isEmpty())

        Preferences(main).putRouteArray(arrayListOf(Route(1, "-", "Mury", 53.0079, 18.6063, "9 min", arrayListOf(
            RoutePoint(1, 1, "Krzywa Wieża", 53.0079, 18.6063, 3, 0.29)), "0.29 km", 0.0)))
        main.findViewById<View>(R.id.navigation_planer).performClick()
        tapRow(top<PlanerFragment>(main).requireView().findViewById(R.id.planer_vertical_RV), 0)
        main.supportFragmentManager.executePendingTransactions()
        val show = last(main) as RoutsShowFragment
        var map: MapboxMap? = null
        // The map is taken directly, and the looper runs one task at a time until the style is
        // loaded. The leg is then requested but its answer is still queued.
        show.requireView().findViewById<MapView>(R.id.fragment_routs_show_map).getMapAsync { map = it }
        while (map?.style == null) shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(listOf("Krzywa Wieża"), map!!.markers.map { it.title }) // the map is up, its leg asked for, not yet here
        leave(main, show)
        // The queued leg, delivered after leaving, adds no route.
        assertTrue(map!!.routes.isEmpty())
    }

    // --- helpers ---

    // Back, done at once; then the answers still queued arrive at the screen that is gone.
    private fun leave(main: MainActivity, screen: BaseFragment) {
        main.onBackPressedDispatcher.onBackPressed()
        // Runs the back navigation now, so the fragment is already removed when idle() delivers
        // the queued answers.
        main.supportFragmentManager.executePendingTransactions()
        assertFalse(screen.isAdded)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openDesigner(main: MainActivity): Triple<View, MapView, MapboxMap> {
        val grid = main.findViewById<RecyclerView>(R.id.main_web_view_recycler_view)
        // The grid row is found by its title, not by a fixed index.
        val row = (0 until grid.adapter!!.itemCount).first { holder(grid, it).itemView.text(R.id.view_item_navigation_title) == "Trasy" }
        tapRow(grid, row)
        // The position is set only once the designer is open.
        fix(53.0103, 18.6048)
        val view = top<RoutsDesignFragment>(main).requireView()
        val mapView = view.findViewById<MapView>(R.id.fragment_routs_design_map)
        return Triple(view, mapView, mapboxMap(mapView))
    }

    private fun markerDialog(mapView: MapView, map: MapboxMap, title: String): Dialog {
        // Taps the marker, opens its info window and checks that the dialog is for that place.
        tap(mapView, map, title)
        mapView.infoWindow!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(title, dialog.findViewById<TextView>(R.id.dialog_add_point_name).text.toString())
        return dialog
    }

    private fun mapTap(mapView: MapView, map: MapboxMap, p: PointF): Dialog {
        // The previous dialog is kept so a new one can be told apart by identity.
        val before = ShadowDialog.getLatestDialog()
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, form a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        // Waits for a different dialog that is showing, not the one kept before the tap.
        assertTrue(Start.idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } })
        return ShadowDialog.getLatestDialog()
    }
}
