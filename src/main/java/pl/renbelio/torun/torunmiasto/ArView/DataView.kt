package pl.renbelio.torun.torunmiasto.ArView

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.currentObjectArray
import pl.renbelio.torun.torunmiasto.utils.Location

/**
 * Draws each place of currentObjectArray within RANGE metres over the camera, at its bearing from
 * the current fix, and a radar of them. Takes ARView's angles in degrees: azimuth is the compass
 * heading of the camera (0 north, 90 east), pitch is 90 when the camera is level and grows as it
 * looks up.
 */
class DataView(private val context: Context) {
	var isInited = false
	private lateinit var camera: Camera
	private var density = 1f

	fun init(width: Int, height: Int, camera: android.hardware.Camera, displayMetrics: DisplayMetrics, layout: RelativeLayout) {
		val degrees = try {
			if (width < height) camera.parameters.verticalViewAngle else camera.parameters.horizontalViewAngle
		} catch (e: Exception) {
			0f
		}
		this.camera = Camera(width, height)
		this.camera.setViewAngle(if (degrees > 0f && degrees < 180f) Math.toRadians(degrees.toDouble()).toFloat() else Camera.DEFAULT_VIEW_ANGLE)
		density = displayMetrics.density
		isInited = true
	}

	fun draw(paint: PaintUtils, azimuth: Float, pitch: Float, roll: Float) {
		val radius = minOf(paint.width, paint.height) / 6f
		val radarX = paint.width - radius - 8 * density
		val radarY = 44 + radius + 8 * density
		paint.paintCircle(radarX, radarY, radius, Color.argb(120, 0, 0, 0))
		val halfAngle = camera.viewAngle / 2
		for (side in intArrayOf(-1, 1)) {
			paint.paintLine(radarX, radarY, radarX + radius * Math.sin(side * halfAngle.toDouble()).toFloat(),
				radarY - radius * Math.cos(side * halfAngle.toDouble()).toFloat(), Color.WHITE, density)
		}
		paint.paintCircle(radarX, radarY, 3 * density, Color.WHITE)

		val horizonY = paint.height / 2 + camera.dist * Math.tan(Math.toRadians(pitch - 90.0)).toFloat()
		for (item in currentObjectArray) {
			val lat = item.geoLat?.toDoubleOrNull() ?: continue
			val lon = item.geoLon?.toDoubleOrNull() ?: continue
			val distance = Location.measureDistance(currentLat, currentLon, lat, lon)
			if (distance > RANGE) continue
			val angle = Math.toRadians(relativeAngle(bearing(currentLat, currentLon, lat, lon), azimuth.toDouble()))
			val r = (distance / RANGE * radius).toFloat()
			paint.paintCircle(radarX + r * Math.sin(angle).toFloat(), radarY - r * Math.cos(angle).toFloat(), 3 * density, Color.YELLOW)
			if (Math.abs(angle) >= halfAngle) continue
			val x = paint.width / 2 + camera.dist * Math.tan(angle).toFloat()
			paint.paintCircle(x, horizonY, 10 * density, Color.RED)
			paint.paintText(x, horizonY - 16 * density, "${item.title} ${distance.toInt()} m", Color.WHITE, 16 * density)
		}
	}

	companion object {
		const val RANGE = 200.0

		/**
		 * Initial great-circle bearing from the first point to the second, 0..360 degrees from north.
		 */
		fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
			val f1 = Math.toRadians(lat1)
			val f2 = Math.toRadians(lat2)
			val dl = Math.toRadians(lon2 - lon1)
			val y = Math.sin(dl) * Math.cos(f2)
			val x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)
			return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
		}

		/**
		 * Angle of a bearing from the heading, -180..180 degrees, positive to the right.
		 */
		fun relativeAngle(bearing: Double, heading: Double): Double {
			return ((bearing - heading) % 360 + 540) % 360 - 180
		}
	}
}
