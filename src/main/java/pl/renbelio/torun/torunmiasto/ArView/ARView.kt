/*
 * Runs a full-screen augmented-reality screen that stacks a radar/marker view, a title strip, a
 * transparent top layer and a close button over a camera preview. On creation it measures the
 * distance from currentLat/currentLon to every item in currentObjectArray, and if even the nearest
 * is over 200 it shows a dialog that closes the screen. While resumed it holds a screen-bright
 * wake lock and listens to the first accelerometer and magnetometer. Each reading is low-pass
 * filtered, and once both have arrived they form a rotation matrix. Its orientation is stored as
 * azimuth, pitch and roll in the companion, and radarMarkerView is then redrawn. onResume acquires
 * the wake lock and sensors and onPause releases them, so the two must stay paired.
 */
package pl.renbelio.torun.torunmiasto.ArView

import android.app.ActionBar
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseActivity
import pl.renbelio.torun.torunmiasto.utils.Location
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.currentObjectArray

/**
 * Activity that is also its own sensor listener, registered in onResume and unregistered in
 * onPause.
 */
class ARView : BaseActivity(), SensorEventListener  {

    internal var isInited = false
    internal var locationContext: String? = null
    internal var camera: android.hardware.Camera? = null
    internal lateinit var displayMetrics: DisplayMetrics
    private var sensorMgr: SensorManager? = null
    internal lateinit var cameraView: CameraView
    /**
     * Smoothed accelerometer and magnetometer readings, null until the first event of each type,
     * then updated in place by lowPass.
     */
    protected var gravSensorVals: FloatArray? = null
    protected var magSensorVals: FloatArray? = null
    private var sensorGrav: Sensor? = null
    private var sensorMag: Sensor? = null
    private var sensors: List<Sensor>? = null
    internal lateinit var mWakeLock: PowerManager.WakeLock
    var latitudeprevious: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    internal var provider: String? = null
    lateinit var upperLayerLayout: RelativeLayout
    internal lateinit var radarMarkerView: RadarMarkerView

    var screenWidth: Int = 0
    var screenHeight: Int = 0

    private val RTmp = FloatArray(9)
    private val Rot = FloatArray(9)
    private val I = FloatArray(9)

    /**
     * Raw copies of the latest readings; the orientation below is built from the filtered arrays
     * instead.
     */
    private val grav = FloatArray(3)
    private val mag = FloatArray(3)

