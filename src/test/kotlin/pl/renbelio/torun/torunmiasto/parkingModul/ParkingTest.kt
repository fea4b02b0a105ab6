package pl.renbelio.torun.torunmiasto.parkingModul

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingListFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingMapFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingStrefaListFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingStrefaMapFragment
import pl.renbelio.torun.torunmiasto.fragments.torunModul.TorunListFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ParkingTest {

    private val server = Start.Server()

    @After
    fun stop() = server.close()

    private fun MainActivity.tapGrid(title: String) {
        val grid = findViewById<RecyclerView>(R.id.main_web_view_recycler_view)
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.view_item_navigation_title).text == title }.performClick()
    }

    // The top screen (Glide adds its own fragments after them), once the pending commits have run.
    private inline fun <reified T : BaseFragment> MainActivity.shown(): View {
        shadowOf(Looper.getMainLooper()).idle()
        check(Start.idleUntil { top().let { it is T && it.view != null } }) { "no ${T::class.simpleName}" }
        return top()!!.requireView()
    }

    private fun MainActivity.top() = supportFragmentManager.fragments.filterIsInstance<BaseFragment>().lastOrNull()

    private fun RecyclerView.row(i: Int): View {
        check(Start.idleUntil { findViewHolderForAdapterPosition(i) != null }) { "no row $i" }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun RecyclerView.rows(id: Int): List<String> {
        Start.idleUntil { childCount == adapter?.itemCount }
        return (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }
    }

    private fun mapIn(mapView: MapView): MapboxMap {
        var map: MapboxMap? = null
        mapView.getMapAsync { map = it }
        Start.idleUntil { map != null }
        return map!!
    }

    private fun tapMarker(mapView: MapView, map: MapboxMap, title: String) {
        val p = map.projection.toScreenLocation(map.markers.single { it.title == title }.position)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0))
    }

    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun openList(main: MainActivity): RecyclerView {
        main.tapGrid("Parkingi")
        val list = main.shown<ParkingListFragment>().findViewById<RecyclerView>(R.id.fragment_parking_list_rv)
        check(Start.idleUntil { list.adapter?.itemCount == 4 })
        return list
    }

    // The list starts the location updates; the GPS then reports the fix near the centre.
    private fun openMap(main: MainActivity): Pair<MapView, MapboxMap> {
        openList(main)
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.0103; longitude = 18.6048; accuracy = 5f; time = System.currentTimeMillis()
        })
        check(Start.idleUntil { currentLat == 53.0103 && currentLon == 18.6048 })
        main.shown<ParkingListFragment>().findViewById<View>(R.id.parking_list_map).performClick()
        val mapView = main.shown<ParkingMapFragment>().findViewById<MapView>(R.id.parking_map)
        val map = mapIn(mapView)
        check(Start.idleUntil { map.markers.size == 3 })
        return mapView to map
    }

    @Test
    fun carParksSearchAndACarParkWithItsButtons() {
        val main = Start.launch()
        val list = openList(main)
        assertEquals(listOf("Strefy płatnego parkowania", "Parking Plac Rapackiego", "Parking Bulwar Filadelfijski", "Parking Jordanki"),
            list.rows(R.id.home_vertical_view_name))
        main.shown<ParkingListFragment>().findViewById<SearchView>(R.id.fragment_parking_list_search).setQuery("jord", false)
        assertEquals(listOf("Strefy płatnego parkowania", "Parking Jordanki"), list.rows(R.id.home_vertical_view_name))

        list.row(1).performClick()
        val detail = main.shown<ParkingDetailFragment>()
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Parking Jordanki", "Parking Jordanki", "Toruń, Aleja Solidarności 1, Parking Jordanki", "200", "150", "50",
            "całodobowo", "1 godz. – 3,00 zł"), listOf(R.id.parking_detail_title, R.id.name_parking_detail, R.id.category_parking_detail,
            R.id.parking_detail_all_place, R.id.parking_detail_free_place, R.id.parking_detail_busy_place, R.id.parking_detail_time_open,
            R.id.parking_detail_price).map { text(it) })
        assertTrue(Start.idleUntil { detail.findViewById<ImageView>(R.id.parking_detail_detail_image).drawable != null })

        detail.findViewById<View>(R.id.parking_detail_burger).performClick()
        val buttons = detail.findViewById<RecyclerView>(R.id.parking_detail_top_slide_recycler_view)
        assertEquals(5, buttons.adapter!!.itemCount)
        buttons.row(0).performClick()
        assertEquals(Intent.ACTION_VIEW to "https://jordanki.example.pl/parking", started().let { it.action to it.dataString })
        buttons.row(1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("+48 56 611 88 00", dialog.findViewById<TextView>(R.id.dialog_call_number).text.toString())
        dialog.findViewById<Button>(R.id.dialog_call_yes).performClick()
        assertEquals(Intent.ACTION_CALL to "tel:+48566118800", started().let { it.action to it.dataString })
        buttons.row(3).performClick()
        assertEquals("google.navigation:q=53.0135,18.6003", started().dataString)
        buttons.row(4).performClick()
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Parking Jordanki\n\n200 miejsc"))
    }

    @Test
    fun carParkMapRoutesToAMarkerAndOpensItsCarPark() {
        val main = Start.launch()
        val (mapView, map) = openMap(main)
        assertEquals(setOf("Parking Plac Rapackiego", "Parking Bulwar Filadelfijski", "Parking Jordanki"), map.markers.map { it.title }.toSet())

        tapMarker(mapView, map, "Parking Jordanki")
        assertTrue(Start.idleUntil { map.routes.size == 1 })
        assertEquals(listOf(53.0103 to 18.6048, 53.0135 to 18.6003),
            LineString.fromPolyline(map.routes[0].geometry()!!, 6).coordinates().map { it.latitude() to it.longitude() })
        mapView.infoWindow!!.performClick()
        val detail = main.shown<ParkingDetailFragment>()
        assertEquals("Parking Jordanki", detail.findViewById<TextView>(R.id.name_parking_detail).text.toString())
    }

    @Test
    fun zonesListSearchAndAZoneMapWithRouteAndNavigation() {
        val main = Start.launch()
        openList(main).row(0).performClick()
        val zones = main.shown<ParkingStrefaListFragment>()
        val rv = zones.findViewById<RecyclerView>(R.id.fragment_list_stref_rv)
        check(Start.idleUntil { rv.adapter?.itemCount == 2 })
        assertEquals(listOf("Strefa A – Stare Miasto", "Strefa B – Chełmińskie Przedmieście"), rv.rows(R.id.view_item_strefy_name))
        assertTrue(shadowOf(rv.row(0).findViewById<android.webkit.WebView>(R.id.view_item_strefy_desc)).lastLoadData.data.contains("4,20 zł"))
        zones.findViewById<SearchView>(R.id.fragment_list_stref_search).setQuery("chełm", false)
        assertEquals(listOf("Strefa B – Chełmińskie Przedmieście"), rv.rows(R.id.view_item_strefy_name))

        rv.row(0).performClick()
        val mapView = main.shown<ParkingStrefaMapFragment>().findViewById<MapView>(R.id.fragment_parking_strefa_map)
        val map = mapIn(mapView)
        assertTrue(Start.idleUntil { map.style?.layers?.isNotEmpty() == true })
        assertEquals(android.graphics.Color.parseColor("#1E88E5"), (map.style!!.layers.single() as FillLayer).properties.single().value)
        tapMarker(mapView, map, "Strefa B – Chełmińskie Przedmieście")
        assertTrue(Start.idleUntil { map.routes.size == 1 })
        mapView.infoWindow!!.performClick()
        val nav = started()
        assertEquals("google.navigation:q=53.016,18.596" to "com.google.android.apps.maps", nav.dataString to nav.`package`)
    }

    @Test
    fun distanceBarKeepsTheCarParksStrictlyCloserThanItsDistance() {
        val main = Start.launch()
        val map = openMap(main).second
        val view = main.shown<ParkingMapFragment>()
        val bar = view.findViewById<SeekBar>(R.id.parkingSortSeec)
        fun keep(progress: Int): Set<String> {
            view.findViewById<View>(R.id.parking_map_filter).performClick()
            bar.progress = progress
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            view.findViewById<View>(R.id.slideUpParking_sort_btn).performClick()
            return map.markers.map { it.title }.toSet()
        }
        // From the fix: Rapackiego 394 m, Bulwar 419 m, Jordanki 467 m.
        assertEquals(emptySet<String>(), keep(3))
        assertEquals(setOf("Parking Plac Rapackiego"), keep(4))
        assertEquals("400  m", view.findViewById<TextView>(R.id.parking_sort_distance).text.toString())
        assertEquals(3, keep(5).size)
        assertEquals(3, keep(0).size)
        keep(4)
        view.findViewById<View>(R.id.parking_map_filter).performClick()
        view.findViewById<View>(R.id.slideUpParking_clear_button).performClick()
        assertEquals(3, map.markers.size)
        assertEquals(0, bar.progress)
    }

    @Test
    fun zonePolygonIsBuiltFromTheZonePointsInItsColour() {
        val main = Start.launch()
        for ((row, colour) in listOf(0 to "#E53935", 1 to "#1E88E5")) {
            openList(main).row(0).performClick()
            val rv = main.shown<ParkingStrefaListFragment>().findViewById<RecyclerView>(R.id.fragment_list_stref_rv)
            rv.row(row).performClick()
            val map = mapIn(main.shown<ParkingStrefaMapFragment>().findViewById(R.id.fragment_parking_strefa_map))
            assertTrue(Start.idleUntil { map.style?.layers?.isNotEmpty() == true })
            val zone = (main.top() as ParkingStrefaMapFragment).strefa
            val ring = (map.style!!.getSource("source-id") as GeoJsonSource).geometry as Polygon
            assertEquals(listOf(zone.pointArray!!.map { it.longitude to it.latitude }), ring.coordinates().map { r -> r.map { it.longitude() to it.latitude() } })
            assertEquals(android.graphics.Color.parseColor(colour), (map.style!!.getLayer("layer-id") as FillLayer).properties.single().value)
        }
    }

    @Test
    fun offlineWithAnEmptyCacheTheListsShowTheNoDataView() {
        val main = Start.launch()
        val network = shadowOf(main.getSystemService(ConnectivityManager::class.java))
        val online = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        main.tapGrid("Informacje")
        assertTrue(main.shown<TorunListFragment>().findViewById<View>(R.id.fragment_torun_connection_wrap).isShown)
        main.tapGrid("Parkingi")
        assertTrue(main.shown<ParkingListFragment>().findViewById<View>(R.id.fragment_parking_list_internet).isShown)

        network.setActiveNetworkInfo(online)
        openList(main)
        network.setActiveNetworkInfo(null)
        main.tapGrid("Parkingi")
        main.shown<ParkingListFragment>().findViewById<RecyclerView>(R.id.fragment_parking_list_rv).row(0).performClick()
        assertTrue(main.shown<ParkingStrefaListFragment>().findViewById<View>(R.id.fragment_list_stref_internet).isShown)
    }
}
