/*
 * Gson model of one sms message: id, category, body text and creation string, all nullable.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SmsBody {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("category")
    @Expose
    var category: String? = null
    @SerializedName("body_val")
    @Expose
    var bodyVal: String? = null
    @SerializedName("created")
    @Expose
    var created: String? = null

}
