/*
 * Robolectric tests of the waste module: the schedule list, which goes from streets to house
 * numbers to a web page, and the bell's subscription screen. Each test instance holds a DataCopy
 * of the waste data and a Start.Server, and both are closed after the test. deviceId writes a
 * device id into preferences before launch, and the subscription lists then split the streets by
 * that id. openBell reaches the subscription screen through the grid and the list's bell. Three
 * tests start their own HttpServer and point the app at it through the torun.server system
 * property, to get error replies or replies held back.
 */
package pl.renbelio.torun.torunmiasto.mpoModul

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.SearchView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.renbelio.torun.torunmiasto.DataCopy
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.holder
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.rows
import pl.renbelio.torun.torunmiasto.tapGrid
import pl.renbelio.torun.torunmiasto.text
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.fragments.mpoModul.MPOListFragment
import pl.renbelio.torun.torunmiasto.fragments.mpoModul.MPONotificationFragment
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WasteTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own copy. Tests that
     * rewrite files under copy.dir change only this copy.
     */
    private val copy = DataCopy("waste")
    private val server = Start.Server()
    /**
     * The device id that the waste data subscribes to Szeroka and Legionów, as the bell tests
     * expect.
     */
    private val me = "3f1c2a9e-8b4d-4c71-9e2a-5d6b7c8e9f01"

    /**
     * Runs after every test, whether it passed or failed, so the next test starts with a new
     * server and a new data copy.
     */
    @After
    fun stop() {
        server.close()
        copy.close()
    }

    // This device's id as the OneSignal stand-in keeps it.
    private fun deviceId(id: String) = RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
        .edit().putString("userId", id).commit()

    /**
     * Maps every adapter position to its holder's item view and keeps the one whose TextView with
     * this id shows the text. single throws when no row matches or when more than one does.
     */
    private fun RecyclerView.tap(text: String, id: Int) =
        (0 until adapter!!.itemCount).map { holder(this, it).itemView }.single { it.findViewById<TextView>(id).text == text }

    // The waste schedule from the grid, then its bell: the subscriptions screen.
    private fun openBell(main: MainActivity): View {
        tapGrid(main, "Odpady")
        // The bell is on the list fragment, and clicking it puts MPONotificationFragment on top;
        // that fragment's view is returned.
        top<MPOListFragment>(main).requireView().findViewById<View>(R.id.mpo_fragment_bell).performClick()
        return top<MPONotificationFragment>(main).requireView()
    }

    @Test
    fun streetThenHouseNumberShowsItsScheduleAndBackStepsUp() {
        val main = Start.launch()
        tapGrid(main, "Odpady")
        val view = top<MPOListFragment>(main).requireView()
        val rv = view.findViewById<RecyclerView>(R.id.mpo_list_rv)
        // The top level lists streets, and the order is not alphabetical.
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rows(rv, 4).map { it.text(R.id.title) })
        // The filter applies as the query is typed (submit is false) and ignores case, so "sze"
        // keeps only Szeroka.
        view.findViewById<SearchView>(R.id.mpo_list_search).setQuery("sze", false)
        assertEquals(listOf("Szeroka"), rows(rv, 1).map { it.text(R.id.title) })

        // Clicking a street swaps the same RecyclerView's rows for that street's house numbers and
        // puts the street's name in the title.
        holder(rv, 0).itemView.performClick()
        assertEquals(listOf("1", "5", "12A"), rows(rv, 3).map { it.text(R.id.title) })
        assertEquals("Szeroka", view.findViewById<TextView>(R.id.mpo_fragment_title).text.toString())
        // Choosing a house number hides the list and loads that house's schedule into the web
        // view.
        rv.tap("5", R.id.title).performClick()
        val web = view.findViewById<WebView>(R.id.mpo_list_web_view)
        assertTrue(web.isShown && !rv.isShown)
        val page = shadowOf(web).lastLoadedUrl
        // The page address is built on the stub's base URL, so the test can fetch the page itself.
        assertEquals("${server.stub.url}/harmonogramy/49/1203/90102/", page)
        // Reads the page back over HTTP to check that it is the schedule of Szeroka 5.
        assertTrue(URL(page).readText().contains("<h2>Szeroka 5, Toruń</h2>"))

        // Back steps up one level per click: from the page to the house numbers, then to the
        // streets, where the back button is hidden.
        view.findViewById<View>(R.id.mpo_fragment_back).performClick()
        assertEquals(listOf("1", "5", "12A"), rows(rv, 3).map { it.text(R.id.title) })
        assertTrue(!web.isShown)
        view.findViewById<View>(R.id.mpo_fragment_back).performClick()
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rows(rv, 4).map { it.text(R.id.title) })
        assertTrue(!view.findViewById<View>(R.id.mpo_fragment_back).isShown)
    }

    @Test
    fun bellListsMySubscriptionsAndAddAndDeleteFollowTheServer() {
        // Stored before the activity starts, so the id is in place when the subscription screen
        // loads.
        deviceId(me)
        val main = Start.launch()
        val view = openBell(main)
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        // Subscribed streets are listed first, and each row has a delete button.
        assertEquals(listOf("Szeroka", "Legionów"), rows(rv, 2).map { it.text(R.id.name) })
        assertTrue(holder(rv, 0).itemView.findViewById<View>(R.id.delete_mpo_notification).isShown)

        // The add button turns the list into the streets this device has not subscribed to.
        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        assertEquals(listOf("Chełmińska", "Bydgoska"), rows(rv, 2).map { it.text(R.id.name) })
        // "ka" occurs inside both names, so both rows stay: the filter matches substrings.
        view.findViewById<SearchView>(R.id.mpo_notification_search).setQuery("ka", false)
        assertEquals(listOf("Chełmińska", "Bydgoska"), rows(rv, 2).map { it.text(R.id.name) })
        // Adding returns to the subscribed list. Chełmińska lands between Szeroka and Legionów,
        // which follows the street order and not the order of adding.
        holder(rv, 0).itemView.findViewById<View>(R.id.add_mpo_notification).performClick()
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów"), rows(rv, 3).map { it.text(R.id.name) })

        // Deleting Szeroka leaves the other two.
        holder(rv, 0).itemView.findViewById<View>(R.id.delete_mpo_notification).performClick()
        assertEquals(listOf("Chełmińska", "Legionów"), rows(rv, 2).map { it.text(R.id.name) })
    }

    @Test
    fun streetsAreSplitBySubscriptionOfThisDevice() {
        deviceId("a7d2e6b1-4c3f-4e8a-b9d0-1f2e3a4b5c6d")
        val main = Start.launch()
        val view = openBell(main)
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        // Legionów has this device and another; Szeroka only another; the rest none.
        assertEquals(listOf("Legionów"), rows(rv, 1).map { it.text(R.id.name) })
        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        // Szeroka has another device as a subscriber but not this one, so it is still offered for
        // adding. Only this device's id decides the split.
        assertEquals(listOf("Szeroka", "Chełmińska", "Bydgoska"), rows(rv, 3).map { it.text(R.id.name) })
    }

    @Test
    fun categoriesShowAsHashTagsWithoutTheLastSeparator() {
        deviceId(me)
        val main = Start.launch()
        val view = openBell(main)
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        assertEquals(listOf("Szeroka", "Legionów"), rows(rv, 2).map { it.text(R.id.name) })
        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        // Each category gets a leading # and a trailing space, and the last separator adds no
        // empty tag.
        assertEquals(listOf("#Odpady zmieszane #Bioodpady ", "#Odpady zmieszane "), rows(rv, 2).map { it.text(R.id.category) })
    }

    @Test
    fun offlineEachLevelReadsItsOwnCache() {
        val main = Start.launch()
        tapGrid(main, "Odpady")
        var rv = top<MPOListFragment>(main).requireView().findViewById<RecyclerView>(R.id.mpo_list_rv)
        // This online pass visits both levels, which fills the caches that the offline pass reads.
        rows(rv, 4)
        holder(rv, 0).itemView.performClick()
        rows(rv, 3)

        // From here on, ConnectivityManager reports no active network.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The grid is tapped again to open a new list while offline.
        tapGrid(main, "Odpady")
        val view = top<MPOListFragment>(main).requireView()
        rv = view.findViewById(R.id.mpo_list_rv)
        // Both levels show the same rows as online, each level from its own cache.
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rows(rv, 4).map { it.text(R.id.title) })
        holder(rv, 0).itemView.performClick()
        assertEquals(listOf("1", "5", "12A"), rows(rv, 3).map { it.text(R.id.title) })
    }

    @Test
    fun errorStatusesShowTheNoticeOrEmptyViewNotASpinner() {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path is answered with 500, and length -1 means no response body.
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            val main = Start.launch()
            // Set after launch and before the grid tap. The assertions below expect the waste
            // screens' requests to meet the 500 replies.
            System.setProperty("torun.server", "http://127.0.0.1:${failing.address.port}")
            tapGrid(main, "Odpady")
            val list = top<MPOListFragment>(main).requireView()
            // idleUntil's Boolean result is asserted, so a notice that never appears fails the
            // test.
            assertTrue(Start.idleUntil { list.findViewById<View>(R.id.mpo_list_internet).isShown })
            // The spinner must be hidden once the error notice shows.
            assertTrue(!list.findViewById<View>(R.id.mpo_fragment_progressBar).isShown)

            list.findViewById<View>(R.id.mpo_fragment_bell).performClick()
            val view = top<MPONotificationFragment>(main).requireView()
            // The subscription screen answers the same 500 replies with its empty view.
            assertTrue(Start.idleUntil { view.findViewById<View>(R.id.mpo_notification_empty).isShown })
            assertTrue(!view.findViewById<View>(R.id.mpo_notification_progress_bar).isShown)
        } finally {
            // Stopped with no delay inside finally, so a failed assertion does not leave the port
            // bound.
            failing.stop(0)
        }
    }

    @Test
    fun unreadableHouseNumbersShowTheNoticeAndBackShowsTheStreetsWithoutIt() {
        // Written before launch. The house-number reply in the copy now holds {}, which has no
        // house numbers to read.
        File(copy.dir, "ajax/nr_domu.json").writeText("{}")
        val main = Start.launch()
        tapGrid(main, "Odpady")
        val view = top<MPOListFragment>(main).requireView()
        val rv = view.findViewById<RecyclerView>(R.id.mpo_list_rv)
        val notice = view.findViewById<View>(R.id.mpo_list_internet)
        rows(rv, 4)
        holder(rv, 0).itemView.performClick()
        assertTrue(Start.idleUntil { notice.isShown })
        assertTrue(!view.findViewById<View>(R.id.mpo_fragment_progressBar).isShown)

        // Back from the failed level restores the streets and hides the notice.
        view.findViewById<View>(R.id.mpo_fragment_back).performClick()
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rows(rv, 4).map { it.text(R.id.title) })
        assertTrue(!notice.isShown)
    }

    @Test
    fun streetsWithoutAClientsListAreOfferedAndASearchWithoutMatchesCanBeChanged() {
        deviceId(me)
        val streets = File(copy.dir, "get-streets.json")
        // Deletes every `, "clients": []` entry, so streets with no subscribers lose the key
        // entirely instead of carrying an empty list.
        streets.writeText(streets.readText().replace(Regex(""",\s*"clients": \[]"""), ""))
        val main = Start.launch()
        val view = openBell(main)
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        // The rows match those of the bell test, so a street with no clients key counts as having
        // no subscribers.
        assertEquals(listOf("Szeroka", "Legionów"), rows(rv, 2).map { it.text(R.id.name) })
        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        assertEquals(listOf("Chełmińska", "Bydgoska"), rows(rv, 2).map { it.text(R.id.name) })

        val search = view.findViewById<SearchView>(R.id.mpo_notification_search)
        // "xyz" matches nothing, which shows the clear block.
        search.setQuery("xyz", false)
        assertTrue(Start.idleUntil { view.findViewById<View>(R.id.mpo_notification_clear_block).isShown })
        // The search field stays visible beside the clear block, so the query can still be
        // changed.
        assertTrue(search.isShown)
        search.setQuery("by", false)
        assertEquals(listOf("Bydgoska"), rows(rv, 1).map { it.text(R.id.name) })
    }

    @Test
    fun repliesThatArriveAfterLeavingTheScreensAreDropped() {
        // Holds every reply except the street list until countDown.
        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool gives each exchange its own thread. Otherwise the handler blocked on the
        // latch would also hold up the /get-streets request.
        slow.executor = Executors.newCachedThreadPool()
        // /get-streets answers at once with one street that has no clients. Every other path waits
        // for the latch and then answers with a single record.
        slow.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/get-streets") {
                """[{"id":2,"name":"Chełmińska","categories":"Bioodpady;","date":"2025-06-04 07:00","clients":[]}]"""
            } else {
                release.await()
                """[{"pk":"1201","nazwa":"Szeroka"}]"""
            }.toByteArray()
            // The body length is known in advance, so it is sent as the content length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        slow.start()
        try {
            val main = Start.launch()
            // Set after launch so the subscription screen's requests reach this slow server.
            System.setProperty("torun.server", "http://127.0.0.1:${slow.address.port}")
            val view = openBell(main)
            view.findViewById<View>(R.id.mpo_notification_add).performClick()
            val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
            // Tapping add on the only row, Chełmińska, starts a request that the handler holds.
            rows(rv, 1)[0].findViewById<View>(R.id.add_mpo_notification).performClick()

            // Two system backs, each waited for, leave the subscription screen and then the list
            // while the reply is still held.
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(Start.idleUntil { last(main) is MPOListFragment })
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(Start.idleUntil { last(main) !is MPOListFragment })
            // Only now does the held request get its reply.
            release.countDown()
            // The condition never holds, so this idles for its whole bound and lets the late reply
            // be delivered to screens that are gone. The test passes if nothing throws.
            Start.idleUntil(3) { false }
        } finally {
            // Runs again in case an assertion failed before release. countDown on a zero count
            // does nothing.
            release.countDown()
            slow.stop(0)
        }
    }
}
