/*
 * Gson model of a zone: id, name, description, color, start latitude and longitude, and a list of
 * StrefyPoint coordinates. Every field may be null when the JSON lacks its key.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Strefy {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("description")
    @Expose
    var description: String? = null
    @SerializedName("color")
    @Expose
    var color: String? = null
    @SerializedName("startLatitude")
    @Expose
    var startLatitude: Double? = null
    @SerializedName("startLongitude")
    @Expose
    var startLongitude: Double? = null
    @SerializedName("pointArray")
    @Expose
    var pointArray: List<StrefyPoint>? = null

}