    /**
     * Receives azimuth, pitch and roll in radians from SensorManager.getOrientation.
     */
    private val results = FloatArray(3)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Acquired in onResume and released in onPause, keeping the screen on only while the
        // activity is in the foreground.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "")
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
        upperLayerLayout = RelativeLayout(this)
        val upperLayerLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        upperLayerLayout.layoutParams = upperLayerLp
        upperLayerLayout.setBackgroundColor(Color.TRANSPARENT)
        // Set before any dialog is built, since the dialogs and convertToPix read it.
        ARView.context = this
        cameraView = CameraView(this)
        radarMarkerView = RadarMarkerView(this, displayMetrics, upperLayerLayout)
        // radarMarkerView keeps the first DisplayMetrics object; the field now refers to a newly
        // filled one.
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)


        // Title strip: a black layout holding a centred TextView with no text, added below as a
        // 44-pixel band at the top.
        val layoutTitle = FrameLayout(this)
        val layout = RelativeLayout(this)
        val texLayoutLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)
        layout.setBackgroundColor(Color.BLACK)
        layout.layoutParams = texLayoutLp
        val buttonBack = Button(this)
        buttonBack.setBackgroundResource(R.drawable.ar_btn_close)
        val texttitle = TextView(this)
        val titleLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        titleLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        texttitle.layoutParams = titleLp
        layout.addView(texttitle)
        layoutTitle.addView(layout)


        // Views added later are drawn over earlier ones, so the stack from the bottom is camera
        // preview, radar markers, title strip, transparent upper layer and the 150 by 150 close
        // button.
        setContentView(cameraView)
        addContentView(radarMarkerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addContentView(layoutTitle, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 44, Gravity.TOP))
        addContentView(upperLayerLayout, upperLayerLp)
        addContentView(buttonBack, ActionBar.LayoutParams(150, 150))

        if (!isInited) {
            dataView = DataView(this)
            paintScreen = PaintUtils()
            isInited = true
        }

        // Having a click listener makes the layer clickable, so it takes taps instead of passing
        // them to the views beneath.
        upperLayerLayout.setOnClickListener {
        }
        buttonBack.setOnClickListener {
            onBackPressed()
            finish()
        }


        // check if data is close
        var arrayDistances = ArrayList<Double>()
        // Each item needs non-null geoLat and geoLon that parse as doubles, or the conversion
        // throws.
        for (item in currentObjectArray){
            var item_lat = item.geoLat!!.toDouble()
            var item_lon = item.geoLon!!.toDouble()
            arrayDistances.add(Location.measureDistance(currentLat, currentLon, item_lat, item_lon))
        }



        // After sorting, index 0 is the nearest item, so currentObjectArray must hold at least one
        // item. With distances 350 and 180 the nearest is 180 and the screen stays open; with 250
        // and 400 it is 250, above 200, and the dialog appears.
        arrayDistances.sort()
        Log.e("SortedDistance: ", "${arrayDistances[0]}")
        if (arrayDistances[0] > 200){
            var builder = AlertDialog.Builder(context)
            builder.setMessage(getString(R.string.ar_200))
            builder.setCancelable(true)
            // Confirming closes the screen; cancelling the dialog instead leaves the screen open.
            builder.setPositiveButton("Ok") { dialog, whichButton ->
                dialog.dismiss()
                onBackPressed()
                finish()
            }
            var dialog = builder.create()

            dialog.show()
        }


    }
    /**
     * Converts 10 dip to whole pixels with the stored context's density, so at density 2.0 it
     * returns 20; context must already be set by onCreate.
     */
    fun convertToPix(`val`: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10f,
            context!!.resources.displayMetrics).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    fun putPosition(position: Int) {
    }
    override fun onPause() {
        super.onPause()
        // The listeners and manager are dropped here and rebuilt in onResume, so no sensor events
        // arrive while the screen is hidden.
        mWakeLock.release()
        sensorMgr!!.unregisterListener(this, sensorGrav)
        sensorMgr!!.unregisterListener(this, sensorMag)
        sensorMgr = null
    }

    override fun onResume() {
        super.onResume()
        mWakeLock.acquire()
        sensorMgr = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Only the first sensor of each type is used.
        sensors = sensorMgr!!.getSensorList(Sensor.TYPE_ACCELEROMETER)
        if (sensors!!.size > 0) {
            sensorGrav = sensors!![0]
        }
        sensors = sensorMgr!!.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)
        if (sensors!!.size > 0) {
            sensorMag = sensors!![0]
        }
        sensorMgr!!.registerListener(this, sensorGrav, SensorManager.SENSOR_DELAY_NORMAL)
        sensorMgr!!.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL)

    }


    /**
     * Filters each accelerometer or magnetometer reading into its own array. Any other sensor type
     * shows a closing dialog and skips the orientation step.
     */
    override fun onSensorChanged(evt: SensorEvent) {
        if (evt.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            gravSensorVals = lowPass(evt.values.clone(), gravSensorVals)
            grav[0] = evt.values[0]
            grav[1] = evt.values[1]
            grav[2] = evt.values[2]
        } else if (evt.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magSensorVals = lowPass(evt.values.clone(), magSensorVals)
            mag[0] = evt.values[0]
            mag[1] = evt.values[1]
            mag[2] = evt.values[2]
        } else {


            var builder = AlertDialog.Builder(context)
            builder.setMessage(getString(R.string.ar_azimuth))
            builder.setCancelable(true)
            builder.setPositiveButton("Ok") { dialog, whichButton ->
                dialog.dismiss()
                onBackPressed()
                finish()
            }
            var dialog = builder.create()

            dialog.show()
            return
        }
        // Nothing is computed until both sensors have reported at least once.
        if (gravSensorVals != null && magSensorVals != null) {
            SensorManager.getRotationMatrix(RTmp, I, gravSensorVals, magSensorVals)


            val displayRotation = Compatibility.getRotation(this)
            // Every rotation remaps with X and minus Z, so minus Z, the direction the back of the
            // device points, gives the azimuth and pitch.
            if (displayRotation == Surface.ROTATION_90) {
                SensorManager.remapCoordinateSystem(RTmp, SensorManager.AXIS_X,
                    SensorManager.AXIS_MINUS_Z, Rot)
            } else {

                SensorManager.remapCoordinateSystem(RTmp, SensorManager.AXIS_X,
                    SensorManager.AXIS_MINUS_Z, Rot)
            }

            SensorManager.getOrientation(Rot, results)
            // radians to degrees, azimuth shifted to 0..360 and pitch to 0..180
            azimuth = (results[0] * 180f / Math.PI + 180).toFloat()
            pitch = (results[1] * 180f / Math.PI + 90).toFloat()
            roll = (results[2] * 180f / Math.PI).toFloat()
            // postInvalidate queues a redraw, so the markers are drawn again with the new angles.
            radarMarkerView.postInvalidate()
        }
    }


    /**
     * The first call returns the input array itself as the seed. Later calls move each value a
     * quarter of the way toward the input: output 0 and input 4 gives 1.0, then another 4 gives
     * 1.75.
     */
    protected fun lowPass(input: FloatArray, output: FloatArray?): FloatArray {
        if (output == null)
            return input

        for (i in input.indices) {
            output[i] = output[i] + ALPHA * (input[i] - output[i])
        }
        return output
    }



    override fun onAccuracyChanged(sensor: Sensor, i: Int) {
    }


    companion object {

        /**
         * Only ARView sets this, in onCreate; it keeps the latest activity instance.
         */
        var context: Context? = null
            private set

        /**
         * Last orientation in degrees, written by onSensorChanged and kept in the companion
         * between instances.
         */
        var azimuth: Float = 0f
        var pitch: Float = 0f
        var roll: Float = 0f

        /**
         * Created in onCreate when isInited is false and shared through the companion.
         */
        internal lateinit var dataView: DataView
        internal lateinit var paintScreen: PaintUtils

        // low-pass smoothing factor for sensor values
        internal val ALPHA = 0.25f
    }
}
