/*
 * Robolectric tests of the city guide: the category tree and its search, a place's detail screen
 * with its gallery, audio and action buttons, the category map, the camera view with its radar,
 * the nearby list and the planner. The first four tests follow a user's path after launch against
 * a Start.Server that is closed after each test. clearFix runs before each test, and tests that
 * need a position call fix. The rule tests write their own places into Preferences or build
 * PlanerAdapter directly. The helpers at the end walk to the museum category, add the open item to
 * the planner and confirm its alert, read the audio player by reflection, and find a view by type.
 */
package pl.renbelio.torun.torunmiasto.objectModul

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import pl.renbelio.torun.torunmiasto.ArView.ARView
import pl.renbelio.torun.torunmiasto.ArView.CameraView
import pl.renbelio.torun.torunmiasto.ArView.RadarMarkerView
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.EventDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectListCategoryFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectListFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectMapFragment
import pl.renbelio.torun.torunmiasto.fragments.planerModul.PlanerAdapter
import pl.renbelio.torun.torunmiasto.fragments.planerModul.PlanerFragment
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Route
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.Preferences
import pl.renbelio.torun.torunmiasto.buttonTypes
import pl.renbelio.torun.torunmiasto.clearFix
import pl.renbelio.torun.torunmiasto.fix
import pl.renbelio.torun.torunmiasto.holder
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.mapboxMap
import pl.renbelio.torun.torunmiasto.resetMedia
import pl.renbelio.torun.torunmiasto.rowTexts
import pl.renbelio.torun.torunmiasto.tap
import pl.renbelio.torun.torunmiasto.tapRow
import pl.renbelio.torun.torunmiasto.text
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.views

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GuideTest {

    private val server = Start.Server()

    /**
     * Runs clearFix before each test. The tests that depend on a position call fix themselves.
     */
    @Before
    fun noFix() = clearFix()

    @After
    fun stop() = server.close()

    // --- the jobs ---

    @Test
    fun guideLeadsThroughCategoriesAndSearchToAPlaceItsButtonsAndThePlacesNearby() {
        val main = Start.launch()
        // openMuseums also checks that the query "gastro" narrows the top categories to
        // Gastronomia, then clears the query before tapping.
        val list = openMuseums(main, search = "gastro")
        val places = list.requireView().findViewById<RecyclerView>(R.id.objects_list_rv)
        assertEquals(listOf("Ratusz Staromiejski", "Dom Mikołaja Kopernika", "Muzeum Toruńskiego Piernika"),
            rowTexts(places, R.id.home_vertical_view_name))
        val search = list.requireView().findViewById<SearchView>(R.id.objects_list_search)
        // Upper-case RATUSZ still matches, so the place search ignores case.
        search.setQuery("RATUSZ", false)
        assertEquals(listOf("Ratusz Staromiejski"), rowTexts(places, R.id.home_vertical_view_name))
        tapRow(places, 0)

        var detail = top<ObjectDetailFragment>(main).requireView()
        assertEquals("Ratusz Staromiejski", detail.text(R.id.object_detail_title))
        // Categories come as hashtags with a trailing space, hence the trim.
        assertEquals("#Zabytki #Muzea", detail.text(R.id.object_detail_text_1).trim())
        assertEquals(main.getString(R.string.accessibility02), detail.text(R.id.object_detail_accessibility_title))
        // createdFromResId shows which drawable resource was set for the accessibility level.
        assertEquals(R.drawable.accessibility_dostepne,
            shadowOf(detail.findViewById<ImageView>(R.id.object_detail_accessibility_image).drawable).createdFromResId)
        // The main image is set later, not during the click, so the test idles until it appears.
        assertTrue(Start.idleUntil { detail.findViewById<ImageView>(R.id.object_detail_image).drawable != null })
        // The town hall gets no nearby list, unlike Kopernik's house below.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.object_detail_rv).visibility)

        detail.findViewById<View>(R.id.object_detail_gallery_button).performClick()
        // The gallery is a separate activity, started with the array name and a position as
        // extras.
        val gallery = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        assertEquals("object" to 1, gallery.getStringExtra("array") to gallery.getSerializableExtra("position"))
        val audio = detail.findViewById<View>(R.id.object_detail_audio_button)
        audio.performClick()
        assertFalse(audio.isEnabled)
        resetMedia(ArrayList())
        detail.findViewById<View>(R.id.object_detail_play_pause).performClick()
        // player() reads PlayAudioManager's mediaPlayer field, which is set once play has been
        // pressed.
        assertNotNull(player())

        detail.findViewById<View>(R.id.object_detail_menu).performClick()
        val buttons = detail.findViewById<RecyclerView>(R.id.object_detail_slide_rv)
        // The rows below are tapped by index, so this order is what makes 0 planer_add, 1 share, 2
        // www, 3 phone, 4 email and 5 navigation.
        assertEquals(listOf("planer_add", "share", "www", "phone", "email", "navigation"), buttonTypes(buttons))
        tapRow(buttons, 3)
        // Phone opens the app's own call dialog before any intent is sent.
        val call = ShadowDialog.getLatestDialog()
        assertEquals("+48 56 660 56 12", call.findViewById<TextView>(R.id.dialog_call_number).text.toString())
        call.findViewById<View>(R.id.dialog_call_yes).performClick()
        // The shown number "+48 56 660 56 12" is dialled without its spaces, as tel:+48566605612.
        assertEquals(Intent.ACTION_CALL to "tel:+48566605612", shadowOf(main).nextStartedActivity.let { it.action to it.dataString })
        tapRow(buttons, 4)
        // Email and share start a chooser, so the real intent sits in EXTRA_INTENT.
        val email = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("ratusz@example.pl", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        tapRow(buttons, 5)
        // The navigation URI carries the place's latitude and longitude, 53.0104 and 18.6047.
        assertEquals("google.navigation:q=53.0104,18.6047", shadowOf(main).nextStartedActivity.dataString)
        tapRow(buttons, 2)
        assertEquals(Intent.ACTION_VIEW to "https://www.example.pl/ratusz", shadowOf(main).nextStartedActivity.let { it.action to it.dataString })
        tapRow(buttons, 1)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Ratusz Staromiejski\n\nGotycki ratusz"))
        tapRow(buttons, 0)
        // Adding to the planner asks for confirmation. Once confirmed, planer_add leaves the
        // button list and the other five keep their order.
        confirm(main.getString(R.string.planer_object_add_alert_title))
        assertEquals(listOf("share", "www", "phone", "email", "navigation"), buttonTypes(buttons))

        main.onBackPressedDispatcher.onBackPressed()
        assertNull(player()) // the system back stops the audio as the top bar's back does
        // search and places still refer to the list screen's views after back.
        search.setQuery("kopernik", false)
        tapRow(places, 0)
        detail = top<ObjectDetailFragment>(main).requireView()
        assertEquals("Dom Mikołaja Kopernika", detail.text(R.id.object_detail_title))
        val nearby = detail.findViewById<RecyclerView>(R.id.object_detail_rv)
        assertEquals(listOf("Muzeum Toruńskiego Piernika"), rowTexts(nearby, R.id.bottom_adapter_title))
        // Kept so the wait below can tell the new detail screen from this one, because
        // top<ObjectDetailFragment> would also match Kopernik's.
        val kopernik = top<ObjectDetailFragment>(main)
        tapRow(nearby, 0)
        // Waits until a different fragment is on top and its view exists.
        assertTrue(Start.idleUntil { last(main).let { it !== kopernik && it?.view != null } })
        // object_detail_text_2 holds the place's name.
        assertEquals("Muzeum Toruńskiego Piernika", top<ObjectDetailFragment>(main).requireView().text(R.id.object_detail_text_2))
    }

    @Test
    fun mapOfACategoryShowsItsPlacesAndAMarkerOpensThePlace() {
        val main = Start.launch()
        openMuseums(main).requireView().findViewById<View>(R.id.object_list_map).performClick()
        val mapView = top<ObjectMapFragment>(main).requireView().findViewById<MapView>(R.id.fragment_object_map)
        val map = mapboxMap(mapView)
        // Markers are added after the map is ready, so the test idles for the three Muzea places.
        assertTrue(Start.idleUntil { map.markers.size == 3 })
        assertEquals(setOf("Ratusz Staromiejski", "Dom Mikołaja Kopernika", "Muzeum Toruńskiego Piernika"),
            map.markers.map { it.title }.toSet())

        // Selects the marker by its title, which opens its info window.
        tap(mapView, map, "Ratusz Staromiejski")
        // The info window shows the title, a newline, then the hashtags.
        assertEquals("Ratusz Staromiejski\n#Zabytki #Muzea", (mapView.infoWindow as TextView).text.toString().trim())
        mapView.infoWindow!!.performClick()
        assertEquals("Ratusz Staromiejski", top<ObjectDetailFragment>(main).requireView().text(R.id.object_detail_title))
    }

    /**
     * LEGACY graphics keeps ShadowCanvas recording every circle and text drawn, which labels reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun cameraViewShowsTheNearPlacesAtTheirBearingAndLeavesWhenAllAreFar() {
        // Both sensors are registered before launch, so they exist when the camera view asks for
        // them.
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        shadowOf(sensors).addSensor(gravity)
        shadowOf(sensors).addSensor(magnetic)
        val main = Start.launch()
        main.findViewById<View>(R.id.navigation_guide).performClick()
        fix(53.0095, 18.6047) // 100 m due south of the town hall
        // The map from the top category list shows all seven places.
        top<ObjectListCategoryFragment>(main).requireView().findViewById<View>(R.id.object_category_list_map).performClick()
        val mapFragment = top<ObjectMapFragment>(main)
        assertTrue(Start.idleUntil { mapboxMap(mapFragment.requireView().findViewById(R.id.fragment_object_map)).markers.size == 7 })
        mapFragment.requireView().findViewById<View>(R.id.fragment_object_map_ar).performClick()
        // Robolectric records started activities without running them, so the test builds ARView
        // itself from this intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ARView::class.java.name, intent.component!!.className)

        val ar = Robolectric.buildActivity(ARView::class.java, intent).setup().get()
        // No alert appears, because places lie within range of the fix.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val camera = find<CameraView>(ar.window.decorView)
        // Robolectric gives the camera no real surface, so surfaceCreated is called by hand on the
        // fake holder's callbacks.
        shadowOf(camera).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(camera.holder) }
        val radar = find<RadarMarkerView>(ar.window.decorView)

        // Held upright, the back camera facing the heading: the labels of the places in that direction show at the
        // centre of the picture, and the radar has a dot for each place within 200 m (and one for the viewer).
        fun labels(heading: Double): List<Pair<String, Float>> {
            val h = Math.toRadians(heading)
            repeat(40) {
                // Gravity of 9.81 along +y means the device is held upright.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 9.81f, 0f)).build())
                // 18 is the horizontal and -46 the vertical field. At heading 0 the horizontal
                // part lies along -z, where the back camera looks; at 90 it lies along -x.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic,
                    floatArrayOf((-18 * Math.sin(h)).toFloat(), -46f, (-18 * Math.cos(h)).toFloat())).build())
            }
            // 720×1280 px is the configured 360×640 dp at xhdpi, where density is 2, so the
            // picture's centre is x = 360.
            val canvas = Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
            radar.draw(canvas)
            val shadow = shadowOf(canvas)
            // Radar dots are the circles of radius 3 dp, 6 px here. Four of them means three
            // places within 200 m plus the viewer.
            assertEquals(4, (0 until shadow.circlePaintHistoryCount).count { shadow.getDrawnCircle(it).radius == 3 * ar.resources.displayMetrics.density })
            // Every text drawn, each with its x position.
            return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).let { e -> e.text to e.x } }
        }
        // Facing north from 100 m south of the town hall, its label is the only one and is centred
        // within 2 px.
        labels(0.0).single().let { assertEquals("Ratusz Staromiejski 100 m", it.first); assertEquals(360f, it.second, 2f) }
        // At 82.1° the only label is Pierogarnia Pod Arkadami, 162 m away, again centred.
        labels(82.1).single().let { assertEquals("Pierogarnia Pod Arkadami 162 m", it.first); assertEquals(360f, it.second, 2f) }

        fix(53.0300, 18.6048) // about 2 km north of the old town
        // Built from the same intent, but with the new fix nothing lies within range.
        val far = Robolectric.buildActivity(ARView::class.java, intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.ar_200), shadowOf(dialog).message.toString())
        // The positive button closes the camera view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Start.idleUntil { far.isFinishing })
    }

    @Test
    fun plannerListsTheSavedPlacesAndEventsSortsOpensAndDeletes() {
        val main = Start.launch()
        val list = openMuseums(main)
        val places = list.requireView().findViewById<RecyclerView>(R.id.objects_list_rv)
        // Rows 1 and 0 of the Muzea list, so Kopernik's house is stored first.
        for (row in listOf(1, 0)) { // Kopernik's house, then the town hall
            tapRow(places, row)
            addToPlanner(main, top<ObjectDetailFragment>(main).requireView(), R.id.object_detail_menu, R.id.object_detail_slide_rv)
            // Back returns to the list for the next place.
            main.onBackPressedDispatcher.onBackPressed()
        }
        main.findViewById<View>(R.id.navigation_event_home).performClick()
        tapRow(top<HomeFragment>(main).requireView().findViewById(R.id.home_events_rv), 0)
        val event = top<EventDetailFragment>(main).requireView()
        addToPlanner(main, event, R.id.event_detail_menu, R.id.event_detail_slide_rv)
        // The title is read back from the stored events, so the check below doesn't depend on the
        // event data.
        val eventTitle = Preferences(main).getEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc").single().title

        main.findViewById<View>(R.id.navigation_planer).performClick()
        // Set after the planner opens. The fix is near the town hall at 53.0104, 18.6047: 0.0001°
        // of latitude is about 11 m and 0.0001° of longitude about 7 m, about 13 m in all, shown
        // as 0.01 km.
        fix(53.0103, 18.6048)
        val planer = top<PlanerFragment>(main).requireView()
        val rv = planer.findViewById<RecyclerView>(R.id.planer_vertical_RV)
        // The planner opens with its empty title and a hidden list until a tab is chosen.
        assertEquals(main.getString(R.string.planer_title_clear_routs), planer.text(R.id.planer_clear_title))
        assertEquals(View.GONE, rv.visibility)

        planer.findViewById<View>(R.id.buttonPlanerPlaces).performClick()
        // The stored order is the order of adding.
        assertEquals(listOf("Dom Mikołaja Kopernika", "Ratusz Staromiejski"), rowTexts(rv, R.id.planer_adapter_text_2))
        assertEquals(listOf("Odległość: 0.27 km", "Odległość: 0.01 km"), rowTexts(rv, R.id.planer_adapter_text_3))
        // Sorting by distance puts the 0.01 km town hall first. Sorting by number then restores
        // the stored order.
        planer.findViewById<View>(R.id.planer_sort_distance).performClick()
        assertEquals(listOf("Ratusz Staromiejski", "Dom Mikołaja Kopernika"), rowTexts(rv, R.id.planer_adapter_text_2))
        planer.findViewById<View>(R.id.planer_sort_number).performClick()
        assertEquals(listOf("Dom Mikołaja Kopernika", "Ratusz Staromiejski"), rowTexts(rv, R.id.planer_adapter_text_2))

        // Row 1 is the town hall after the number sort.
        tapRow(rv, 1)
        assertEquals("Ratusz Staromiejski", top<ObjectDetailFragment>(main).requireView().text(R.id.object_detail_title))
        main.onBackPressedDispatcher.onBackPressed()
        // Deletes Kopernik's house, the first row.
        holder(rv, 0).itemView.findViewById<View>(R.id.planer_adapter_delete).performClick()
        assertEquals(listOf("Ratusz Staromiejski"), rowTexts(rv, R.id.planer_adapter_text_2))

        planer.findViewById<View>(R.id.buttonPlanerEvent).performClick()
        assertEquals(listOf(eventTitle), rowTexts(rv, R.id.planer_adapter_text_2))
    }

    // --- the rules ---

    @Test
    fun nearbyPlacesAreTheFirstFiveOthersWithin100mInListOrder() {
        val main = Start.launch()
        // Distances north of P0 in metres. Place i gets id i + 1, so P0 has id 1.
        val metres = listOf(0, 95, 0, 20, 101, 99, 40, 60, 80)
        // Written under the key the guide reads its places from, which replaces the served places.
        Preferences(main).putObjectsArray("oGwHabs00Febibj1W26rOmMi3", ArrayList(metres.mapIndexed { i, m ->
            Object().apply {
                id = i + 1; title = "P$i $m m"; category = "Zabytki;"; image = "/files/img/place.png"; bodyVal = "<p></p>"
                // 111319.49 m is about one degree of latitude, so P1 lies 95 m north of P0 at the
                // same longitude.
                geoLat = (53.0 + m / 111319.49).toString(); geoLon = "18.6"
            }
        } + Object().apply { id = 10; title = "P9 nowhere"; category = "Zabytki;"; image = "/files/img/place.png"; bodyVal = "<p></p>" }))
        // Opens P0's detail, the place at 0 m.
        main.addFragmentFromMainActivity(ObjectDetailFragment(), main, 1)
        val nearby = top<ObjectDetailFragment>(main).requireView().findViewById<RecyclerView>(R.id.object_detail_rv)
        // Listed in list order, not by distance. P2 at the same spot is left out, P4 at 101 m is
        // too far, and P8 would be a sixth.
        assertEquals(listOf("P1 95 m", "P3 20 m", "P5 99 m", "P6 40 m", "P7 60 m"), rowTexts(nearby, R.id.bottom_adapter_title))

        // a place without coordinates opens with no places nearby, and the planner lists it
        main.addFragmentFromMainActivity(ObjectDetailFragment(), main, 10)
        val nowhere = top<ObjectDetailFragment>(main).requireView()
        // Without coordinates the detail shows the name and hides the nearby list.
        assertEquals("P9 nowhere" to View.GONE, nowhere.text(R.id.object_detail_text_2) to nowhere.findViewById<View>(R.id.object_detail_rv).visibility)
        // The planner still lists the place with a fix set, though it has no coordinates.
        addToPlanner(main, nowhere, R.id.object_detail_menu, R.id.object_detail_slide_rv)
        main.findViewById<View>(R.id.navigation_planer).performClick()
        fix(53.0, 18.6)
        val planer = top<PlanerFragment>(main).requireView()
        planer.findViewById<View>(R.id.buttonPlanerPlaces).performClick()
        assertEquals(listOf("P9 nowhere"), rowTexts(planer.findViewById(R.id.planer_vertical_RV), R.id.planer_adapter_text_2))
    }

    @Test
    fun plannerSortsByDistanceFromTheFixInKmKeepingTheStoredOrderForTies() {
        val main = Start.launch()
        // North of the fix in metres, so the distances are 1.50, 0.25, 2.50 and 0.25 km.
        val metres = listOf(1500, 250, 2500, 250)
        Preferences(main).putObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv", ArrayList(metres.mapIndexed { i, m ->
            Object().apply { id = i + 1; title = "P$i"; category = "Zabytki;"; image = "-"; geoLat = (53.0 + m / 111319.49).toString(); geoLon = "18.6" }
        }))
        main.findViewById<View>(R.id.navigation_planer).performClick()
        fix(53.0, 18.6)
        val planer = top<PlanerFragment>(main).requireView()
        val rv = planer.findViewById<RecyclerView>(R.id.planer_vertical_RV)
        planer.findViewById<View>(R.id.buttonPlanerPlaces).performClick()
        // Before sorting, rows keep the stored order.
        assertEquals(listOf("P0", "P1", "P2", "P3"), rowTexts(rv, R.id.planer_adapter_text_2))
        planer.findViewById<View>(R.id.planer_sort_distance).performClick()
        // P1 and P3 tie at 0.25 km and keep their stored order.
        assertEquals(listOf("P1", "P3", "P0", "P2"), rowTexts(rv, R.id.planer_adapter_text_2))
        // Distances are shown with two decimals.
        assertEquals(listOf("0.25", "0.25", "1.50", "2.50").map { "Odległość: $it km" }, rowTexts(rv, R.id.planer_adapter_text_3))
    }

    @Test
    fun plannerRowsOfRoutesShowTheRoutesWhateverEventsTheListHolds() {
        val main = Start.launch()
        val routes = arrayListOf(Route(1, "-", "Mury", 53.0, 18.6, "9 min", arrayListOf(), "0.49 km", 1.2),
            Route(2, "-", "Wisła", 53.0, 18.6, "5 min", arrayListOf(), "0.30 km", 2.5))
        val event = Event().apply { id = "7001"; title = "Koncert"; category = "Muzyka;"; image = "/files/img/event.png"; planerDistance = 0.5 }
        // The listener does nothing; only the binding is tested.
        val adapter = PlanerAdapter(object : PlanerAdapter.Listener {
            override fun onSelected(id: Int, type: String) {}
            override fun onDelete(id: Int, type: String) {}
        }, ArrayList(), routes, arrayListOf(event), main, main)
        // One holder is bound to each position in turn.
        val row = adapter.onCreateViewHolder(FrameLayout(main), 0)
        assertEquals(2, adapter.itemCount)
        // Route distances 1.2 and 2.5 show as "Odległość: 1.20 km" and "Odległość: 2.50 km".
        assertEquals(listOf(listOf("Mury", "Długość trasy: 0.49 km", "Odległość: 1.20 km"), listOf("Wisła", "Długość trasy: 0.30 km", "Odległość: 2.50 km")),
            (0..1).map { adapter.onBindViewHolder(row, it); listOf(row.title2, row.title1, row.title3).map { v -> v.text.toString() } })
    }

    @Test
    fun guideListsEachCategoryUnderTheTopCategoriesOfItsOwnPlaces() {
        val main = Start.launch()
        // Category and top category pairs. Inne has no top category.
        Preferences(main).putObjectsArray("oGwHabs00Febibj1W26rOmMi3", ArrayList(listOf("Park;" to "Zwiedzanie;", "Parking;" to "Transport;",
            "Inne;" to null, "Hotele;" to "Noclegi;").mapIndexed { i, (c, t) -> Object().apply { id = i + 1; title = "P$i"; category = c; topcategory = t; image = "-"; dostepnosc = 0 } }))
        main.findViewById<View>(R.id.navigation_guide).performClick()
        val categories = top<ObjectListCategoryFragment>(main).requireView().findViewById<RecyclerView>(R.id.object_category_list_rv)
        // Top categories come in the order of their places, and Inne appears under none of them.
        assertEquals(listOf("Zwiedzanie", "Transport", "Noclegi"), rowTexts(categories, R.id.title))
        tapRow(categories, 0)
        // Zwiedzanie's only category is Park, and Park's only place is P0.
        assertEquals(listOf("Park"), rowTexts(categories, R.id.title))
        tapRow(categories, 0)
        assertEquals(listOf("P0"), rowTexts(top<ObjectListFragment>(main).requireView().findViewById(R.id.objects_list_rv), R.id.home_vertical_view_name))
        main.onBackPressedDispatcher.onBackPressed()
        top<ObjectListCategoryFragment>(main)
        main.onBackPressedDispatcher.onBackPressed()
        // After two backs the top categories show again, and row 1, Transport, holds Parking.
        tapRow(categories, 1)
        assertEquals(listOf("Parking"), rowTexts(categories, R.id.title))
    }
}

/**
 * Walks the guide to Zwiedzanie and then Muzea, checking each level's rows on the way. It returns
 * the museum list fragment on top.
 */
private fun openMuseums(main: MainActivity, search: String? = null): ObjectListFragment {
    main.findViewById<View>(R.id.navigation_guide).performClick()
    val guide = top<ObjectListCategoryFragment>(main).requireView()
    val categories = guide.findViewById<RecyclerView>(R.id.object_category_list_rv)
    // The top categories in the served data.
    assertEquals(listOf("Zwiedzanie", "Gastronomia", "Noclegi"), rowTexts(categories, R.id.title))
    if (search != null) {
        val view = guide.findViewById<SearchView>(R.id.object_category_list_search)
        view.setQuery(search, false)
        assertEquals(listOf("Gastronomia"), rowTexts(categories, R.id.title))
        // The query is cleared so row 0 is Zwiedzanie again.
        view.setQuery("", false)
    }
    tapRow(categories, 0)
    assertEquals(listOf("Zabytki", "Muzea", "Pierniki"), rowTexts(categories, R.id.title))
    tapRow(categories, 1)
    // The type argument of top is taken from the return type, ObjectListFragment.
    return top(main)
}

/**
 * Opens the slide menu of a detail screen, taps its planer_add button and confirms the alert.
 */
private fun addToPlanner(main: MainActivity, detail: View, menu: Int, slide: Int) {
    detail.findViewById<View>(menu).performClick()
    val buttons = detail.findViewById<RecyclerView>(slide)
    // planer_add is the first button only while the item is not yet in the planner.
    assertEquals("planer_add", buttonTypes(buttons)[0])
    tapRow(buttons, 0)
    confirm(main.getString(R.string.planer_object_add_alert_title))
}

/**
 * Waits for an alert, checks its message, presses the positive button and waits until the alert
 * closes.
 */
internal fun confirm(message: String) {
    assertTrue(Start.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
    val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals(message, shadowOf(dialog).message.toString())
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The result is not asserted, so a dialog that stays open does not fail here.
    Start.idleUntil { !dialog.isShowing }
}

/**
 * Reads PlayAudioManager's private mediaPlayer field by reflection; get(null) reads it as a static
 * field.
 */
private fun player(): Any? = PlayAudioManager::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null)

/**
 * The first view of type T under root.
 */
private inline fun <reified T : View> find(root: View): T = views(root).filterIsInstance<T>().first()
