/*
 * Holds the screen size in pixels and a field of view in radians, and derives from them the
 * distance in pixels from the viewpoint to the image plane. Set width before calling setViewAngle,
 * because dist is computed from it.
 */
package pl.renbelio.torun.torunmiasto.ArView

/**
 * Represents the camera view.
 */
class Camera @JvmOverloads constructor(width: Int, height: Int, init: Boolean = true) {
	 var width = width // pixels
	 var height = height // pixels
	internal var viewAngle = 0f // radians
	internal var dist = 0f // pixels

	fun setViewAngle(viewAngle: Float) {
		this.viewAngle = viewAngle
		// Half the width over the tangent of half the angle. For example, width 480 at 45 degrees
		// gives 240 / tan(22.5°) ≈ 240 / 0.414 ≈ 579.4. The width is halved with integer division
		// first.
		dist = (width / 2).toFloat() / Math.tan((viewAngle / 2).toDouble()).toFloat()
	}

	fun setViewAngle(width: Int, height: Int, viewAngle: Float) {
		this.viewAngle = viewAngle
		// This overload uses the width passed in, not the field, and leaves the width and height
		// fields unchanged.
		dist = (width / 2).toFloat() / Math.tan((viewAngle / 2).toDouble()).toFloat()
	}

	override fun toString(): String {
		return " "

	}

	companion object {
		 var DEFAULT_VIEW_ANGLE = Math.toRadians(45.0).toFloat()

	}
}
