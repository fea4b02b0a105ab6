package pl.renbelio.torun.torunmiasto.mpoModul

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.SearchView
import android.widget.TextView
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
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.mpoModul.MPOListFragment
import pl.renbelio.torun.torunmiasto.fragments.mpoModul.MPONotificationFragment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WasteTest {

    private val server = Start.Server()
    private val me = "3f1c2a9e-8b4d-4c71-9e2a-5d6b7c8e9f01"

    @After
    fun stop() = server.close()

    // This device's id as the OneSignal stand-in keeps it.
    private fun deviceId(id: String) = RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
        .edit().putString("userId", id).commit()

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

    // The rows of the list once it holds the expected number of them.
    private fun RecyclerView.rows(count: Int, id: Int): List<String> {
        check(Start.idleUntil { isShown && adapter?.itemCount == count && childCount == count }) { "not $count rows" }
        return (0 until count).map { row(it).findViewById<TextView>(id).text.toString() }
    }

    private fun RecyclerView.tap(text: String, id: Int) =
        (0 until adapter!!.itemCount).map { row(it) }.single { it.findViewById<TextView>(id).text == text }

    @Test
    fun streetThenHouseNumberShowsItsScheduleAndBackStepsUp() {
        val main = Start.launch()
        main.tapGrid("Odpady")
        val view = main.shown<MPOListFragment>()
        val rv = view.findViewById<RecyclerView>(R.id.mpo_list_rv)
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rv.rows(4, R.id.title))
        view.findViewById<SearchView>(R.id.mpo_list_search).setQuery("sze", false)
        assertEquals(listOf("Szeroka"), rv.rows(1, R.id.title))

        rv.row(0).performClick()
        assertEquals(listOf("1", "5", "12A"), rv.rows(3, R.id.title))
        assertEquals("Szeroka", view.findViewById<TextView>(R.id.mpo_fragment_title).text.toString())
        rv.tap("5", R.id.title).performClick()
        val web = view.findViewById<WebView>(R.id.mpo_list_web_view)
        assertTrue(web.isShown && !rv.isShown)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals("${server.stub.url}/harmonogramy/49/1203/90102/", page)
        assertTrue(URL(page).readText().contains("<h2>Szeroka 5, Toruń</h2>"))

        view.findViewById<View>(R.id.mpo_fragment_back).performClick()
        assertEquals(listOf("1", "5", "12A"), rv.rows(3, R.id.title))
        assertTrue(!web.isShown)
        view.findViewById<View>(R.id.mpo_fragment_back).performClick()
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rv.rows(4, R.id.title))
        assertTrue(!view.findViewById<View>(R.id.mpo_fragment_back).isShown)
    }

    @Test
    fun bellListsMySubscriptionsAndAddAndDeleteFollowTheServer() {
        deviceId(me)
        val main = Start.launch()
        main.tapGrid("Odpady")
        main.shown<MPOListFragment>().findViewById<View>(R.id.mpo_fragment_bell).performClick()
        val view = main.shown<MPONotificationFragment>()
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        assertEquals(listOf("Szeroka", "Legionów"), rv.rows(2, R.id.name))
        assertTrue(rv.row(0).findViewById<View>(R.id.delete_mpo_notification).isShown)

        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        assertEquals(listOf("Chełmińska", "Bydgoska"), rv.rows(2, R.id.name))
        view.findViewById<SearchView>(R.id.mpo_notification_search).setQuery("ka", false)
        assertEquals(listOf("Chełmińska", "Bydgoska"), rv.rows(2, R.id.name))
        rv.row(0).findViewById<View>(R.id.add_mpo_notification).performClick()
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów"), rv.rows(3, R.id.name))

        rv.row(0).findViewById<View>(R.id.delete_mpo_notification).performClick()
        assertEquals(listOf("Chełmińska", "Legionów"), rv.rows(2, R.id.name))
    }

    @Test
    fun streetsAreSplitBySubscriptionOfThisDevice() {
        deviceId("a7d2e6b1-4c3f-4e8a-b9d0-1f2e3a4b5c6d")
        val main = Start.launch()
        main.tapGrid("Odpady")
        main.shown<MPOListFragment>().findViewById<View>(R.id.mpo_fragment_bell).performClick()
        val view = main.shown<MPONotificationFragment>()
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        // Legionów has this device and another; Szeroka only another; the rest none.
        assertEquals(listOf("Legionów"), rv.rows(1, R.id.name))
        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        assertEquals(listOf("Szeroka", "Chełmińska", "Bydgoska"), rv.rows(3, R.id.name))
    }

    @Test
    fun categoriesShowAsHashTagsWithoutTheLastSeparator() {
        deviceId(me)
        val main = Start.launch()
        main.tapGrid("Odpady")
        main.shown<MPOListFragment>().findViewById<View>(R.id.mpo_fragment_bell).performClick()
        val view = main.shown<MPONotificationFragment>()
        view.findViewById<View>(R.id.mpo_notification_add).performClick()
        val rv = view.findViewById<RecyclerView>(R.id.mpo_notification_rv)
        assertEquals(listOf("#Odpady zmieszane #Bioodpady ", "#Odpady zmieszane "), rv.rows(2, R.id.category))
    }

    @Test
    fun offlineEachLevelReadsItsOwnCache() {
        val main = Start.launch()
        main.tapGrid("Odpady")
        var rv = main.shown<MPOListFragment>().findViewById<RecyclerView>(R.id.mpo_list_rv)
        rv.rows(4, R.id.title)
        rv.row(0).performClick()
        rv.rows(3, R.id.title)

        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.tapGrid("Odpady")
        val view = main.shown<MPOListFragment>()
        rv = view.findViewById(R.id.mpo_list_rv)
        assertEquals(listOf("Szeroka", "Chełmińska", "Legionów", "Bydgoska"), rv.rows(4, R.id.title))
        rv.row(0).performClick()
        assertEquals(listOf("1", "5", "12A"), rv.rows(3, R.id.title))
    }
}
