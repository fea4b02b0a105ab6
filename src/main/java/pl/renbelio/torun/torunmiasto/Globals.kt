/*
 * Holds process-wide state shared by screens: the last position fix, the selected audio guide and
 * game, and the place list that the map and AR views draw. The lateinit values throw if they are
 * read before a screen assigns them.
 */
package pl.renbelio.torun.torunmiasto

import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.Game
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.RoutePoint

var currentLat: Double = 0.0
var currentLon: Double = 0.0

var currentAddPoint = ArrayList<RoutePoint>()
lateinit var currentAudioGuide: AudioGuide
lateinit var currentGame: Game
var currentObjectArray = ArrayList<Object>()

var downloadId: Long = 0L
var downloadCount: Int = 0
var isDownloadFinished: Boolean = true

var mediaOffline: Boolean = true

/**
 * JvmName gives this function another JVM name, since setMediaOffline would clash with the setter
 * generated for mediaOffline.
 */
@JvmName("changeMediaOffline")
fun setMediaOffline(value: Boolean) {
    mediaOffline = value
}

var street: String = ""
var number: String = ""

/**
 * Formats a millisecond count as minutes and seconds in UTC, so no zone offset is added; 83000
 * gives 01:23, and the minutes wrap at 60.
 */
val timeFormatter = SimpleDateFormat("mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

val MAPBOX_CENTER_MAP = LatLng(53.0103, 18.6048)
