package pl.renbelio.torun.torunmiasto

import android.Manifest
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StubServer
import java.io.File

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
