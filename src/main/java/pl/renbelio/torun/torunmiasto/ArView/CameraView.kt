package pl.renbelio.torun.torunmiasto.ArView

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Shows real time camera view on the surface.
 */
class CameraView(context: Context?) : SurfaceView(context), SurfaceHolder.Callback {
	private var camera: android.hardware.Camera? = null
	/**
	 * The context must be an ARView, or construction throws ClassCastException.
	 */
	private var arView: ARView = context as ARView
	private var surfaceHolder: SurfaceHolder
	/**
	 * Changes camera view surface dimensions.
	 * @param holder  the surface being used by the camera
	 * *
	 * @param  format  the new pixel format of the surface
	 * *
	 * @param w new surface width
	 * *
	 * @param h new surface height
	 */
	override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
		try {
			// Rotates the preview 90 degrees for portrait display. If the camera failed to open it
			// is null here, and the exception is only logged.
			camera!!.setDisplayOrientation(90)
			camera!!.startPreview()
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * Connects real time camera view with this SurfaceView.
	 * @param holder  surface holder
	 */
	override fun surfaceCreated(holder: SurfaceHolder) {
		try {
			// Releases any camera left from an earlier surface first, because Camera.open fails
			// while another instance still holds the camera.
			if (camera != null) {
				try {
					camera!!.stopPreview()
				} catch (ignored: Exception) {
				}

				try {
					camera!!.release()
				} catch (ignored: Exception) {
				}

				camera = null
			}

			camera = android.hardware.Camera.open()
			arView.camera = camera
			camera!!.setPreviewDisplay(holder)
		} catch (ex: Exception) {
			// On failure the camera is released and nulled, so the other callbacks never see a
			// half-opened camera.
			try {
				if (camera != null) {
					try {
						camera!!.stopPreview()
					} catch (ignored: Exception) {
					}

					try {
						camera!!.release()
					} catch (ignored: Exception) {
					}

					camera = null
				}
			} catch (ignored: Exception) {
			}

		}

	}


	/**
	 * Disconnects real time camera view from this SurfaceView.
	 * Camera service is shut down.
	 * @param holder  surface holder
	 */
	override fun surfaceDestroyed(holder: SurfaceHolder) {
		try {
			if (camera != null) {
				try {
					camera!!.stopPreview()
				} catch (ignored: Exception) {
				}

				try {
					camera!!.release()
				} catch (ignored: Exception) {
				}

				camera = null
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

	}

	/**
	 * Constructs a new camera view object.
	 * @param context  current context
	 */
	init {
		surfaceHolder = holder
		holder.addCallback(this)
		// Push buffers are required for camera preview on older Android versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
	}
}
