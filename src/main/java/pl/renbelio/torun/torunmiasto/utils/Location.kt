/*
 * Computes the great-circle distance in metres between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere.
 */
package pl.renbelio.torun.torunmiasto.utils

object Location {
    fun measureDistance(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ):Double {
        val radius = 6378.137
        val dLat = (lat2 * Math.PI / 180) - lat1 * Math.PI / 180
        val dLon = (lon2 * Math.PI / 180) - lon1 * Math.PI / 180
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2)+Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)*Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        // The radius in kilometres times the central angle, times 1000, gives metres.
        return radius * c * 1000
    }
}
