/*
 * Robolectric tests for the city posts list and its detail screen, for how stored posts take
 * banner, body, audio and gallery from a linked place or news item, and for the settings screen's
 * full data update. The posts helper opens the "Informacje" screen and waits for three rows, and
 * most tests start from that point. Tests change files such as posts.json or news.json under the
 * DataCopy directory, either before launch or before the update, then check what the views and the
 * Preferences store hold. The server and the data copy are closed after every test.
 */
package pl.renbelio.torun.torunmiasto.torunModul

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.DataCopy
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.open
import pl.renbelio.torun.torunmiasto.tapGrid
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.UploadDateActivity
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.torunModul.TorunAdapter
import pl.renbelio.torun.torunmiasto.fragments.torunModul.TorunDetailFragment
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.utils.Preferences
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PostsSettingsTest {

    private val copy = DataCopy("posts-settings")
    private val data = copy.dir
    private val server = Start.Server()

    @After
    fun stop() {
        server.close()
        copy.close()
    }

    /**
     * Opens the posts screen and waits until the list is shown with three rows, the number of
     * posts in the fixture.
     */
    private fun posts(main: MainActivity): RecyclerView {
        val list = open(main, "Informacje").findViewById<RecyclerView>(R.id.fragment_torun_rv)
        assertTrue(Start.idleUntil { list.isShown && list.childCount == 3 })
        return list
    }

    @Test
    fun postsSortedByWeightOpenWithBannerTextAudioGalleryAndTheirPlace() {
        val main = Start.launch()
        val list = posts(main)
        // The three titles in their expected order, each row with its image shown.
        assertEquals(listOf("Toruń na liście UNESCO", "Ratusz Staromiejski – serce Starówki", "Na Wiśle znów pływają statki"),
            (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.view_item_torun_name).text.toString() })
        assertTrue((0..2).all { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.view_item_torun_image).isShown })

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(Start.idleUntil { last(main) is TorunDetailFragment })
        val post = top<BaseFragment>(main).requireView()
        // The detail title shows the name cut short and ending in "...", while the name view holds
        // the full text.
        assertEquals("Ratusz Staromiejski – ...", post.findViewById<TextView>(R.id.fragment_torun_detail_title).text)
        assertEquals("Ratusz Staromiejski – serce Starówki", post.findViewById<TextView>(R.id.fragment_torun_detail_name).text)
        // The banner loads asynchronously, so the test waits for a drawable.
        assertTrue(Start.idleUntil { post.findViewById<ImageView>(R.id.fragment_torun_detail_image).drawable != null })
        // The body comes from the linked place, as the next test shows for its stored htmlBody.
        assertTrue(shadowOf(post.findViewById<WebView>(R.id.fragment_torun_detail_web_view)).lastLoadDataWithBaseURL.data
            .contains("gotyckich ratuszy"))

        val audio = post.findViewById<View>(R.id.fragment_torun_detail_audio_button)
        val wrap = post.findViewById<View>(R.id.fragment_torun_detail_audio_wrap)
        // Height is taken before the tap. After one second of looper time the button is disabled
        // and the wrap is 140 pixels taller.
        val height = wrap.measuredHeight
        audio.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(audio.isEnabled)
        assertEquals(height + 140, wrap.layoutParams.height)

        post.findViewById<View>(R.id.fragment_torun_detail_gallery_button).performClick()
        val gallery = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        // The gallery gets the source list name and the index of the opened post, which was row 1.
        assertEquals("posts", gallery.getStringExtra("array"))
        assertEquals(1, gallery.getIntExtra("position", -1))

        post.findViewById<View>(R.id.fragment_torun_detail_link).performClick()
        assertTrue(Start.idleUntil { last(main) is ObjectDetailFragment })
        // The link opens the linked place's detail screen.
        assertTrue(Start.idleUntil { Start.texts(top<BaseFragment>(main).requireView()).contains("Ratusz Staromiejski") })
    }

    @Test
    fun postsAreCompletedFromTheirLinkedPlaceAndNewsItem() {
        val main = Start.launch()
        posts(main)
        // Reads the stored posts back as three entries: one with its own parts, one completed from
        // a place and one from a news item.
        val (own, place, news) = Preferences(main).getPostsArray()
        assertEquals(listOf("/files/img/post.png", "/files/img/place.png", "/files/img/news.png"), listOf(own.banner, place.banner, news.banner))
        assertTrue(place.htmlBody!!.contains("gotyckich ratuszy"))
        assertTrue(news.htmlBody!!.startsWith("<p>Od soboty spod Bulwaru Filadelfijskiego"))
        // The post with its own parts has no audio and an empty gallery; the other two take their
        // audio and galleries from their sources.
        assertEquals(listOf("", "/files/audio/przewodnik.mp3", "/files/audio/przewodnik.mp3"), listOf(own.audio, place.audio, news.audio))
        assertEquals(listOf(listOf(), listOf("/files/img/place.png", "/files/img/guide.png"), listOf("/files/img/news.png", "/files/img/place.png")),
            listOf(own.gallery, place.gallery, news.gallery))
    }

    @Test
    fun aPostLinkedToAPlaceNotHereKeepsItsOwnPartsAndARowWithoutTitleShowsNone() {
        val posts = File(data, "posts.json")
        // Links the second post to an id not present in the data before launch, so it keeps empty
        // banner, body, audio and gallery.
        posts.writeText(posts.readText().replace("\"object_id\": 101", "\"object_id\": 999"))
        val main = Start.launch()
        val list = posts(main)
        val post = Preferences(main).getPostsArray()[1]
        assertEquals(listOf(999, "", "", "", listOf<String>()), listOf(post.objectId, post.banner, post.htmlBody, post.audio, post.gallery))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping the link of such a post opens nothing, so the detail stays on top.
        val detail = top<TorunDetailFragment>(main)
        detail.requireView().findViewById<View>(R.id.fragment_torun_detail_link).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(last(main) === detail)

        // A direct adapter with two posts. Binding one holder to a titled post and then an
        // untitled one checks that the title row is hidden again on reuse.
        val adapter = TorunAdapter(object : TorunAdapter.Listener {
            override fun onSelected(position: Int) {}
        }, arrayListOf(TorunPosts().apply { title = "Rejsy"; banner = "" }, TorunPosts().apply { title = ""; banner = "" }), main, main)
        val row = adapter.onCreateViewHolder(FrameLayout(main), 0)
        adapter.onBindViewHolder(row, 0)
        assertEquals(View.VISIBLE, row.title.visibility)
        adapter.onBindViewHolder(row, 1)
        assertEquals(View.GONE, row.title.visibility)
    }

    @Test
    fun postsLeftBeforeTheirAnswerOrWithoutOneNeitherCrashNorSpin() {
        val main = Start.launch()
        // Leaves the screen before its request answers; the test passes only if nothing throws
        // while the answer arrives later.
        tapGrid(main, "Informacje")
        main.supportFragmentManager.executePendingTransactions()
        val screen = last(main)!!
        main.onBackPressedDispatcher.onBackPressed()
        main.supportFragmentManager.executePendingTransactions()
        assertFalse(screen.isAdded)
        // The condition is never met, so the call only waits out its limit.
        Start.idleUntil(2) { false } // the answer arrives at the screen that is gone

        // A non-JSON answer makes the screen show the connection panel and hide the spinner.
        File(data, "posts.json").writeText("<html>")
        val view = open(main, "Informacje")
        assertTrue(Start.idleUntil { view.findViewById<View>(R.id.fragment_torun_connection_wrap).isShown })
        assertFalse(view.findViewById<View>(R.id.fragment_torun_progress_bar).isShown)
    }

    @Test
    fun settingsUpdateFetchesTheCityDataAgain() {
        val main = Start.launch()
        val settings = open(main, "Ustawienia")
        // All six texts of the settings screen, in order.
        assertEquals(listOf("Ustawienia", "Język", "Internet", "Aktualizuj dane", "Informacje", "O aplikacji"), Start.texts(settings))
        val check = settings.findViewById<CheckBox>(R.id.connect_check)
        settings.findViewById<View>(R.id.internetButton).performClick()
        assertEquals(true, check.isChecked)

        val news = File(data, "news.json")
        // Changes a headline before the update so the refreshed news can be told apart from the
        // old one.
        news.writeText(news.readText().replace("Rusza sezon rejsów po Wiśle", "Rejsy po Wiśle przełożone"))
        settings.findViewById<View>(R.id.aboutUpDateButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming closes the dialog and starts UploadDateActivity with upDate set to true.
        dialog.findViewById<View>(R.id.positive_button).performClick()
        assertFalse(dialog.isShowing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(UploadDateActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("upDate", false))

        // Runs the update activity to completion; it must finish without starting another
        // activity.
        val update = Robolectric.buildActivity(UploadDateActivity::class.java, intent).setup().get()
        assertTrue(Start.idleUntil { update.isFinishing })
        assertNull(shadowOf(update).nextStartedActivity)

        main.findViewById<View>(R.id.navigation_event_home).performClick()
        assertTrue(Start.idleUntil { main.supportFragmentManager.fragments.any { it is HomeFragment && it.view != null } })
        val pager = main.supportFragmentManager.fragments.single { it is HomeFragment }.requireView().findViewById<ViewPager>(R.id.home_news_pager)
        // Moves the pager through each page and idles before reading, so every news page is seen.
        // The new headline must appear and the old one must be gone.
        val seen = (0 until pager.adapter!!.count).flatMap { pager.currentItem = it; shadowOf(Looper.getMainLooper()).idle(); Start.texts(pager) }
        assertTrue(seen.contains("Rejsy po Wiśle przełożone"))
        assertFalse(seen.contains("Rusza sezon rejsów po Wiśle"))
    }
}
