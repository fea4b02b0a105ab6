/*
 * Draws filled circles, lines and centred text onto the canvas that setCanvas last stored, and
 * until then every call does nothing because the canvas is null. All methods share one
 * anti-aliased Paint and set style and colour on each call, while stroke width, text size and
 * alignment carry over to later calls. width and height are not set here, and DataView reads them
 * to place its drawing.
 */
package pl.renbelio.torun.torunmiasto.ArView

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Draws shapes and text on the canvas of the current frame.
 */
class PaintUtils {
	var width: Int = 0
	var height: Int = 0
	private var canvas: Canvas? = null
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

	fun setCanvas(canvas: Canvas) {
		this.canvas = canvas
	}

	fun paintCircle(x: Float, y: Float, radius: Float, color: Int) {
		paint.style = Paint.Style.FILL
		paint.color = color
		canvas?.drawCircle(x, y, radius, paint)
	}

	fun paintLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float) {
		paint.style = Paint.Style.STROKE
		paint.strokeWidth = strokeWidth
		paint.color = color
		canvas?.drawLine(x1, y1, x2, y2, paint)
	}

	fun paintText(x: Float, y: Float, text: String, color: Int, size: Float) {
		paint.style = Paint.Style.FILL
		paint.color = color
		paint.textSize = size
		paint.textAlign = Paint.Align.CENTER
		canvas?.drawText(text, x, y, paint)
	}
}
