/*
 * Drives the audio guide tab end to end: guide list filtering and search, downloading a guide's
 * audio, map markers, the point list with distances and sorting, playback on the detail screen,
 * the per-guide downloaded flag, and online streaming. openList opens the tab, simulates a GPS
 * position and waits for two guide rows. map waits for the map fragment and its markers, and
 * openPoint and back move between screens. Before each test, resetMedia clears played and has it
 * record the data source of each playback. Each test's server is closed in stop.
 */
package pl.renbelio.torun.torunmiasto.audioguideModul

import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.util.DataSource
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.clearFix
import pl.renbelio.torun.torunmiasto.click
import pl.renbelio.torun.torunmiasto.download
import pl.renbelio.torun.torunmiasto.fix
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.resetMedia
import pl.renbelio.torun.torunmiasto.rows
import pl.renbelio.torun.torunmiasto.shows
import pl.renbelio.torun.torunmiasto.toggle
import pl.renbelio.torun.torunmiasto.until
import pl.renbelio.torun.torunmiasto.fragments.audioguideModul.AudioGuideDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.audioguideModul.AudioGuideListFragment
import pl.renbelio.torun.torunmiasto.fragments.audioguideModul.AudioGuideListPointFragment
import pl.renbelio.torun.torunmiasto.fragments.audioguideModul.AudioGuideMapFragment
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.Preferences
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AudioGuideTest {

    private val server = Start.Server()
    /**
     * Filled through resetMedia with every data source the player is given. Tests compare its
     * distinct or last entries.
     */
    private val played = ArrayList<DataSource>()

    @Before
    fun media() = resetMedia(played)

    @After
    fun stop() = server.close()

    @Test
    fun guideFromTheListIsDownloadedAndItsPointPlaysTheFile() {
        val main = openList()
        // The top fragment changes after clicks, so each step reads last(main) again instead of
        // keeping a reference.
        val list = last(main)!!.requireView().findViewById<RecyclerView>(R.id.audio_guide_list_rv)
        shows(list, "Śladami Kopernika", "Gotyckie kościoły Torunia")

        click(last(main)!!.requireView(), R.id.audio_guide_list_filter)
        val categories = last(main)!!.requireView().findViewById<RecyclerView>(R.id.audio_guide_list_cat_rv)
        // The select-all row comes first, ahead of the three categories.
        assertEquals(listOf("Zaznacz wszystkie", "Historia", "Zabytki", "Architektura"), rows(categories).map { it.findViewById<TextView>(R.id.categoryName).text.toString() })
        click(last(main)!!.requireView(), R.id.audio_guide_list_sort_btn)
        shows(list, "Śladami Kopernika", "Gotyckie kościoły Torunia")
        click(last(main)!!.requireView(), R.id.audio_guide_list_filter)
        toggle(categories, 0)
        // After toggling row 0 and row 3 (Architektura) and applying with the sort button, only
        // the church guide is left.
        toggle(categories, 3)
        click(last(main)!!.requireView(), R.id.audio_guide_list_sort_btn)
        shows(list, "Gotyckie kościoły Torunia")

        val search = last(main)!!.requireView().findViewById<SearchView>(R.id.audio_guide_list_search)
        // The lowercase fragment "kopern" matches "Śladami Kopernika", so the search ignores case
        // and matches inside titles. An empty query brings both rows back.
        search.setQuery("kopern", false)
        shows(list, "Śladami Kopernika")
        search.setQuery("", false)
        shows(list, "Śladami Kopernika", "Gotyckie kościoły Torunia")
        search.setQuery("kopern", false)
        shows(list, "Śladami Kopernika")
        rows(list)[0].performClick()
        val fetched = download<AudioGuideMapFragment>(main)
        // The same served file is fetched three times, once per point. It is stored as
        // AudioGuide1/Toruń1.<id>.mp3 for ids 11, 12 and 13, and each copy must be non-empty.
        assertEquals(List(3) { server.stub.url.trimEnd('/') + "/files/audio/przewodnik.mp3" }, fetched)
        val dir = main.getExternalFilesDir(null)!!
        assertTrue(listOf(11, 12, 13).all { File(dir, "AudioGuide1/Toruń1.$it.mp3").length() > 0 })

        val map = map(main)
        assertEquals(listOf("Dom Mikołaja Kopernika", "Pomnik Kopernika", "Kościół św. Janów"), map.markers.map { it.title })
        click(last(main)!!.requireView(), R.id.fragment_audio_guide_map_list)
        assertTrue(until { last(main) is AudioGuideListPointFragment && last(main)?.view != null })
        val points = last(main)!!.requireView().findViewById<RecyclerView>(R.id.fragment_audio_point_list_rv)
        assertTrue(until { points.childCount == 3 })
        // Points are numbered from 0. The distance has two decimals in km and is measured from the
        // position openList simulated, giving 0.27 km for the first point.
        assertEquals(listOf("0. Dom Mikołaja Kopernika", "Odległość: 0.27 km"), Start.texts(rows(points)[0]).take(2))

        rows(points)[0].performClick()
        assertTrue(until { last(main) is AudioGuideDetailFragment && last(main)?.view != null })
        val detail = last(main)!!.requireView()
        // The total time "01:01" appears only once the player has read the file, so until waits
        // for it before the other checks.
        assertTrue(until { detail.findViewById<TextView>(R.id.fragment_audio_guide_detail_all_time).text == "01:01" })
        assertEquals("Dom Mikołaja Kopernika", detail.findViewById<TextView>(R.id.fragment_audio_guide_detail_name).text)
        // distinct() allows the same source to be set more than once, but only the local file of
        // point 11 may have been played.
        assertEquals(listOf(DataSource.toDataSource(File(dir, "AudioGuide1/Toruń1.11.mp3").absolutePath)), played.distinct())
        click(detail, R.id.audio_guide_detail_burger)
        val buttons = detail.findViewById<RecyclerView>(R.id.audio_guide_detail_top_slide_recycler_view)
        assertTrue(buttons.isShown && buttons.adapter!!.itemCount == 3)
        main.onBackPressedDispatcher.onBackPressed() // system back stops the audio as the screen's back button does
        assertTrue(until { last(main) is AudioGuideListPointFragment })
        // Reads PlayAudioManager's private static mediaPlayer by reflection. The check passes if
        // it is null or not playing.
        assertFalse((PlayAudioManager::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null) as MediaPlayer?)?.isPlaying == true)
    }

    @Test
    fun pointsSortByTheirDistanceInKilometres() {
        // Clears any earlier fix so the distances below come only from the position fix sets.
        clearFix()
        val main = openList()
        rows(guides(main))[0].performClick()
        // Choosing online in the download dialog opens the map without downloading the guide.
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.downloader_button_online)
        map(main)
        fix(53.009, 18.753) // about 10 km east: two points are nearer than 10 km, one is farther
        click(last(main)!!.requireView(), R.id.fragment_audio_guide_map_list)
        assertTrue(until { last(main) is AudioGuideListPointFragment && last(main)?.view != null })
        val points = last(main)!!.requireView().findViewById<RecyclerView>(R.id.fragment_audio_point_list_rv)
        // Sorting by distance puts the point at 9.88 km first, then 9.97 and 10.07 km, which
        // reverses their numbered order.
        click(last(main)!!.requireView(), R.id.fragment_audio_point_list_sort_distance)
        assertEquals(listOf("2. Kościół św. Janów", "Odległość: 9.88 km", "1. Pomnik Kopernika", "Odległość: 9.97 km", "0. Dom Mikołaja Kopernika", "Odległość: 10.07 km"),
            rows(points, 3).flatMap { Start.texts(it).take(2) })
    }

    @Test
    fun theDownloadedFlagIsKeptPerGuide() {
        val main = openList()
        rows(guides(main))[0].performClick()
        assertEquals(3, download<AudioGuideMapFragment>(main).size)
        map(main)
        back(main)

        // The dialog from the first guide's download is kept. Opening that guide again must go
        // straight to the map with no newer dialog, because its flag is set.
        val dialog = ShadowDialog.getLatestDialog()
        rows(guides(main))[0].performClick()
        assertTrue(until { last(main) is AudioGuideMapFragment })
        assertTrue(dialog === ShadowDialog.getLatestDialog())
        back(main)

        rows(guides(main))[1].performClick()
        // The second guide was never downloaded, so it brings a new dialog and fetches two files.
        assertFalse(dialog === ShadowDialog.getLatestDialog())
        assertEquals(2, download<AudioGuideMapFragment>(main).size)
        val preferences = Preferences(main)
        // One boolean is kept per guide. Its key joins "AudioGuide", the guide's number and its
        // title.
        assertTrue(preferences.getBoolean("AudioGuide1Śladami Kopernika") && preferences.getBoolean("AudioGuide2Gotyckie kościoły Torunia"))
    }

    @Test
    fun audioStreamsWhenChosenOnlineAndPlaysTheFileOfADownloadedGuide() {
        val main = openList()
        rows(guides(main))[1].performClick()
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.downloader_button_online)
        openPoint(main, map(main), "Kościół św. Jakuba")
        // The expected streamed address has two slashes before files, so the online path must be
        // built exactly this way for the assert to hold.
        assertEquals(DataSource.toDataSource(server.stub.url.trimEnd('/') + "//files/audio/przewodnik.mp3"), played.last())
        click(last(main)!!.requireView(), R.id.audio_guide_detail_back)
        back(main)
        rows(guides(main))[0].performClick()
        download<AudioGuideMapFragment>(main)

        // With no active network the app sees itself as offline. openList then reuses the same
        // activity.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openList(main)
        shows(guides(main), "Śladami Kopernika", "Gotyckie kościoły Torunia")
        rows(guides(main))[1].performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        click(dialog, R.id.downloader_button_online)
        // Choosing online while offline shows the no-internet panel in the dialog instead of
        // opening the map.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.downloader_internet_wrap).visibility)
        rows(guides(main))[0].performClick()
        openPoint(main, map(main), "Pomnik Kopernika")
        // The downloaded guide still opens offline and plays the local file of point 12.
        assertEquals(DataSource.toDataSource(File(main.getExternalFilesDir(null), "AudioGuide1/Toruń1.12.mp3").absolutePath), played.last())
    }

    /**
     * Reuses the given activity or launches one. The simulated position 53.0103, 18.6048 is the
     * one the 0.27 km distance is measured from.
     */
    private fun openList(started: MainActivity? = null): MainActivity {
        val main = started ?: Start.launch()
        main.findViewById<View>(R.id.navigation_audioguide).performClick()
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.0103; longitude = 18.6048; time = System.currentTimeMillis()
        })
        assertTrue(until { (last(main) as? AudioGuideListFragment)?.view?.findViewById<RecyclerView>(R.id.audio_guide_list_rv)?.childCount == 2 })
        return main
    }

    private fun map(main: MainActivity): MapboxMap {
        assertTrue(until { last(main) is AudioGuideMapFragment && last(main)?.view != null })
        var map: MapboxMap? = null
        // getMapAsync delivers the map in a callback, so map is set later and polled below until
        // markers are loaded.
        last(main)!!.requireView().findViewById<MapView>(R.id.fragment_audio_guide_map).getMapAsync { map = it }
        assertTrue(until { map != null && map!!.markers.isNotEmpty() })
        return map!!
    }

    // Taps the point's marker, then its info window.
    private fun openPoint(main: MainActivity, map: MapboxMap, title: String) {
        // The marker's map position is projected to screen pixels, and a down and up at that point
        // make the MapView treat it as a tap and open the info window. The final wait also needs
        // PlayAudioManager.isPlay to be true.
        val view = last(main)!!.requireView().findViewById<MapView>(R.id.fragment_audio_guide_map)
        val at = map.projection.toScreenLocation(map.markers.single { it.title == title }.position)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0))
        view.infoWindow.performClick()
        assertTrue(until { last(main) is AudioGuideDetailFragment && last(main)?.view != null && PlayAudioManager.isPlay })
    }

    private fun back(main: MainActivity) {
        main.onBackPressedDispatcher.onBackPressed()
        // Returns only once the guide list is again the top fragment, so callers can read its
        // rows.
        assertTrue(until { last(main) is AudioGuideListFragment })
    }

    private fun guides(main: MainActivity) = last(main)!!.requireView().findViewById<RecyclerView>(R.id.audio_guide_list_rv)
}
