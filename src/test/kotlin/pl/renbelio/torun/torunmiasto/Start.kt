package pl.renbelio.torun.torunmiasto

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeCategoryAdapter
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import standin.StubServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration

// Shared by StartApp and StartTest: the stand-in server as the address setting, and the start of the app as its
// launcher does it, with the permissions granted and a fix near Toruń's centre.
object Start {

    class Server : AutoCloseable {
        val stub: StubServer = StubServer.start(File(System.getProperty("start.data") ?: "stubs/data"))
        private val before: String? = System.getProperty("torun.server")

        init {
            System.setProperty("torun.server", stub.url)
        }

        override fun close() {
            stub.stop()
            if (before == null) System.clearProperty("torun.server") else System.setProperty("torun.server", before)
        }
    }

    // Runs the main looper until done() holds; false when the deadline passes first.
    fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return true
    }

    fun launcherClass(): String {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
    }

    // Starts the launcher activity and then the screen it opens; returns MainActivity once its grid is on the screen.
    fun launch(): MainActivity {
        // A new start has no fix yet: the one a test before this left in the shared globals goes.
        clearFix()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.0103; longitude = 18.6048; accuracy = 5f; time = System.currentTimeMillis()
        })
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val upload = Robolectric.buildActivity(UploadDateActivity::class.java, launcher).setup().get()
        check(idleUntil { upload.isFinishing }) { "UploadDateActivity did not finish" }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(upload).nextStartedActivity).setup().get()
        val grid = main.findViewById<RecyclerView>(R.id.main_web_view_recycler_view)
        check(idleUntil { grid.getChildAt(0)?.getGlobalVisibleRect(Rect()) == true }) {
            "MainActivity did not show its grid"
        }
        return main
    }

    // The texts of the shown TextViews under view, in drawing order.
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

// Helpers of the job tests.

// A copy of the sample data served in its place, so a test can change what the stand-in server serves.
class DataCopy(prefix: String) : AutoCloseable {
    val dir: File = Files.createTempDirectory(prefix).toFile().also {
        File("stubs/data").copyRecursively(it)
        System.setProperty("start.data", it.path)
    }

    override fun close() {
        System.clearProperty("start.data")
        dir.deleteRecursively()
    }
}

// No fix yet, as before the GPS reports one.
fun clearFix() {
    currentLat = 0.0
    currentLon = 0.0
}

// Stops the player and clears the download state; the media player then takes each file as 61 s long and adds it to played.
fun resetMedia(played: MutableList<DataSource>) {
    PlayAudioManager.killMediaPlayer()
    PlayAudioManager.isPlay = false
    downloadCount = 0
    isDownloadFinished = true
    ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(61000, 0) }
}

// Runs the main looper, its clock moving on 50 ms a turn (timers, tickers and animations).
fun until(done: () -> Boolean) = Start.idleUntil(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

// The screen on top; Glide adds a fragment without a view of its own.
fun last(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().lastOrNull()

// The screen on top once it is a T with its view, after the pending commits.
inline fun <reified T : BaseFragment> top(main: MainActivity): T {
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("${T::class.simpleName} not on top", Start.idleUntil { last(main).let { it is T && it.view != null } })
    return last(main) as T
}

// Taps the item of the main grid with the title.
fun tapGrid(main: MainActivity, title: String) {
    rows(main.findViewById(R.id.main_web_view_recycler_view)).single { it.text(R.id.view_item_navigation_title) == title }.performClick()
}

// Taps the item of the main grid with the title; the view of the screen it opens.
fun open(main: MainActivity, title: String): View {
    tapGrid(main, title)
    return top<BaseFragment>(main).requireView()
}

fun click(view: View, id: Int) {
    assertTrue(view.findViewById<View>(id).performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun views(view: View): Sequence<View> =
    sequenceOf(view) + if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

// The rows the list shows now.
fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

// The rows of the list once it shows the expected number of them.
fun rows(list: RecyclerView, count: Int): List<View> {
    assertTrue("not $count rows", Start.idleUntil { list.isShown && list.adapter?.itemCount == count && list.childCount == count })
    return (0 until count).map { holder(list, it).itemView }
}

// The row at position i, scrolled to and laid out.
fun holder(rv: RecyclerView, i: Int): RecyclerView.ViewHolder {
    rv.scrollToPosition(i)
    assertTrue(Start.idleUntil { !rv.isLayoutRequested && rv.findViewHolderForAdapterPosition(i) != null })
    return rv.findViewHolderForAdapterPosition(i)!!
}

fun tapRow(rv: RecyclerView, i: Int) = holder(rv, i).itemView.performClick()

// The text of view id in each row of the list.
fun rowTexts(rv: RecyclerView, id: Int): List<String> {
    Start.idleUntil { !rv.isLayoutRequested }
    return (0 until rv.adapter!!.itemCount).map { holder(rv, it).itemView.text(id) }
}

fun buttonTypes(rv: RecyclerView): List<String> {
    Start.idleUntil { !rv.isLayoutRequested }
    return (0 until rv.adapter!!.itemCount).map { (holder(rv, it) as ButtonsAdapter.ViewHolder).type }
}

fun shows(list: RecyclerView, vararg expected: String) {
    fun names() = rows(list).map { it.text(R.id.home_vertical_view_name) }
    until { names() == expected.toList() }
    assertEquals(expected.toList(), names())
}

fun toggle(categories: RecyclerView, row: Int) {
    until { categories.findViewHolderForAdapterPosition(row) != null }
    assertTrue((categories.findViewHolderForAdapterPosition(row) as HomeCategoryAdapter.VerticalRecyclerViewHolder).switch.performClick())
}

// The GPS reports the fix; waits until the app has it.
fun fix(lat: Double, lon: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
    })
    assertTrue(Start.idleUntil { currentLat == lat && currentLon == lon })
}

fun mapboxMap(mapView: MapView): MapboxMap {
    var map: MapboxMap? = null
    mapView.getMapAsync { map = it }
    assertTrue(Start.idleUntil { map != null })
    return map!!
}

// Taps the marker with the title; waits for its info window.
fun tap(mapView: MapView, map: MapboxMap, title: String) {
    val p = map.projection.toScreenLocation(map.markers.single { it.title == title }.position)
    val now = SystemClock.uptimeMillis()
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
    assertTrue(Start.idleUntil { mapView.infoWindow != null })
}

// Starts the download from the dialog and acts as the download manager: fetches each enqueued file into its destination
// and reports it complete, until the T screen shows; the addresses fetched.
inline fun <reified T : BaseFragment> download(main: MainActivity): List<String> {
    click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.downloader_button_download)
    val manager = shadowOf(main.getSystemService(DownloadManager::class.java))
    val fetched = ArrayList<String>()
    val handled = HashSet<Long>()
    assertTrue(until {
        if (!isDownloadFinished && handled.add(downloadId)) {
            val request = shadowOf(manager.getRequest(downloadId))
            fetched.add(request.uri.toString())
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
            main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        last(main) is T && last(main)?.view != null
    })
    return fetched
}
