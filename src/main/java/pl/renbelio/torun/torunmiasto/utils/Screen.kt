/*
 * Reports the current display size in density-independent pixels by dividing the raw pixel size by
 * the display density, recomputed on every read.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.app.Activity
import android.util.DisplayMetrics

class Screen(private val activity: Activity) : ScreenInterface {

    /**
     * Example: 1080 pixels wide at density 2.75 gives about 392.7.
     */
    override val width: Float
        get() = (getScreenDimension(activity).widthPixels / getScreenDensity(activity))

    override val height: Float
        get() = (getScreenDimension(activity).heightPixels / getScreenDensity(activity))

    private fun getScreenDimension(activity: Activity): DisplayMetrics {

        val dm = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(dm)

        return dm
    }

    private fun getScreenDensity(activity: Activity): Float {

        val resources = activity.resources
        val dm = resources.displayMetrics

        return dm.density
    }

}
