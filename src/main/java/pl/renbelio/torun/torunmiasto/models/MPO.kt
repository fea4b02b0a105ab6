/*
 * Gson model holding the pk and nazwa fields of a JSON record; both may be null.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MPO {

    @SerializedName("pk")
    @Expose
    var pk: String? = null
    @SerializedName("nazwa")
    @Expose
    var nazwa: String? = null

}
