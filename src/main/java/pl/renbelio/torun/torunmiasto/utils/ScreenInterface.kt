/*
 * Read-only screen width and height as floats, implemented by Screen.
 */
package pl.renbelio.torun.torunmiasto.utils

interface ScreenInterface {
    val width: Float

    val height: Float
}
