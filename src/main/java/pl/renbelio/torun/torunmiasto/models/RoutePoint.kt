/*
 * Holds one route point with its route and object ids, coordinates and distance. The empty
 * constructor zeroes all of them.
 */
package pl.renbelio.torun.torunmiasto.models

class RoutePoint(
    val id: Int,
    var routID:Int,
    name:String,
    var lat: Double,
    var lon: Double,
    var objectID:Int,
    var distance:Double
) {
    /**
     * name comes in as a plain parameter and is kept as a mutable property.
     */
    var name:String = name
    constructor() : this(0, 0,"", 0.0, 0.0,0,0.0)
}
