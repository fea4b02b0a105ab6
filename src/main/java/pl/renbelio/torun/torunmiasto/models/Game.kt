/*
 * Gson model of a game, with its start coordinates, image, category and list of GamePoint entries.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Game {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("time")
    @Expose
    var time: String? = null
    @SerializedName("startLat")
    @Expose
    var startLat: Double? = null
    @SerializedName("startLon")
    @Expose
    var startLon: Double? = null
    @SerializedName("imageURL")
    @Expose
    var imageURL: String? = null
    @SerializedName("category")
    @Expose
    var category: String? = null
    @SerializedName("pointArray")
    @Expose
    var pointArray: List<GamePoint>? = null

    var savepoint: Int = 0

}
