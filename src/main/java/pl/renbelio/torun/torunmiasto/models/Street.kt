/*
 * Gson model of a street entry, with its name, categories and date strings and a list of
 * StreetClient.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Street {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("categories")
    @Expose
    var categories: String? = null
    @SerializedName("date")
    @Expose
    var date: String? = null
    @SerializedName("clients")
    @Expose
    var clients: ArrayList<StreetClient>? = null

}
