/*
 * Gson model holding only a uuid string, which may be null.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StreetClient {

    @SerializedName("uuid")
    @Expose
    var uuid: String? = null

}
