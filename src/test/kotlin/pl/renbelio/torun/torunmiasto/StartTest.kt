package pl.renbelio.torun.torunmiasto

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    private val server = Start.Server()

    @After
    fun stop() = server.close()

    @Test
    fun launcherShowsTheServedMenuSortedAndTheBottomBar() {
        assertEquals(UploadDateActivity::class.java.name, Start.launcherClass())
        val main = Start.launch()

        val grid = main.findViewById<RecyclerView>(R.id.main_web_view_recycler_view)
        val titles = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.view_item_navigation_title).text.toString() }
        assertEquals(listOf("Informacje", "Komunikaty SMS", "Pogoda", "Karty miejskie", "Parkingi", "Trasy", "Odpady",
            "Gra miejska", "Portal miasta", "Bilety komunikacji", "Ustawienia"), titles)

        val bar = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertTrue(bar.isShown)
        assertEquals(listOf(R.id.navigation_event_home, R.id.navigation_audioguide, R.id.navigation_guide, R.id.navigation_planer),
            (0 until bar.menu.size()).map { bar.menu.getItem(it).itemId })
    }

    @Test
    fun homeItemShowsTheServedNews() {
        val main = Start.launch()
        main.findViewById<View>(R.id.navigation_event_home).performClick()
        assertTrue(Start.idleUntil { main.supportFragmentManager.fragments.any { it is HomeFragment && it.view != null } })

        val home = main.supportFragmentManager.fragments.single { it is HomeFragment }.requireView()
        val pager = home.findViewById<ViewPager>(R.id.home_news_pager)
        val seen = HashSet<String>()
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            shadowOf(Looper.getMainLooper()).idle()
            seen.addAll(Start.texts(pager))
        }
        assertTrue(seen.containsAll(listOf("Rusza sezon rejsów po Wiśle", "Remont ulicy Szerokiej – zmiany w ruchu pieszym",
            "Noc Muzeów w Toruniu", "Nowe stojaki rowerowe na Starówce", "Zielony Budżet: głosowanie do 31 maja", "Więcej")))
        assertTrue(Start.texts(home).contains("Koncert na Bulwarze Filadelfijskim"))
    }
}
