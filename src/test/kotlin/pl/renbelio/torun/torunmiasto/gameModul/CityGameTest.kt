/*
 * Drives the city game screens end to end in Robolectric against a per-test Start.Server: the
 * games list with its category filter, sort and search, the choice between download and online,
 * the game map and its stats, and a point's detail with a quiz or a QR task. The private helpers
 * form the path the tests take: openList reaches the list, openPoint picks a game in online mode,
 * pointFromMap goes from the map through stats to a point, and leave backs out to the list. played
 * gathers media sources through resetMedia before each test, and playing reads PlayAudioManager's
 * player by reflection.
 */
package pl.renbelio.torun.torunmiasto.gameModul

import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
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
import pl.renbelio.torun.torunmiasto.click
import pl.renbelio.torun.torunmiasto.download
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.resetMedia
import pl.renbelio.torun.torunmiasto.rows
import pl.renbelio.torun.torunmiasto.shows
import pl.renbelio.torun.torunmiasto.tapGrid
import pl.renbelio.torun.torunmiasto.text
import pl.renbelio.torun.torunmiasto.toggle
import pl.renbelio.torun.torunmiasto.until
import pl.renbelio.torun.torunmiasto.fragments.gameModul.CityGameDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.gameModul.CityGameListFragment
import pl.renbelio.torun.torunmiasto.fragments.gameModul.CityGameMapFragment
import pl.renbelio.torun.torunmiasto.fragments.gameModul.CityGameStatsFragment
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CityGameTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop
     * closes.
     */
    private val server = Start.Server()
    /**
     * Filled through resetMedia before each test; later compared with the sources the player
     * opened.
     */
    private val played = ArrayList<DataSource>()

    @Before
    fun media() = resetMedia(played)

    @After
    fun stop() = server.close()

    @Test
    fun gameFromTheGridToAnsweredQuizAndItsDetails() {
        val main = openList()
        val list = games(main)
        // The filter panel lists three categories in this order. Toggling index 2, Gastronomia,
        // and pressing sort leaves only Piernikowy szlak.
        click(last(main)!!.requireView(), R.id.city_game_list_filter)
        val categories = last(main)!!.requireView().findViewById<RecyclerView>(R.id.city_game_list_cat_rv)
        assertEquals(listOf("Rodzina", "Zwiedzanie", "Gastronomia"), rows(categories).map { it.findViewById<TextView>(R.id.categoryName).text.toString() })
        toggle(categories, 2)
        click(last(main)!!.requireView(), R.id.city_game_list_sort_btn)
        shows(list, "Piernikowy szlak")
        // The search matches against both games, not just the filtered one: "tajem" finds
        // Tajemnice Starówki even though the Gastronomia filter hid it, and an empty query shows
        // both again.
        val search = last(main)!!.requireView().findViewById<SearchView>(R.id.city_game_list_search)
        search.setQuery("tajem", false)
        shows(list, "Tajemnice Starówki")
        search.setQuery("", false)
        shows(list, "Tajemnice Starówki", "Piernikowy szlak")
        // Repeating the query after clearing checks that the search still filters once it has been
        // emptied.
        search.setQuery("tajem", false)
        shows(list, "Tajemnice Starówki")

        // Opening the first game reaches the map after a download whose result holds two entries.
        rows(list)[0].performClick()
        assertEquals(2, download<CityGameMapFragment>(main).size)
        // Before any answer, the map carries one marker per point, and the first point's stats row
        // reads as locked.
        val detail = pointFromMap(main, 0) { map ->
            assertEquals(listOf("Ratusz Staromiejski", "Krzywa Wieża"), map.markers.map { it.title })
            assertEquals(listOf("0. Ratusz Staromiejski", "Punkt zablokowany"), Start.texts(rows(stats(main))[0]).take(2))
        }
        assertEquals("W którym wieku rozpoczęto budowę Ratusza Staromiejskiego?", detail.text(R.id.city_game_detail_wrap_question_title))
        assertEquals("Odpowiedz na pytanie i zdobądź 10 pkt", detail.text(R.id.city_game_detail_wrap_question_desc))
        assertEquals("W XIII wieku", detail.text(R.id.city_game_detail_wrap_question_button_A))
        // Only A is the right answer here, so the description switches to the success text.
        click(detail, R.id.city_game_detail_wrap_question_button_A)
        assertEquals("Brawo! Dobra odpowiedź.", detail.text(R.id.city_game_detail_wrap_question_desc))

        // The detail section appears only after the answer, and its audio reports a length of
        // 01:01.
        assertTrue(until { detail.findViewById<View>(R.id.city_game_detail_wrap_detail).isShown && detail.text(R.id.city_game_detail_all_time) == "01:01" })
        assertEquals("Ratusz Staromiejski", detail.text(R.id.fragment_city_game_detail_name))
        assertEquals("Moje punkty: 10", detail.text(R.id.city_game_detail_stats_text))
        // The only source played is the file in the game's external files folder, so the first
        // game's audio comes from its download rather than from the server.
        assertEquals(listOf(DataSource.toDataSource(File(main.getExternalFilesDir(null), "CityGame1/Toruń1.101.mp3").absolutePath)), played.distinct())
    }

    @Test
    fun aSecondGameDownloadsOnlyItsOwnFiles() {
        // After the first game's download, backing out and opening the second game yields one
        // entry, and CityGame2 then holds only Toruń2.201.mp3, so no file of the first game lands
        // there.
        val main = openList()
        rows(games(main))[0].performClick()
        assertEquals(2, download<CityGameMapFragment>(main).size)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { last(main) is CityGameListFragment && games(main).childCount == 2 })
        rows(games(main))[1].performClick()
        assertEquals(1, download<CityGameMapFragment>(main).size)
        assertEquals(listOf("Toruń2.201.mp3"), File(main.getExternalFilesDir(null), "CityGame2").list()!!.toList())
    }

    @Test
    fun onlyTheRightAnswerScores() {
        val main = openList()
        // Point 0 of game 0 is the quiz. B is wrong, so the description shows the failure text and
        // the score stays 0 once the detail section appears.
        var detail = openPoint(main, 0, 0)
        click(detail, R.id.city_game_detail_wrap_question_button_B)
        assertEquals("Niestety, zła odpowiedź.", detail.text(R.id.city_game_detail_wrap_question_desc))
        assertTrue(until { detail.text(R.id.city_game_detail_stats_text) == "Moje punkty: 0" && detail.findViewById<View>(R.id.city_game_detail_wrap_detail).isShown })
        leave(main)

        // The first point of game 1 gives 15 for the right answer rather than 10, so the points
        // come from each game's data.
        detail = openPoint(main, 1, 0)
        click(detail, R.id.city_game_detail_wrap_question_button_A)
        assertTrue(until { detail.text(R.id.city_game_detail_stats_text) == "Moje punkty: 15" })
    }

    @Test
    fun onlyTheMatchingQrCodeScoresAndCancelLosesThePoint() {
        val main = openList()
        // Point 1 of game 0 is the QR task, worth 20.
        var detail = openPoint(main, 0, 1)
        assertEquals("Zeskanuj kod QR i zdobądź 20 pkt", detail.text(R.id.city_game_detail_wrap_qr_desk))
        // A code that does not match this point changes nothing: the prompt stays and no answer is
        // counted.
        scan(detail, "TORUN-RATUSZ")
        assertEquals("Zeskanuj kod QR i zdobądź 20 pkt", detail.text(R.id.city_game_detail_wrap_qr_desk))
        // Cancel counts as a wrong answer, and the point scores 0.
        click(detail, R.id.city_game_detail_wrap_cancel)
        assertEquals("Niestety, zła odpowiedź.", detail.text(R.id.city_game_detail_wrap_qr_desk))
        assertTrue(until { detail.text(R.id.city_game_detail_stats_text) == "Moje punkty: 0" && detail.findViewById<View>(R.id.city_game_detail_wrap_detail).isShown })
        leave(main)

        // Reopened from the list, the same point accepts a scan again. A wrong code followed by
        // the matching one scores the full 20.
        detail = openPoint(main, 0, 1)
        scan(detail, "TORUN-RATUSZ")
        scan(detail, "TORUN-KRZYWA-WIEZA")
        assertEquals("Brawo! Dobra odpowiedź.", detail.text(R.id.city_game_detail_wrap_qr_desk))
        assertTrue(until { detail.text(R.id.city_game_detail_stats_text) == "Moje punkty: 20" })
    }

    @Test
    fun offlineTheCachedGamesFilterByTheCachedCategories() {
        val main = openList()
        // With the network gone, openList runs on the same activity, so the list can only come
        // from what the first, online visit left behind.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openList(main)
        click(last(main)!!.requireView(), R.id.city_game_list_filter)
        val categories = last(main)!!.requireView().findViewById<RecyclerView>(R.id.city_game_list_cat_rv)
        // The categories also come from that earlier visit; the wait covers them appearing after
        // the panel opens.
        assertTrue(until { categories.childCount == 3 })
        toggle(categories, 2)
        click(last(main)!!.requireView(), R.id.city_game_list_sort_btn)
        shows(games(main), "Piernikowy szlak")
        click(last(main)!!.requireView(), R.id.city_game_list_filter)
        // Toggling Rodzina adds it to Gastronomia, so both games show: selections add up rather
        // than replace each other.
        toggle(categories, 0)
        click(last(main)!!.requireView(), R.id.city_game_list_sort_btn)
        shows(games(main), "Tajemnice Starówki", "Piernikowy szlak")
    }

    @Test
    fun withNeitherNetworkNorCachedGamesTheFilterPanelStillWorks() {
        // A fresh activity has never loaded any games, so offline the list shows its empty view.
        val main = Start.launch()
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapGrid(main, "Gra miejska")
        assertTrue(until { last(main) is CityGameListFragment && last(main)!!.view?.findViewById<View>(R.id.city_game_list_empty)?.isShown == true })
        // The panel is reopened before each button, as the other tests do after sort; neither
        // button may disturb the empty state.
        for (button in listOf(R.id.city_game_list_sort_btn, R.id.city_game_list_clear_button)) {
            click(last(main)!!.requireView(), R.id.city_game_list_filter)
            click(last(main)!!.requireView(), button)
        }
        assertTrue(last(main)!!.requireView().findViewById<View>(R.id.city_game_list_empty).isShown)
    }

    @Test
    fun leavingByTheSystemBackSkipsTheLateSwitchAndStopsTheAudio() {
        val main = openList()
        // Back is pressed right after the answer, before the detail section switches in. Idling
        // three seconds lets any delayed step run, and the stats row lookup that follows still
        // needs the stats screen on top.
        click(openPoint(main, 0, 0), R.id.city_game_detail_wrap_question_button_A)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { last(main) is CityGameStatsFragment })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // Reopening the point starts its audio, and the system back must stop it.
        rows(stats(main))[0].performClick()
        assertTrue(until { last(main) is CityGameDetailFragment && playing() })
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { last(main) is CityGameStatsFragment })
        assertFalse(playing())
    }

    /**
     * Reads the static mediaPlayer field by reflection; a null player counts as not playing.
     */
    private fun playing() = (PlayAudioManager::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null) as MediaPlayer?)?.isPlaying == true

    /**
     * Reuses a started activity when one is given, so a test can change the network and reopen the
     * list on it. Waits until both games are laid out.
     */
    private fun openList(started: MainActivity? = null): MainActivity {
        val main = started ?: Start.launch()
        tapGrid(main, "Gra miejska")
        assertTrue(until { (last(main) as? CityGameListFragment)?.view?.findViewById<RecyclerView>(R.id.city_game_list_rv)?.childCount == 2 })
        return main
    }

    // From the games list: the game's row and "online", then its map.
    private fun openPoint(main: MainActivity, game: Int, point: Int, onTheWay: (MapboxMap) -> Unit = {}): View {
        // The game row opens the downloader dialog. Choosing online goes on to the map without the
        // download wait that the first two tests make.
        rows(games(main))[game].performClick()
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.downloader_button_online)
        return pointFromMap(main, point, onTheWay)
    }

    // From the game's map: its stats and the point's row.
    private fun pointFromMap(main: MainActivity, point: Int, onTheWay: (MapboxMap) -> Unit): View {
        // getMapAsync hands the map over later, so the helper waits for it and for its markers
        // before moving on.
        assertTrue(until { last(main) is CityGameMapFragment && last(main)?.view != null })
        var map: MapboxMap? = null
        last(main)!!.requireView().findViewById<MapView>(R.id.fragment_city_game_map).getMapAsync { map = it }
        assertTrue(until { map != null && map!!.markers.isNotEmpty() })
        // The stats button opens the point list, and the wait covers its rows being laid out.
        click(last(main)!!.requireView(), R.id.fragment_city_game_map_stats)
        assertTrue(until { last(main) is CityGameStatsFragment && stats(main).childCount > 0 })
        // onTheWay runs on the stats screen with the map, for checks made before a point opens.
        onTheWay(map!!)
        rows(stats(main))[point].performClick()
        assertTrue(until { last(main) is CityGameDetailFragment && last(main)?.view != null })
        return last(main)!!.requireView()
    }

    // Back from the point, its stats and its map to the games list.
    private fun leave(main: MainActivity) {
        // One back per screen, each one waited on so that the next back acts on the expected
        // fragment.
        for (screen in listOf(CityGameStatsFragment::class, CityGameMapFragment::class, CityGameListFragment::class)) {
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(until { screen.isInstance(last(main)) })
        }
    }

    // Delivers a decoded QR text to the camera view as its decoder does.
    private fun scan(detail: View, text: String) {
        // resultHandler is private in BarcodeView. Posting zxing_decode_succeeded to it with a QR
        // BarcodeResult follows the route a real decode takes, and idling the main looper delivers
        // it. The Result carries no raw bytes or points, and the BarcodeResult no source data.
        val view = detail.findViewById<DecoratedBarcodeView>(R.id.city_game_detail_wrap_qr_view_qr).barcodeView
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both lists are looked up from the top fragment on each call, since the fragment and its view
     * change with every screen.
     */
    private fun games(main: MainActivity) = last(main)!!.requireView().findViewById<RecyclerView>(R.id.city_game_list_rv)

    private fun stats(main: MainActivity) = last(main)!!.requireView().findViewById<RecyclerView>(R.id.city_game_stats_rv)
}
