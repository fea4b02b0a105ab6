/*
 * Puts the user at a fix with one place about 100 m due north, then draws DataView for several
 * azimuths and reads where the first text lands on a Robolectric canvas. A heading of 0 must
 * centre the label at x 360 of 720. A heading of 345 must place it right of centre but still on
 * screen, and 15 must place it left of 320. Headings of 90 and 180 must draw no text.
 */
package pl.renbelio.torun.torunmiasto.ArView

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.currentObjectArray
import pl.renbelio.torun.torunmiasto.models.Object

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class DataViewTest {

    @Test
    fun placeIsDrawnAtItsBearingFromTheHeading() {
        currentLat = 53.0103
        currentLon = 18.6048
        // about 100 m due north
        currentObjectArray = arrayListOf(Object().apply { title = "Ratusz"; geoLat = "53.0112"; geoLon = "18.6048" })
        val context = RuntimeEnvironment.getApplication()
        val dataView = DataView(context)
        dataView.init(720, 1280, android.hardware.Camera.open(), DisplayMetrics(), RelativeLayout(context))

        // Each call uses a fresh canvas so the text history holds only this draw. It returns the
        // first label's x, or null when nothing was drawn.
        fun labelX(azimuth: Float): Float? {
            val canvas = Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
            val paint = PaintUtils().apply { width = 720; height = 1280; setCanvas(canvas) }
            dataView.draw(paint, azimuth, 90f, 0f)
            val shadow = shadowOf(canvas)
            return if (shadow.textHistoryCount == 0) null else shadow.getDrawnTextEvent(0).x
        }

        // The expected x allows 1 px either way.
        assertEquals(360f, labelX(0f)!!, 1f)
        val side = labelX(345f)!!
        assertTrue("right of centre, on screen: $side", side > 400f && side < 720f)
        assertTrue(labelX(15f)!! < 320f)
        // With the place behind the user, or at right angles to the heading, it falls outside the
        // view, so no label is drawn.
        assertEquals(null, labelX(180f))
        assertEquals(null, labelX(90f))
    }
}
