/*
 * Holds one route's picture, name, start coordinates, time, distance text and RoutePoint list. The
 * no-argument constructor fills these with zeros, empty strings and an empty list.
 */
package pl.renbelio.torun.torunmiasto.models

class Route (
    var id:Int,
    val imageURL:String,
    val name:String,
    val startLat:Double,
    val startLon:Double,
    val time:String,
    val pointArray : ArrayList<RoutePoint>,
    val distance:String,
    var planerDistance:Double

){
    constructor() : this(0,"","", 0.0, 0.0,"", arrayListOf<RoutePoint>(),"",0.0)
}
