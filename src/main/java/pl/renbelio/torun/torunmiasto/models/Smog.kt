/*
 * Holds one named location's pollutant readings as nullable strings defaulting to empty.
 */
package pl.renbelio.torun.torunmiasto.models

class Smog(
        var name: String? = "",
        var PM10: String? = "",
        var PM25: String? = "",
        var O3: String? = ""
)
