/*
 * A view whose draw pass renders shared AR data onto its canvas. Each onDraw gives
 * ARView.paintScreen the current canvas and its size, initializes ARView.dataView once, and then
 * draws with the stored azimuth, pitch and roll.
 */
package pl.renbelio.torun.torunmiasto.ArView

import android.content.Context
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout

/**
 * Draws location markers on the screen.
 */
class RadarMarkerView(context: Context, displayMetrics: DisplayMetrics, rel: RelativeLayout) : View(context) {

	 var displayMetrics: DisplayMetrics = displayMetrics
	 /**
	  * The context must be an ARView, or this cast throws a ClassCastException.
	  */
	 var arView: ARView = context as ARView
	 var upperLayoutView: RelativeLayout? = rel


	/**
	 * Paints markers on the canvas.
	 */
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		ARView.paintScreen.width = canvas.width
		ARView.paintScreen.height = canvas.height

		ARView.paintScreen.setCanvas(canvas)

		// Setup runs only while isInited is false. It needs arView.camera and upperLayoutView to
		// be non-null, or the !! operators throw.
		if (!ARView.dataView.isInited) {
			ARView.dataView.init(ARView.paintScreen.width, ARView.paintScreen.height, arView.camera!!, displayMetrics, upperLayoutView!!)
		}

		ARView.dataView.draw(ARView.paintScreen, ARView.azimuth, ARView.pitch, ARView.roll)
	}
}
