/*
 * Gson model of a menu entry: id, name, url, color and position, all nullable.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Menu {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("color")
    @Expose
    var color: String? = null
    @SerializedName("position")
    @Expose
    var position: Int? = null

}
