/*
 * Checks the app's start path under Robolectric: the launcher entry, the menu grid and bottom bar
 * of the first screen, the news on the home tab, the permission helper's repeated requests, and
 * that location updates end with the activity. Each test gets a Start.Server when the class is
 * built and closes it in stop. Most tests begin with Start.launch(), which hands back a
 * MainActivity, so the screens show what that server provides.
 */
package pl.renbelio.torun.torunmiasto

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.utils.ManagePermissions

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    /**
     * JUnit builds a new instance for each test method, so each test opens its own server here and
     * stop closes it afterwards.
     */
    private val server = Start.Server()

    @After
    fun stop() = server.close()

    @Test
    fun launcherShowsTheServedMenuSortedAndTheBottomBar() {
        // Checked on its own because Start.launch hands back a MainActivity, not the launcher
        // class.
        assertEquals(UploadDateActivity::class.java.name, Start.launcherClass())
        val main = Start.launch()

        val grid = main.findViewById<RecyclerView>(R.id.main_web_view_recycler_view)
        // Only the children the RecyclerView has laid out are read, so all eleven titles appear
        // only if they fit the 360x640dp screen set by @Config.
        val titles = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.view_item_navigation_title).text.toString() }
        // This is the sorted order the test name refers to, so any change to the sorting or to the
        // served menu changes this list.
        assertEquals(listOf("Informacje", "Komunikaty SMS", "Pogoda", "Karty miejskie", "Parkingi", "Trasy", "Odpady",
            "Gra miejska", "Portal miasta", "Bilety komunikacji", "Ustawienia"), titles)

        val bar = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertTrue(bar.isShown)
        // Item ids are compared in menu order, so reordering the bottom menu also fails here.
        assertEquals(listOf(R.id.navigation_event_home, R.id.navigation_audioguide, R.id.navigation_guide, R.id.navigation_planer),
            (0 until bar.menu.size()).map { bar.menu.getItem(it).itemId })
    }

    @Test
    fun homeItemShowsTheServedNews() {
        val main = Start.launch()
        main.findViewById<View>(R.id.navigation_event_home).performClick()
        // The click only schedules the fragment change, so idleUntil runs the looper until a
        // HomeFragment with a created view exists, and the assert fails if it never does.
        assertTrue(Start.idleUntil { main.supportFragmentManager.fragments.any { it is HomeFragment && it.view != null } })

        val home = main.supportFragmentManager.fragments.single { it is HomeFragment }.requireView()
        val pager = home.findViewById<ViewPager>(R.id.home_news_pager)
        val seen = HashSet<String>()
        // A ViewPager keeps only pages near the current one attached. Each page is therefore
        // selected and the looper idled before its texts are read, and the set merges repeats
        // across pages.
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            shadowOf(Looper.getMainLooper()).idle()
            seen.addAll(Start.texts(pager))
        }
        assertTrue(seen.containsAll(listOf("Rusza sezon rejsów po Wiśle", "Remont ulicy Szerokiej – zmiany w ruchu pieszym",
            "Noc Muzeów w Toruniu", "Nowe stojaki rowerowe na Starówce", "Zielony Budżet: głosowanie do 31 maja", "Więcej")))
        // Read from the whole home view rather than the pager, so this title must show outside the
        // news pages.
        assertTrue(Start.texts(home).contains("Koncert na Bulwarze Filadelfijskim"))
    }

    @Test
    fun aPermissionDeniedOnceIsAskedAgainAndOneDeniedForGoodLeadsToTheSettings() {
        val main = Start.launch()
        val camera = Manifest.permission.CAMERA
        shadowOf(main.application).denyPermissions(camera)
        val permissions = ManagePermissions(main, listOf(camera), 123, main)
        // With the permission denied and no rationale flag, the first call returns true and sends
        // a request naming only CAMERA.
        assertTrue(permissions.checkPermissions())
        val first = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(camera), first.requestedPermissions.toList())

        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        // With the rationale flag set, the second call still returns true, sends a new request
        // object and shows no dialog.
        assertTrue(permissions.checkPermissions())
        assertTrue(shadowOf(main).lastRequestedPermission !== first)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)

        val second = shadowOf(main).lastRequestedPermission
        // Clearing the flag after a request is how Android reports a permission denied for good.
        // The third call then returns false, sends no new request and shows a dialog.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(camera, false)
        assertFalse(permissions.checkPermissions())
        assertTrue(shadowOf(main).lastRequestedPermission === second)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun locationUpdatesEndWhenTheActivityIsDestroyed() {
        // This first activity is not used again. The activity under test is a second MainActivity
        // built through its own controller.
        Start.launch()
        clearFix()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().startLocationUpdates()
        // fix sets currentLat to 53.02 before destroy. The location simulated after destroy,
        // 53.03, must not replace it.
        fix(53.02, 18.61)
        controller.pause().stop().destroy()
        val manager = controller.get().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.03; longitude = 18.62; accuracy = 5f; time = System.currentTimeMillis()
        })
        // Idling delivers any callback still registered. If updates had not ended, currentLat
        // would read 53.03 and the assert would fail.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(53.02, currentLat, 0.0)
    }
}
