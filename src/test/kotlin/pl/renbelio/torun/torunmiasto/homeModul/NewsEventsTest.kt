/*
 * Covers the home module screens in Robolectric against a per-test Start.Server. This includes the
 * news and events lists reached from the home pager, their filters, sorting, search and calendar,
 * and the detail screens with audio, gallery, slide-out buttons and related items. It also covers
 * the planner, web and app links, and image loading. Private helpers reach screens (openNews,
 * openEvents, openHome) and imitate input that a plain click cannot give: calendar days, seek bar
 * touches, search queries and rebinding of recycled rows. galleryPages consumes the last started
 * intent, so each call needs a fresh gallery button click before it.
 */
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
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.Switch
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.buttonTypes
import pl.renbelio.torun.torunmiasto.click
import pl.renbelio.torun.torunmiasto.holder
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.resetMedia
import pl.renbelio.torun.torunmiasto.rows
import pl.renbelio.torun.torunmiasto.shows
import pl.renbelio.torun.torunmiasto.tapGrid
import pl.renbelio.torun.torunmiasto.text
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.until
import pl.renbelio.torun.torunmiasto.views
import pl.renbelio.torun.torunmiasto.fragments.WebViewFragment
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.EventDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.EventsListFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.NewsDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.NewsListFragment
import pl.renbelio.torun.torunmiasto.fragments.planerModul.PlanerFragment
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.Preferences
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class NewsEventsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop
     * closes.
     */
    private val server = Start.Server()
    /**
     * Filled through resetMedia before each test; compared later with the source the player
     * opened.
     */
    private val played = ArrayList<DataSource>()

    @Before
    fun media() = resetMedia(played)

    @After
    fun stop() = server.close()

    @Test
    fun newsFromHomeToAnItemWithAudioGalleryButtonsAndMoreNews() {
        val main = openNews()
        // The query narrows the list to the single matching news.
        search(main, R.id.news_list_search, "rejs")
        shows(list(main, R.id.news_list_rv), "Rusza sezon rejsów po Wiśle")
        rows(list(main, R.id.news_list_rv))[0].performClick()
        var detail = top<NewsDetailFragment>(main).requireView()
        val first = detail
        // The header shortens the title and ends it with "..."; the full title is in text_2, as
        // the later check on the second news shows.
        assertEquals("Rusza sezon rejsów po ...", detail.text(R.id.news_detail_title))
        // Each tag gets a # prefix and a following space, including the last one; the date gets
        // the Dodano: prefix.
        assertEquals("#Turystyka #Rekreacja ", detail.text(R.id.news_detail_text_1))
        assertEquals("Dodano: 2025-05-10 09:30:00", detail.text(R.id.news_detail_text_3))

        // The audio button reveals the player and play starts it. The wait needs both the total
        // length and a current time that has moved on.
        click(detail, R.id.news_detail_audio_button)
        click(detail, R.id.news_detail_play_pause)
        assertTrue(until { detail.text(R.id.news_detail_all_time) == "01:01" && detail.text(R.id.news_detail_current_time) != "00:00" })
        // The source is the local server's address, so news audio streams rather than playing from
        // a download.
        assertEquals(listOf(DataSource.toDataSource(server.stub.url.trimEnd('/') + "//files/audio/przewodnik.mp3")), played.distinct())
        val seek = detail.findViewById<SeekBar>(R.id.news_detail_seek_bar)
        // Touching down at 10% of the width and moving to 50% drags the thumb.
        touch(seek, MotionEvent.ACTION_DOWN, 0.1f)
        touch(seek, MotionEvent.ACTION_MOVE, 0.5f)
        val chosen = seek.progress
        assertTrue(chosen > 20000)
        // While the finger stays down, 250 ms of idling must leave the progress where the drag put
        // it, so playback updates do not pull the thumb back.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals(chosen, seek.progress)
        // Lifting the finger ends the drag, and play then pauses, which clears isPlay.
        touch(seek, MotionEvent.ACTION_UP, 0.5f)
        click(detail, R.id.news_detail_play_pause)
        assertFalse(PlayAudioManager.isPlay)

        // The news carries two gallery images, so the started gallery has two pages.
        click(detail, R.id.news_detail_gallery_button)
        assertEquals(2, galleryPages(main))

        // A news menu holds www and share; www opens the item's link in an outside activity.
        click(detail, R.id.news_detail_menu)
        val buttons = list(detail, R.id.news_detail_slide_rv)
        assertEquals(listOf("www", "share"), buttonTypes(buttons))
        rows(buttons)[0].performClick()
        assertEquals(Uri.parse("https://www.city-portal.example/aktualnosci/rejsy-po-wisle"), shadowOf(main).nextStartedActivity.data)

        // The bottom list holds five news. Opening one pushes a second NewsDetailFragment above
        // the first instead of replacing it.
        val more = list(detail, R.id.news_detail_rv)
        assertEquals(5, more.adapter!!.itemCount)
        more.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(until { main.supportFragmentManager.fragments.count { it is NewsDetailFragment } == 2 })
        detail = top<NewsDetailFragment>(main).requireView()
        assertEquals("Remont ulicy Szerokiej – zmiany w ruchu pieszym", detail.text(R.id.news_detail_text_2))

        // Back on the first news, its buttons still act on it.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { main.supportFragmentManager.fragments.count { it is NewsDetailFragment } == 1 })
        // first is the view of the first screen, kept from before the second news opened.
        click(first, R.id.news_detail_gallery_button)
        assertEquals(2, galleryPages(main))
    }

    @Test
    fun eventsByCategoryAndDateToAnEventSavedInThePlanner() {
        val main = openEvents()
        click(last(main)!!.requireView(), R.id.event_list_filter)
        // The first category row toggles every category, so one press clears all switches; the
        // wait covers the rows rebinding.
        val categories = list(main, R.id.event_list_cat_rv)
        switch(rows(categories)[0]).performClick()
        assertTrue(until { rows(categories).none { switch(it).isChecked } })
        // Keeping only Plener and pressing sort leaves the three events of that category in this
        // order.
        switch(rows(categories).single { it.text(R.id.categoryName) == "Plener" }).performClick()
        click(last(main)!!.requireView(), R.id.event_list_sort_btn)
        shows(list(main, R.id.event_list_rv), "Koncert na Bulwarze Filadelfijskim", "Spacer z przewodnikiem: mury obronne", "Kino plenerowe w Parku Miejskim")

        click(last(main)!!.requireView(), R.id.event_list_btn_calendar)
        // Picking 14 June narrows the list to the one event starting that day.
        pick(main, 2025, Calendar.JUNE, 14)
        shows(list(main, R.id.event_list_rv), "Koncert na Bulwarze Filadelfijskim")
        rows(list(main, R.id.event_list_rv))[0].performClick()
        val detail = top<EventDetailFragment>(main).requireView()
        // The tags follow the news format; the address and start time share one line, joined by a
        // bar.
        assertEquals("#Muzyka #Plener ", detail.text(R.id.event_detail_text_1))
        assertEquals("Adres: Bulwar Filadelfijski | 2025-06-14 19:00", detail.text(R.id.event_detail_text_3))
        assertEquals("Organizator: Centrum Kultury Dwór Artusa", detail.text(R.id.event_detail_text_4))

        click(detail, R.id.event_detail_gallery_button)
        // This event has a single gallery image.
        assertEquals(1, galleryPages(main))

        click(detail, R.id.event_detail_menu)
        val buttons = list(detail, R.id.event_detail_slide_rv)
        // An event's menu adds planer_add and navigation to www and share.
        assertEquals(listOf("planer_add", "www", "navigation", "share"), buttonTypes(buttons))
        // Navigation, at index 2, starts a navigation intent with the event's coordinates, aimed
        // at the maps package.
        rows(buttons)[2].performClick()
        val navigation = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse("google.navigation:q=53.0069,18.6041"), navigation.data)
        assertEquals("com.google.android.apps.maps", navigation.`package`)
        // planer_add asks for confirmation. After the positive button, the entry leaves the menu,
        // so a saved event cannot be added twice.
        rows(buttons)[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { buttonTypes(list(detail, R.id.event_detail_slide_rv)) == listOf("www", "navigation", "share") })

        // The planner's events tab lists the saved event by its title.
        main.findViewById<View>(R.id.navigation_planer).performClick()
        val planer = top<PlanerFragment>(main).requireView()
        click(planer, R.id.buttonPlanerEvent)
        val saved = list(planer, R.id.planer_vertical_RV)
        assertTrue(until { rows(saved).map { it.text(R.id.planer_adapter_text_2) } == listOf("Koncert na Bulwarze Filadelfijskim") })
        // Opened from the planner, the event shows its own detail, and its menu again lacks
        // planer_add. runCatching keeps the polling going while the menu list cannot be read yet.
        rows(saved)[0].performClick()
        val again = top<EventDetailFragment>(main).requireView()
        assertEquals("Koncert na Bulwarze Filadelfijskim", again.text(R.id.event_detail_text_2))
        click(again, R.id.event_detail_menu)
        assertTrue(until { runCatching { buttonTypes(list(again, R.id.event_detail_slide_rv)) }.getOrNull() == listOf("www", "navigation", "share") })
    }

    // Rule: an event screen left under another keeps its own event, also when the system rebuilds the screens.
    @Test
    fun anEventUnderAnotherKeepsItsOwnEventAlsoWhenRebuilt() {
        // The launch intent is reused in an activity built by a controller, so recreate can
        // rebuild it as the system would.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Start.launch().intent).setup()
        var main = controller.get()
        click(openHome(main), R.id.home_events_more)
        // The first event opens, and item 1 of its bottom list opens a second event above it.
        rows(list(main, R.id.event_list_rv), 6)[0].performClick()
        holder(list(top<EventDetailFragment>(main).requireView(), R.id.event_detail_rv), 1).itemView.performClick()
        assertTrue(until { main.supportFragmentManager.fragments.count { it is EventDetailFragment } == 2 })
        // recreate rebuilds the activity from its saved state, so main has to be read again from
        // the controller.
        main = controller.recreate().get()
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { main.supportFragmentManager.fragments.count { it is EventDetailFragment } == 1 })
        val first = top<EventDetailFragment>(main).requireView()
        assertEquals("Koncert na Bulwarze Filadelfijskim", first.text(R.id.event_detail_text_2))
        click(first, R.id.event_detail_gallery_button)
        assertEquals(1, galleryPages(main))
    }

    @Test
    fun aWebLinkOpensInTheAppWithItsTitleAndColourOrTheOfflineView() {
        // Online, the portal tile opens WebViewFragment with its title, bar colour and address
        // loaded, and the offline view stays hidden.
        val main = Start.launch()
        tapGrid(main, "Portal miasta")
        var web = top<WebViewFragment>(main).requireView()
        assertEquals("Portal miasta", web.text(R.id.web_view_title))
        assertEquals(Color.parseColor("#00838F"), (web.findViewById<View>(R.id.web_view_top_bar).background as ColorDrawable).color)
        assertEquals("https://www.city-portal.example/", shadowOf(web.findViewById<WebView>(R.id.fragment_web_view)).lastLoadedUrl)
        assertFalse(web.findViewById<View>(R.id.fragment_web_view_internet_wrap).isShown)

        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(until { main.supportFragmentManager.fragments.none { it is WebViewFragment } })
        // Offline, the same tile shows the offline view and loads no address at all.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapGrid(main, "Portal miasta")
        web = top<WebViewFragment>(main).requireView()
        assertEquals("Portal miasta", web.text(R.id.web_view_title))
        assertTrue(web.findViewById<View>(R.id.fragment_web_view_internet_wrap).isShown)
        assertEquals(null, shadowOf(web.findViewById<WebView>(R.id.fragment_web_view)).lastLoadedUrl)
    }

    @Test
    fun anAppLinkOpensTheStorePageUntilTheAppIsInstalled() {
        val main = Start.launch()
        tapGrid(main, "Bilety komunikacji")
        // While the app is not installed, the tile opens its store page.
        assertEquals(Uri.parse("market://details?id=pl.example.bilety"), shadowOf(main).nextStartedActivity.data)

        // Registering a launcher activity for the package makes the next tap start that activity
        // instead of the store page.
        val app = ComponentName("pl.example.bilety", "pl.example.bilety.StartActivity")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(app)
        packages.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tapGrid(main, "Bilety komunikacji")
        assertEquals(app, shadowOf(main).nextStartedActivity.component)
    }

    // Rule: the news list sorts newest first, oldest first or by title, and shows the news of the selected categories.
    @Test
    fun newsSortByDateOrTitleAndFilterByCategory() {
        val main = openNews()
        val news = list(main, R.id.news_list_rv)
        // With no sort chosen, the list appears in this order. Each sort button needs the panel
        // reopened first.
        shows(news, "Rusza sezon rejsów po Wiśle", "Remont ulicy Szerokiej – zmiany w ruchu pieszym", "Noc Muzeów w Toruniu",
            "Nowe stojaki rowerowe na Starówce", "Zielony Budżet: głosowanie do 31 maja", "Festiwal Piernika na Rynku Nowomiejskim")
        click(last(main)!!.requireView(), R.id.news_list_filter)
        // The name button sorts the titles alphabetically.
        click(last(main)!!.requireView(), R.id.news_list_slide_name_button)
        shows(news, "Festiwal Piernika na Rynku Nowomiejskim", "Noc Muzeów w Toruniu", "Nowe stojaki rowerowe na Starówce",
            "Remont ulicy Szerokiej – zmiany w ruchu pieszym", "Rusza sezon rejsów po Wiśle", "Zielony Budżet: głosowanie do 31 maja")
        click(last(main)!!.requireView(), R.id.news_list_filter)
        // date_od gives the exact reverse of the default order.
        click(last(main)!!.requireView(), R.id.news_list_slide_date_od_btn_button)
        shows(news, "Festiwal Piernika na Rynku Nowomiejskim", "Zielony Budżet: głosowanie do 31 maja", "Nowe stojaki rowerowe na Starówce",
            "Noc Muzeów w Toruniu", "Remont ulicy Szerokiej – zmiany w ruchu pieszym", "Rusza sezon rejsów po Wiśle")

        click(last(main)!!.requireView(), R.id.news_list_filter)
        val categories = list(main, R.id.news_list_slide_rv)
        // The first row is a select-all toggle ahead of the real categories; pressing it clears
        // every switch.
        assertEquals(listOf("Zaznacz wszystkie", "Turystyka", "Rekreacja", "Komunikacja", "Miasto", "Kultura"),
            rows(categories).map { it.text(R.id.categoryName) })
        switch(rows(categories)[0]).performClick()
        assertTrue(until { rows(categories).none { switch(it).isChecked } })
        // With only Turystyka left selected, sort applies the filter and leaves two news.
        switch(rows(categories)[1]).performClick()
        click(last(main)!!.requireView(), R.id.news_list_slide_sort_button)
        shows(news, "Festiwal Piernika na Rynku Nowomiejskim", "Rusza sezon rejsów po Wiśle")
    }

    // Rule: a calendar day shows the events starting that day; a day without one keeps all and the calendar open.
    @Test
    fun calendarShowsTheEventsStartingOnThePickedDay() {
        val main = openEvents()
        val events = list(main, R.id.event_list_rv)
        click(last(main)!!.requireView(), R.id.event_list_btn_calendar)
        // No event starts on 18 May, so a toast appears, all six events remain and the panel stays
        // open.
        pick(main, 2025, Calendar.MAY, 18)
        assertEquals("Brak wydarzeń w wybranym dniu", ShadowToast.getTextOfLatestToast())
        assertEquals(6, events.adapter!!.itemCount)
        assertTrue(last(main)!!.requireView().findViewById<View>(R.id.event_list_setting_panel_down).isShown)
        // One event starts on 17 May, so the list narrows to it and the panel closes.
        pick(main, 2025, Calendar.MAY, 17)
        shows(events, "Noc Muzeów")
        assertTrue(until { !last(main)!!.requireView().findViewById<View>(R.id.event_list_setting_panel_down).isShown })
    }

    // Rule: an image address already on https loads as it is; a row rebound to an item without a valid image drops the image it showed.
    @Test
    fun imagesOnHttpsLoadAsTheyAreAndARecycledRowDropsItsOldImage() {
        val main = Start.launch()
        // The https form of the local server's image address.
        val https = server.stub.url.replace("http:", "https:").trimEnd('/') + "/files/img/news.png"
        val preferences = Preferences(main)
        // The stored news are edited before the list opens, so the screens bind the edited items:
        // item 0 gets the https address and item 1 an empty one.
        preferences.putNews(preferences.getNews().apply { this[0].image = https; this[1].image = "" })
        openNews(main)
        val pager = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().requireView().findViewById<ViewPager>(R.id.home_news_pager)
        // The pager page of the first news must pass the https address to Glide unchanged.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.text(R.id.home_horizontal_view_title) == "Rusza sezon rejsów po Wiśle" }
        assertEquals(https, loads(page.findViewById(R.id.home_horizontal_view_image)))

        val news = list(main, R.id.news_list_rv)
        // The list row gets the same address, and rebinding row 2 to item 1 must clear the image
        // it showed.
        assertEquals(https, loads(rows(news, 6)[0].findViewById(R.id.home_vertical_view_image)))
        rebind(news, 2, 1, R.id.home_vertical_view_image)

        // The detail's bottom list follows the same rules for its own image view.
        rows(news)[2].performClick()
        val bottom = list(top<NewsDetailFragment>(main).requireView(), R.id.news_detail_rv)
        assertTrue(until { bottom.findViewHolderForAdapterPosition(2) != null })
        assertEquals(https, loads(bottom.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.bottom_adapter_image)))
        rebind(bottom, 2, 1, R.id.bottom_adapter_image)
    }

    /**
     * The optional activity lets a test edit the stored news on a launched activity before the
     * list opens.
     */
    private fun openNews(main: MainActivity = Start.launch()): MainActivity {
        val home = openHome(main)
        val pager = home.findViewById<ViewPager>(R.id.home_news_pager)
        // Moving to page 5 brings the Więcej page into the pager's laid-out children. Exactly one
        // of them shows that wrap, and a click on its outer wrap opens the news list.
        pager.currentItem = 5
        shadowOf(Looper.getMainLooper()).idle()
        val more = (0 until pager.childCount).map { pager.getChildAt(it) }
            .single { it.findViewById<View>(R.id.home_horizontal_view_wrap_more).visibility == View.VISIBLE }
        assertEquals("Więcej", Start.texts(more).single())
        more.findViewById<View>(R.id.home_horizontal_view_wrap).performClick()
        // requireView fails if the list screen or its view is not there.
        top<NewsListFragment>(main).requireView()
        return main
    }

    private fun openEvents(): MainActivity {
        val main = Start.launch()
        click(openHome(main), R.id.home_events_more)
        top<EventsListFragment>(main).requireView()
        // The wait covers all six events being laid out before the tests count on them.
        assertTrue(until { list(main, R.id.event_list_rv).childCount == 6 })
        return main
    }

    private fun openHome(main: MainActivity): View {
        // The bottom navigation item brings up the home screen, and requireView fails if it has no
        // view.
        main.findViewById<View>(R.id.navigation_event_home).performClick()
        return top<HomeFragment>(main).requireView()
    }

    // Picks a day in the calendar as a tap on it does (through the month view's accessibility click).
    private fun pick(main: MainActivity, year: Int, month: Int, day: Int) {
        val calendar = last(main)!!.requireView().findViewById<CalendarView>(R.id.event_list_calendar)
        // Setting the calendar to the 1st at noon of the target month brings that month's page up.
        calendar.date = Calendar.getInstance().apply { set(year, month, 1, 12, 0) }.timeInMillis
        // The day cell's content description takes this form, so it identifies both the day and
        // the month.
        val label = android.text.format.DateFormat.format("dd MMMM yyyy", Calendar.getInstance().apply { set(year, month, day) }).toString()
        lateinit var monthView: View
        // Month pages are laid out later. The loop looks for a shown SimpleMonthView whose node
        // for day carries the label, with calendar itself standing for none found.
        assertTrue(until {
            monthView = views(calendar).firstOrNull { it.javaClass.simpleName == "SimpleMonthView" && it.isShown && runCatching {
                it.accessibilityNodeProvider!!.createAccessibilityNodeInfo(day)!!.contentDescription.toString() }.getOrNull() == label } ?: calendar
            monthView !== calendar
        })
        // day is the virtual view id of that day's cell, which the label check above confirms.
        // ACTION_CLICK selects it the way a tap does.
        assertTrue(monthView.accessibilityNodeProvider!!.performAction(day, AccessibilityNodeInfo.ACTION_CLICK, null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Starts the gallery as the app asked for it; its number of pages.
    private fun galleryPages(main: MainActivity): Int {
        // Taking the intent removes it from the started list, so a second call needs a new start.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        // The gallery is built with that same intent, so the pager shows what the app passed in.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        return gallery.findViewById<ViewPager>(R.id.gallery_pager).adapter!!.count
    }

    // The address Glide was asked to load into the image.
    private fun loads(image: ImageView): Any? {
        // Glide keeps its request in this tag; with no tag, nothing was asked for.
        val request = image.getTag(R.id.glide_custom_view_target_tag) ?: return null
        // model is private, so it is read by reflection.
        return request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }

    // Once the row at from shows its image, binds its holder to the item at to (without a valid image), as recycling does.
    private fun rebind(list: RecyclerView, from: Int, to: Int, id: Int) {
        // The holder is the one at from; waiting for its drawable makes sure the old image was
        // shown first.
        val holder = list.findViewHolderForAdapterPosition(from)!!
        val image = holder.itemView.findViewById<ImageView>(id)
        assertTrue(until { image.drawable != null })
        // bindViewHolder reuses the holder for the item at to, as recycling does, and the image
        // must then be empty.
        list.adapter!!.bindViewHolder(holder, to)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, image.drawable)
    }

    // A touch on the seek bar at the given share of its width.
    private fun touch(seek: SeekBar, action: Int, share: Float) {
        // Down and event times are both now; x is the given share of the width, y the middle of
        // the bar.
        val time = SystemClock.uptimeMillis()
        seek.dispatchTouchEvent(MotionEvent.obtain(time, time, action, seek.width * share, seek.height / 2f, 0))
    }

    private fun search(main: MainActivity, id: Int, query: String) {
        // submit is false, so only the text filter applies; idling lets the list update.
        last(main)!!.requireView().findViewById<SearchView>(id).setQuery(query, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Looks up the list in the top fragment's view.
     */
    private fun list(main: MainActivity, id: Int) = last(main)!!.requireView().findViewById<RecyclerView>(id)

    /**
     * Looks up the list in a given view, such as a detail screen kept from earlier.
     */
    private fun list(view: View, id: Int) = view.findViewById<RecyclerView>(id)

    /**
     * Each category row holds exactly one Switch.
     */
    private fun switch(row: View) = views(row).single { it is Switch } as Switch
}
