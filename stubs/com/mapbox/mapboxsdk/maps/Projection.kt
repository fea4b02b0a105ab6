// Stand-in for the Mapbox maps SDK's Projection: a plain Web-Mercator projection (512 dp world at zoom 0) around the camera centre.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class Projection internal constructor(private val map: MapboxMap, private val view: View) {
    /**
     * Bearing, tilt and padding play no part here, while the Mapbox SDK's projection applies them
     * through the native map.
     */
    fun toScreenLocation(point: LatLng): PointF {
        val centre = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val scale = scale()
        return PointF((view.width / 2.0 + (x(point.longitude) - x(centre.longitude)) * scale).toFloat(),
            (view.height / 2.0 + (y(point.latitude) - y(centre.latitude)) * scale).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val centre = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val scale = scale()
        val x = x(centre.longitude) + (point.x - view.width / 2.0) / scale
        val y = y(centre.latitude) + (point.y - view.height / 2.0) / scale
        return LatLng(Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y))) - PI / 2), x * 360 - 180)
    }

    private fun scale() = 512.0 * 2.0.pow(map.cameraPosition.zoom) * view.resources.displayMetrics.density

    private fun x(longitude: Double) = (longitude + 180) / 360

    private fun y(latitude: Double): Double {
        val phi = Math.toRadians(latitude)
        return (1 - ln(tan(phi) + 1 / cos(phi)) / PI) / 2
    }
}
