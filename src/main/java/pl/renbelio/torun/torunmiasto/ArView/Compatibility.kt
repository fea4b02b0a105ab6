/*
 * Returns the rotation of the activity's default display, one of the Surface.ROTATION_0 to
 * ROTATION_270 constants.
 */
package pl.renbelio.torun.torunmiasto.ArView

import android.app.Activity

object Compatibility {

	fun getRotation(activity: Activity): Int {
		return activity.windowManager.defaultDisplay.rotation
	}
}
