/*
 * Wraps a single commentary string, empty by default and reassignable.
 */
package pl.renbelio.torun.torunmiasto.models

class WeatherInfo(var commentary: String = "")
