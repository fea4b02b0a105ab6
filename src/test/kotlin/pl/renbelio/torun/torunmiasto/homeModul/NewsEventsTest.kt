package pl.renbelio.torun.torunmiasto.homeModul

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.CalendarView
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.fragments.WebViewFragment
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.EventDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.EventsListFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.NewsDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.NewsListFragment
import pl.renbelio.torun.torunmiasto.fragments.planerModul.PlanerFragment
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class NewsEventsTest {

    private val server = Start.Server()
    private val played = ArrayList<DataSource>()

    @Before
    fun media() {
        PlayAudioManager.killMediaPlayer()
        PlayAudioManager.isPlay = false
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(61000, 0) }
    }

    @After
    fun stop() = server.close()

    @Test
    fun newsFromHomeToAnItemWithAudioGalleryButtonsAndMoreNews() {
        val main = openNews()
        search(main, R.id.news_list_search, "rejs")
        shows(list(main, R.id.news_list_rv), "Rusza sezon rejsów po Wiśle")
        rows(list(main, R.id.news_list_rv))[0].performClick()
        var detail = screen(main, NewsDetailFragment::class.java)
        assertEquals("Rusza sezon rejsów po ...", text(detail, R.id.news_detail_title))
        assertEquals("#Turystyka #Rekreacja ", text(detail, R.id.news_detail_text_1))
        assertEquals("Dodano: 2025-05-10 09:30:00", text(detail, R.id.news_detail_text_3))

        click(detail, R.id.news_detail_audio_button)
        click(detail, R.id.news_detail_play_pause)
        assertTrue(until { text(detail, R.id.news_detail_all_time) == "01:01" && text(detail, R.id.news_detail_current_time) != "00:00" })
        assertEquals(listOf(DataSource.toDataSource(server.stub.url.trimEnd('/') + "//files/audio/przewodnik.mp3")), played.distinct())
        click(detail, R.id.news_detail_play_pause)
        assertFalse(PlayAudioManager.isPlay)

        click(detail, R.id.news_detail_gallery_button)
        assertEquals(2, galleryPages(main))

        click(detail, R.id.news_detail_menu)
        val buttons = list(detail, R.id.news_detail_slide_rv)
        assertEquals(listOf("www", "share"), types(buttons))
        rows(buttons)[0].performClick()
        assertEquals(Uri.parse("https://www.city-portal.example/aktualnosci/rejsy-po-wisle"), shadowOf(main).nextStartedActivity.data)

        val more = list(detail, R.id.news_detail_rv)
        assertEquals(5, more.adapter!!.itemCount)
        more.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(until { main.supportFragmentManager.fragments.count { it is NewsDetailFragment } == 2 })
        detail = screen(main, NewsDetailFragment::class.java)
        assertEquals("Remont ulicy Szerokiej – zmiany w ruchu pieszym", text(detail, R.id.news_detail_text_2))
    }

    @Test
    fun eventsByCategoryAndDateToAnEventSavedInThePlanner() {
        val main = openEvents()
        click(top(main).requireView(), R.id.event_list_filter)
        val categories = list(main, R.id.event_list_cat_rv)
        switch(rows(categories)[0]).performClick()
        assertTrue(until { rows(categories).none { switch(it).isChecked } })
        switch(rows(categories).single { text(it, R.id.categoryName) == "Plener" }).performClick()
        click(top(main).requireView(), R.id.event_list_sort_btn)
        shows(list(main, R.id.event_list_rv), "Koncert na Bulwarze Filadelfijskim", "Spacer z przewodnikiem: mury obronne", "Kino plenerowe w Parku Miejskim")

        click(top(main).requireView(), R.id.event_list_btn_calendar)
        pick(main, 2025, Calendar.JUNE, 14)
        shows(list(main, R.id.event_list_rv), "Koncert na Bulwarze Filadelfijskim")
        rows(list(main, R.id.event_list_rv))[0].performClick()
        val detail = screen(main, EventDetailFragment::class.java)
        assertEquals("#Muzyka #Plener ", text(detail, R.id.event_detail_text_1))
        assertEquals("Adres: Bulwar Filadelfijski | 2025-06-14 19:00", text(detail, R.id.event_detail_text_3))
        assertEquals("Organizator: Centrum Kultury Dwór Artusa", text(detail, R.id.event_detail_text_4))

        click(detail, R.id.event_detail_gallery_button)
        assertEquals(1, galleryPages(main))

        click(detail, R.id.event_detail_menu)
        val buttons = list(detail, R.id.event_detail_slide_rv)
        assertEquals(listOf("planer_add", "www", "navigation", "share"), types(buttons))
        rows(buttons)[2].performClick()
        val navigation = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse("google.navigation:q=53.0069,18.6041"), navigation.data)
        assertEquals("com.google.android.apps.maps", navigation.`package`)
        rows(buttons)[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { types(list(detail, R.id.event_detail_slide_rv)) == listOf("www", "navigation", "share") })

        main.findViewById<View>(R.id.navigation_planer).performClick()
        val planer = screen(main, PlanerFragment::class.java)
        click(planer, R.id.buttonPlanerEvent)
        val saved = list(planer, R.id.planer_vertical_RV)
        assertTrue(until { rows(saved).map { text(it, R.id.planer_adapter_text_2) } == listOf("Koncert na Bulwarze Filadelfijskim") })
        rows(saved)[0].performClick()
        val again = screen(main, EventDetailFragment::class.java)
        assertEquals("Koncert na Bulwarze Filadelfijskim", text(again, R.id.event_detail_text_2))
        click(again, R.id.event_detail_menu)
        assertTrue(until { runCatching { types(list(again, R.id.event_detail_slide_rv)) }.getOrNull() == listOf("www", "navigation", "share") })
    }

    @Test
    fun aWebLinkOpensInTheAppWithItsTitleAndColourOrTheOfflineView() {
        val main = Start.launch()
        gridItem(main, "Portal miasta").performClick()
        var web = screen(main, WebViewFragment::class.java)
        assertEquals("Portal miasta", text(web, R.id.web_view_title))
        assertEquals(Color.parseColor("#00838F"), (web.findViewById<View>(R.id.web_view_top_bar).background as ColorDrawable).color)
        assertEquals("https://www.city-portal.example/", shadowOf(web.findViewById<WebView>(R.id.fragment_web_view)).lastLoadedUrl)
        assertFalse(web.findViewById<View>(R.id.fragment_web_view_internet_wrap).isShown)

        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { main.supportFragmentManager.fragments.none { it is WebViewFragment } })
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        gridItem(main, "Portal miasta").performClick()
        web = screen(main, WebViewFragment::class.java)
        assertEquals("Portal miasta", text(web, R.id.web_view_title))
        assertTrue(web.findViewById<View>(R.id.fragment_web_view_internet_wrap).isShown)
        assertEquals(null, shadowOf(web.findViewById<WebView>(R.id.fragment_web_view)).lastLoadedUrl)
    }

    @Test
    fun anAppLinkOpensTheStorePageUntilTheAppIsInstalled() {
        val main = Start.launch()
        gridItem(main, "Bilety komunikacji").performClick()
        assertEquals(Uri.parse("market://details?id=pl.example.bilety"), shadowOf(main).nextStartedActivity.data)

        val app = ComponentName("pl.example.bilety", "pl.example.bilety.StartActivity")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(app)
        packages.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        gridItem(main, "Bilety komunikacji").performClick()
        assertEquals(app, shadowOf(main).nextStartedActivity.component)
    }

    // Rule: the news list sorts newest first, oldest first or by title, and shows the news of the selected categories.
    @Test
    fun newsSortByDateOrTitleAndFilterByCategory() {
        val main = openNews()
        val news = list(main, R.id.news_list_rv)
        shows(news, "Rusza sezon rejsów po Wiśle", "Remont ulicy Szerokiej – zmiany w ruchu pieszym", "Noc Muzeów w Toruniu",
            "Nowe stojaki rowerowe na Starówce", "Zielony Budżet: głosowanie do 31 maja", "Festiwal Piernika na Rynku Nowomiejskim")
        click(top(main).requireView(), R.id.news_list_filter)
        click(top(main).requireView(), R.id.news_list_slide_name_button)
        shows(news, "Festiwal Piernika na Rynku Nowomiejskim", "Noc Muzeów w Toruniu", "Nowe stojaki rowerowe na Starówce",
            "Remont ulicy Szerokiej – zmiany w ruchu pieszym", "Rusza sezon rejsów po Wiśle", "Zielony Budżet: głosowanie do 31 maja")
        click(top(main).requireView(), R.id.news_list_filter)
        click(top(main).requireView(), R.id.news_list_slide_date_od_btn_button)
        shows(news, "Festiwal Piernika na Rynku Nowomiejskim", "Zielony Budżet: głosowanie do 31 maja", "Nowe stojaki rowerowe na Starówce",
            "Noc Muzeów w Toruniu", "Remont ulicy Szerokiej – zmiany w ruchu pieszym", "Rusza sezon rejsów po Wiśle")

        click(top(main).requireView(), R.id.news_list_filter)
        val categories = list(main, R.id.news_list_slide_rv)
        assertEquals(listOf("Zaznacz wszystkie", "Turystyka", "Rekreacja", "Komunikacja", "Miasto", "Kultura"),
            rows(categories).map { text(it, R.id.categoryName) })
        switch(rows(categories)[0]).performClick()
        assertTrue(until { rows(categories).none { switch(it).isChecked } })
        switch(rows(categories)[1]).performClick()
        click(top(main).requireView(), R.id.news_list_slide_sort_button)
        shows(news, "Festiwal Piernika na Rynku Nowomiejskim", "Rusza sezon rejsów po Wiśle")
    }

    // Rule: a calendar day shows the events starting that day; a day without one keeps all and the calendar open.
    @Test
    fun calendarShowsTheEventsStartingOnThePickedDay() {
        val main = openEvents()
        val events = list(main, R.id.event_list_rv)
        click(top(main).requireView(), R.id.event_list_btn_calendar)
        pick(main, 2025, Calendar.MAY, 18)
        assertEquals("Brak wydarzeń w wybranym dniu", ShadowToast.getTextOfLatestToast())
        assertEquals(6, events.adapter!!.itemCount)
        assertTrue(top(main).requireView().findViewById<View>(R.id.event_list_setting_panel_down).isShown)
        pick(main, 2025, Calendar.MAY, 17)
        shows(events, "Noc Muzeów")
        assertTrue(until { !top(main).requireView().findViewById<View>(R.id.event_list_setting_panel_down).isShown })
    }

    private fun openNews(): MainActivity {
        val main = Start.launch()
        val home = openHome(main)
        val pager = home.findViewById<ViewPager>(R.id.home_news_pager)
        pager.currentItem = 5
        shadowOf(Looper.getMainLooper()).idle()
        val more = (0 until pager.childCount).map { pager.getChildAt(it) }
            .single { it.findViewById<View>(R.id.home_horizontal_view_wrap_more).visibility == View.VISIBLE }
        assertEquals("Więcej", Start.texts(more).single())
        more.findViewById<View>(R.id.home_horizontal_view_wrap).performClick()
        screen(main, NewsListFragment::class.java)
        return main
    }

    private fun openEvents(): MainActivity {
        val main = Start.launch()
        click(openHome(main), R.id.home_events_more)
        screen(main, EventsListFragment::class.java)
        assertTrue(until { list(main, R.id.event_list_rv).childCount == 6 })
        return main
    }

    private fun openHome(main: MainActivity): View {
        main.findViewById<View>(R.id.navigation_event_home).performClick()
        return screen(main, HomeFragment::class.java)
    }

    // Picks a day in the calendar as a tap on it does (through the month view's accessibility click).
    private fun pick(main: MainActivity, year: Int, month: Int, day: Int) {
        val calendar = top(main).requireView().findViewById<CalendarView>(R.id.event_list_calendar)
        calendar.date = Calendar.getInstance().apply { set(year, month, 1, 12, 0) }.timeInMillis
        val label = android.text.format.DateFormat.format("dd MMMM yyyy", Calendar.getInstance().apply { set(year, month, day) }).toString()
        lateinit var monthView: View
        assertTrue(until {
            monthView = views(calendar).firstOrNull { it.javaClass.simpleName == "SimpleMonthView" && it.isShown && runCatching {
                it.accessibilityNodeProvider!!.createAccessibilityNodeInfo(day)!!.contentDescription.toString() }.getOrNull() == label } ?: calendar
            monthView !== calendar
        })
        assertTrue(monthView.accessibilityNodeProvider!!.performAction(day, AccessibilityNodeInfo.ACTION_CLICK, null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    // Starts the gallery as the app asked for it; its number of pages.
    private fun galleryPages(main: MainActivity): Int {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        return gallery.findViewById<ViewPager>(R.id.gallery_pager).adapter!!.count
    }

    private fun gridItem(main: MainActivity, title: String) = rows(main.findViewById(R.id.main_web_view_recycler_view))
        .single { text(it, R.id.view_item_navigation_title) == title }

    private fun search(main: MainActivity, id: Int, query: String) {
        top(main).requireView().findViewById<SearchView>(id).setQuery(query, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen(main: MainActivity, type: Class<out Fragment>): View {
        assertTrue(until { type.isInstance(top(main)) && top(main).view != null })
        return top(main).requireView()
    }

    private fun types(buttons: RecyclerView) =
        (0 until buttons.adapter!!.itemCount).map { (buttons.findViewHolderForAdapterPosition(it) as ButtonsAdapter.ViewHolder).type }

    private fun top(main: MainActivity) = main.supportFragmentManager.fragments.last { it is BaseFragment }

    private fun list(main: MainActivity, id: Int) = top(main).requireView().findViewById<RecyclerView>(id)

    private fun list(view: View, id: Int) = view.findViewById<RecyclerView>(id)

    private fun switch(row: View) = views(row).single { it is Switch } as Switch

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun shows(list: RecyclerView, vararg expected: String) {
        until { rows(list).map { text(it, R.id.home_vertical_view_name) } == expected.toList() }
        assertEquals(expected.toList(), rows(list).map { text(it, R.id.home_vertical_view_name) })
    }

    private fun click(view: View, id: Int) {
        assertTrue(view.findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Runs the main looper, its clock moving on 50 ms a turn (the audio ticker and the panels' animations).
    private fun until(done: () -> Boolean) = Start.idleUntil(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
}
