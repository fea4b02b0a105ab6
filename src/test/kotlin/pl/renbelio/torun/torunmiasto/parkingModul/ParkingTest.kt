/*
 * Drives the car park screens under Robolectric from start to finish: the list and its search, a
 * car park's detail and its action buttons, the map with markers, routes and the distance filter,
 * the paid-zone list and zone maps, and the offline and failed-request views. Each test launches
 * the app with Start.launch against a Start.Server stub and a DataCopy of the "parking" data.
 * Tests wait for asynchronous loading with Start.idleUntil instead of fixed delays. Some tests
 * edit or delete the JSON files in copy.dir before the screen that reads them opens, so that order
 * matters. openMap calls openList first, because the existing comment notes that the list starts
 * the location updates the map needs.
 */
package pl.renbelio.torun.torunmiasto.parkingModul

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.TextView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.google.gson.JsonParser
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
import pl.renbelio.torun.torunmiasto.DataCopy
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.fix
import pl.renbelio.torun.torunmiasto.holder
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.mapboxMap
import pl.renbelio.torun.torunmiasto.rowTexts
import pl.renbelio.torun.torunmiasto.tap
import pl.renbelio.torun.torunmiasto.tapGrid
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingListFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingMapFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingStrefaListFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingStrefaMapFragment
import pl.renbelio.torun.torunmiasto.fragments.torunModul.TorunListFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ParkingTest {

    /**
     * Its dir holds parking.json and strefy.json, which tests rewrite or delete to shape what the
     * screens receive.
     */
    private val copy = DataCopy("parking")
    /**
     * A fresh stub per test instance; its stub can be stopped partway through a test so that
     * requests fail outright.
     */
    private val server = Start.Server()

    @After
    fun stop() {
        // Both are closed after every test, server first, so nothing carries into the next test
        // instance.
        server.close()
        copy.close()
    }

    // What a WebView shows of its loadData: base64 decoded, else a data URL's text, which ends at "#" and reads "%xx" as escapes.
    private fun shown(web: WebView) = shadowOf(web).lastLoadData.let {
        // Flag 0 is Base64.DEFAULT. The "#" cut matters for styled HTML such as a colour written
        // as "#E53935", which would otherwise end the text early.
        if (it.encoding == "base64") String(Base64.decode(it.data, 0)) else Uri.decode(it.data.substringBefore('#'))
    }

    /**
     * Pops the next queued started activity, so each call consumes one intent and gives null when
     * none is queued; calls must follow the order in which the app starts activities.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun openList(main: MainActivity): RecyclerView {
        tapGrid(main, "Parkingi")
        val list = top<ParkingListFragment>(main).requireView().findViewById<RecyclerView>(R.id.fragment_parking_list_rv)
        // Four rows: the paid-zone entry and the three car parks. check throws
        // IllegalStateException if loading does not reach that count in time.
        check(Start.idleUntil { list.adapter?.itemCount == 4 })
        return list
    }

    // The list starts the location updates; the GPS then reports the fix near the centre.
    private fun openMap(main: MainActivity): Pair<MapView, MapboxMap> {
        openList(main)
        // The position is set once the list is open. The distance filter test depends on the car
        // park distances measured from this point.
        fix(53.0103, 18.6048)
        top<ParkingListFragment>(main).requireView().findViewById<View>(R.id.parking_list_map).performClick()
        val mapView = top<ParkingMapFragment>(main).requireView().findViewById<MapView>(R.id.parking_map)
        val map = mapboxMap(mapView)
        // Three markers, not four, because the zone entry of the list has no marker.
        check(Start.idleUntil { map.markers.size == 3 })
        return mapView to map
    }

    @Test
    fun carParksSearchAndACarParkWithItsButtons() {
        val main = Start.launch()
        val list = openList(main)
        assertEquals(listOf("Strefy płatnego parkowania", "Parking Plac Rapackiego", "Parking Bulwar Filadelfijski", "Parking Jordanki"),
            rowTexts(list, R.id.home_vertical_view_name))
        // The query "jord" keeps the zone entry and narrows the car parks to Jordanki.
        top<ParkingListFragment>(main).requireView().findViewById<SearchView>(R.id.fragment_parking_list_search).setQuery("jord", false)
        assertEquals(listOf("Strefy płatnego parkowania", "Parking Jordanki"), rowTexts(list, R.id.home_vertical_view_name))

        // After filtering, row 1 is Jordanki, not the second entry of the full list.
        holder(list, 1).itemView.performClick()
        val detail = top<ParkingDetailFragment>(main).requireView()
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        // Title and name both show the car park name. The counts 200, 150 and 50 fit total = free
        // + busy.
        assertEquals(listOf("Parking Jordanki", "Parking Jordanki", "Toruń, Aleja Solidarności 1, Parking Jordanki", "200", "150", "50",
            "całodobowo", "1 godz. – 3,00 zł"), listOf(R.id.parking_detail_title, R.id.name_parking_detail, R.id.category_parking_detail,
            R.id.parking_detail_all_place, R.id.parking_detail_free_place, R.id.parking_detail_busy_place, R.id.parking_detail_time_open,
            R.id.parking_detail_price).map { text(it) })
        // The detail image loads asynchronously, so the test waits for a drawable.
        assertTrue(Start.idleUntil { detail.findViewById<ImageView>(R.id.parking_detail_detail_image).drawable != null })

        detail.findViewById<View>(R.id.parking_detail_burger).performClick()
        val buttons = detail.findViewById<RecyclerView>(R.id.parking_detail_top_slide_recycler_view)
        // Five action rows. Indexes 0, 1, 3 and 4 are exercised below as web page, call,
        // navigation and share, and each click is followed by one started() so the intent queue
        // stays in step.
        assertEquals(5, buttons.adapter!!.itemCount)
        holder(buttons, 0).itemView.performClick()
        assertEquals(Intent.ACTION_VIEW to "https://jordanki.example.pl/parking", started().let { it.action to it.dataString })
        holder(buttons, 1).itemView.performClick()
        // The call button first opens a confirmation dialog. Only its yes button starts
        // ACTION_CALL, and the tel: URI holds the displayed number with its spaces removed.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("+48 56 611 88 00", dialog.findViewById<TextView>(R.id.dialog_call_number).text.toString())
        dialog.findViewById<Button>(R.id.dialog_call_yes).performClick()
        assertEquals(Intent.ACTION_CALL to "tel:+48566118800", started().let { it.action to it.dataString })
        holder(buttons, 3).itemView.performClick()
        // Navigation targets the car park's own coordinates, the same point where the map route
        // ends.
        assertEquals("google.navigation:q=53.0135,18.6003", started().dataString)
        holder(buttons, 4).itemView.performClick()
        // Share starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT. Its
        // text begins with the name, a blank line and the total places.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Parking Jordanki\n\n200 miejsc"))
    }

    @Test
    fun carParkMapRoutesToAMarkerAndOpensItsCarPark() {
        val main = Start.launch()
        val (mapView, map) = openMap(main)
        // Marker titles are compared as a set because their order is not asserted.
        assertEquals(setOf("Parking Plac Rapackiego", "Parking Bulwar Filadelfijski", "Parking Jordanki"), map.markers.map { it.title }.toSet())

        // Tapping a marker asks for a route from the current position, and the test waits for
        // exactly one.
        tap(mapView, map, "Parking Jordanki")
        assertTrue(Start.idleUntil { map.routes.size == 1 })
        // The geometry is a precision-6 polyline. Decoded, it holds just two points: the position
        // passed to fix and the car park.
        assertEquals(listOf(53.0103 to 18.6048, 53.0135 to 18.6003),
            LineString.fromPolyline(map.routes[0].geometry()!!, 6).coordinates().map { it.latitude() to it.longitude() })
        // Clicking the marker's info window opens that car park's detail.
        mapView.infoWindow!!.performClick()
        val detail = top<ParkingDetailFragment>(main).requireView()
        assertEquals("Parking Jordanki", detail.findViewById<TextView>(R.id.name_parking_detail).text.toString())
    }

    @Test
    fun zonesListSearchAndAZoneMapWithRouteAndNavigation() {
        val main = Start.launch()
        // Row 0 of the car park list is the paid-zone entry, which opens the zone list.
        holder(openList(main), 0).itemView.performClick()
        val zones = top<ParkingStrefaListFragment>(main).requireView()
        val rv = zones.findViewById<RecyclerView>(R.id.fragment_list_stref_rv)
        check(Start.idleUntil { rv.adapter?.itemCount == 2 })
        assertEquals(listOf("Strefa A – Stare Miasto", "Strefa B – Chełmińskie Przedmieście"), rowTexts(rv, R.id.view_item_strefy_name))
        // The zone description is rendered in a WebView, so its text is read back through shown().
        assertTrue(shown(holder(rv, 0).itemView.findViewById(R.id.view_item_strefy_desc)).contains("4,20 zł"))
        // The lower-case query "chełm" matches "Chełmińskie", so matching ignores case here.
        zones.findViewById<SearchView>(R.id.fragment_list_stref_search).setQuery("chełm", false)
        assertEquals(listOf("Strefa B – Chełmińskie Przedmieście"), rowTexts(rv, R.id.view_item_strefy_name))

        // After the search, row 0 is zone B.
        holder(rv, 0).itemView.performClick()
        val mapView = top<ParkingStrefaMapFragment>(main).requireView().findViewById<MapView>(R.id.fragment_parking_strefa_map)
        val map = mapboxMap(mapView)
        // Layers appear once the zone polygon is added. The single FillLayer's single property is
        // compared with blue, zone B's colour.
        assertTrue(Start.idleUntil { map.style?.layers?.isNotEmpty() == true })
        assertEquals(android.graphics.Color.parseColor("#1E88E5"), (map.style!!.layers.single() as FillLayer).properties.single().value)
        // The zone's marker draws one route. Unlike on the car park map, its info window starts
        // navigation instead of opening a detail screen.
        tap(mapView, map, "Strefa B – Chełmińskie Przedmieście")
        assertTrue(Start.idleUntil { map.routes.size == 1 })
        mapView.infoWindow!!.performClick()
        val nav = started()
        // The navigation intent targets the zone's point and is pinned to the maps app package.
        assertEquals("google.navigation:q=53.016,18.596" to "com.google.android.apps.maps", nav.dataString to nav.`package`)
    }

    @Test
    fun distanceBarKeepsTheCarParksStrictlyCloserThanItsDistance() {
        val main = Start.launch()
        val map = openMap(main).second
        val view = top<ParkingMapFragment>(main).requireView()
        val bar = view.findViewById<SeekBar>(R.id.parkingSortSeec)
        // Each call reopens the filter panel and sets the bar. It then fires onStopTrackingTouch
        // by hand, because setting progress only reports onProgressChanged. Finally it applies the
        // filter with the sort button and returns the kept marker titles.
        fun keep(progress: Int): Set<String> {
            view.findViewById<View>(R.id.parking_map_filter).performClick()
            bar.progress = progress
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            view.findViewById<View>(R.id.slideUpParking_sort_btn).performClick()
            return map.markers.map { it.title }.toSet()
        }
        // From the fix: Rapackiego 394 m, Bulwar 419 m, Jordanki 467 m.
        assertEquals(emptySet<String>(), keep(3))
        // Progress counts hundreds of metres: 4 gives 400 m, which passes only the 394 m car park,
        // and 3 (300 m) passed none. The label shows the value with two spaces before the unit.
        assertEquals(setOf("Parking Plac Rapackiego"), keep(4))
        assertEquals("400  m", view.findViewById<TextView>(R.id.parking_sort_distance).text.toString())
        // 5 means 500 m, beyond the farthest 467 m, so all three return. 0 also shows all three,
        // so zero sets no limit.
        assertEquals(3, keep(5).size)
        assertEquals(3, keep(0).size)
        // The filter is set again so that clear has something to undo. Clear restores every marker
        // and resets the bar to 0.
        keep(4)
        view.findViewById<View>(R.id.parking_map_filter).performClick()
        view.findViewById<View>(R.id.slideUpParking_clear_button).performClick()
        assertEquals(3, map.markers.size)
        assertEquals(0, bar.progress)
    }

    @Test
    fun zonePolygonIsBuiltFromTheZonePointsInItsColour() {
        val main = Start.launch()
        // Zone A (row 0) should be red and zone B (row 1) blue. Each round goes back through the
        // grid to the list, because the previous zone map is still on top.
        for ((row, colour) in listOf(0 to "#E53935", 1 to "#1E88E5")) {
            holder(openList(main), 0).itemView.performClick()
            val rv = top<ParkingStrefaListFragment>(main).requireView().findViewById<RecyclerView>(R.id.fragment_list_stref_rv)
            holder(rv, row).itemView.performClick()
            val map = mapboxMap(top<ParkingStrefaMapFragment>(main).requireView().findViewById(R.id.fragment_parking_strefa_map))
            assertTrue(Start.idleUntil { map.style?.layers?.isNotEmpty() == true })
            // The zone is read from the fragment on screen, so the drawn ring is compared with the
            // data that screen received.
            val zone = (last(main) as ParkingStrefaMapFragment).strefa
            val ring = (map.style!!.getSource("source-id") as GeoJsonSource).geometry as Polygon
            // GeoJSON puts longitude before latitude, so the zone points are mapped to that order.
            // The polygon must be exactly one ring equal to the points in order, with no closing
            // point added.
            assertEquals(listOf(zone.pointArray!!.map { it.longitude to it.latitude }), ring.coordinates().map { r -> r.map { it.longitude() to it.latitude() } })
            assertEquals(android.graphics.Color.parseColor(colour), (map.style!!.getLayer("layer-id") as FillLayer).properties.single().value)
        }
    }

    @Test
    fun offlineWithAnEmptyCacheTheListsShowTheNoDataView() {
        val main = Start.launch()
        val network = shadowOf(main.getSystemService(ConnectivityManager::class.java))
        val online = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // The active network is saved first so it can be restored; null means no connection.
        network.setActiveNetworkInfo(null)
        tapGrid(main, "Informacje")
        // The Informacje list shows its own no-connection view, checked before the car park list.
        assertTrue(top<TorunListFragment>(main).requireView().findViewById<View>(R.id.fragment_torun_connection_wrap).isShown)
        tapGrid(main, "Parkingi")
        // With no network and nothing loaded yet, the car park list shows its no-internet view.
        assertTrue(top<ParkingListFragment>(main).requireView().findViewById<View>(R.id.fragment_parking_list_internet).isShown)

        network.setActiveNetworkInfo(online)
        // Back online, the list loads its four rows; then the network is removed again.
        openList(main)
        network.setActiveNetworkInfo(null)
        tapGrid(main, "Parkingi")
        // The zone row can still be tapped offline. The zone list was never loaded, though, so it
        // shows its no-internet view.
        holder(top<ParkingListFragment>(main).requireView().findViewById(R.id.fragment_parking_list_rv), 0).itemView.performClick()
        assertTrue(top<ParkingStrefaListFragment>(main).requireView().findViewById<View>(R.id.fragment_list_stref_internet).isShown)
    }

    @Test
    fun carParkWithoutDescriptionAndZonesWithoutOrWithAStyledDescriptionShow() {
        val parks = File(copy.dir, "parking.json")
        // Every car park loses its body_val field before the app reads the file, and the detail
        // must still open.
        parks.writeText(JsonParser().parse(parks.readText()).asJsonArray.onEach { it.asJsonObject.remove("body_val") }.toString())
        val zones = File(copy.dir, "strefy.json")
        // The string contains both "#" and "%", the two characters shown() treats specially. The
        // equality below therefore holds only if the app loads the HTML with them intact.
        val styled = "<p style=\"color:#E53935\">Strefa A: 100% opłaty, 1 godz. – 4,20 zł.</p>"
        // Zone A gets the styled description and zone B loses its description.
        zones.writeText(JsonParser().parse(zones.readText()).asJsonArray.also {
            it[0].asJsonObject.addProperty("description", styled)
            it[1].asJsonObject.remove("description")
        }.toString())
        val main = Start.launch()
        val list = openList(main)
        // Row 3 of the unfiltered list is Jordanki.
        holder(list, 3).itemView.performClick()
        assertEquals("Parking Jordanki", top<ParkingDetailFragment>(main).requireView().findViewById<TextView>(R.id.name_parking_detail).text.toString())
        // Back returns to the list, so the same RecyclerView can be used again.
        main.onBackPressedDispatcher.onBackPressed()

        holder(list, 0).itemView.performClick()
        val rv = top<ParkingStrefaListFragment>(main).requireView().findViewById<RecyclerView>(R.id.fragment_list_stref_rv)
        check(Start.idleUntil { rv.adapter?.itemCount == 2 })
        assertEquals(listOf("Strefa A – Stare Miasto", "Strefa B – Chełmińskie Przedmieście"), rowTexts(rv, R.id.view_item_strefy_name))
        assertEquals(styled, shown(holder(rv, 0).itemView.findViewById(R.id.view_item_strefy_desc)))
    }

    @Test
    fun anErrorStatusOrAFailedRequestShowsTheNoDataViewInsteadOfTheSpinner() {
        val main = Start.launch()
        val list = openList(main)
        // True when the no-data view appears in time and the spinner is hidden, so loading does
        // not end stuck on the spinner.
        fun noData(view: View, internet: Int, spinner: Int) =
            Start.idleUntil { view.findViewById<View>(internet).isShown } && !view.findViewById<View>(spinner).isShown
        // With strefy.json removed from the copy, the zone request cannot return its data.
        File(copy.dir, "strefy.json").delete()
        holder(list, 0).itemView.performClick()
        assertTrue(noData(top<ParkingStrefaListFragment>(main).requireView(), R.id.fragment_list_stref_internet, R.id.fragment_list_stref_pregress_bar))

        File(copy.dir, "parking.json").delete()
        // The car park list is opened again from the grid so that it fetches again without its
        // file.
        tapGrid(main, "Parkingi")
        assertTrue(noData(top<ParkingListFragment>(main).requireView(), R.id.fragment_parking_list_internet, R.id.fragment_parking_list_pregress_bar))
        // With the stub stopped, the request gets no answer at all, and the list must end in the
        // same no-data state.
        server.stub.stop()
        tapGrid(main, "Parkingi")
        assertTrue(noData(top<ParkingListFragment>(main).requireView(), R.id.fragment_parking_list_internet, R.id.fragment_parking_list_pregress_bar))
    }

    @Test
    fun carParkMapFilterTappedBeforeTheMapLoadsAndARouteOnItsRebuiltView() {
        val main = Start.launch()
        openList(main)
        fix(53.0103, 18.6048)
        top<ParkingListFragment>(main).requireView().findViewById<View>(R.id.parking_list_map).performClick()
        // The transaction runs at once so the fragment exists, and its filter is clicked before
        // the map has loaded.
        main.supportFragmentManager.executePendingTransactions()
        val fragment = last(main) as ParkingMapFragment
        fragment.requireView().findViewById<View>(R.id.parking_map_filter).performClick()

        // The view is destroyed and built again, as when the screen comes back from the back stack.
        for (round in 1..2) {
            // Round 2 detaches and attaches the same fragment, which destroys and recreates its
            // view. The MapView and map are looked up again each round because the old ones
            // belonged to the destroyed view.
            if (round == 2) main.supportFragmentManager.run {
                beginTransaction().detach(fragment).commitNow()
                beginTransaction().attach(fragment).commitNow()
            }
            val mapView = fragment.requireView().findViewById<MapView>(R.id.parking_map)
            val map = mapboxMap(mapView)
            check(Start.idleUntil { map.markers.size == 3 })
            tap(mapView, map, "Parking Jordanki")
            // A route on each view shows that the rebuilt view gets working markers and routing.
            assertTrue(Start.idleUntil { map.routes.size == 1 })
        }
    }
}
