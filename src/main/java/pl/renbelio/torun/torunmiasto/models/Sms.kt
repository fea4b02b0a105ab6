/*
 * Gson wrapper for a JSON object whose sms key holds a list of SmsBody.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Sms {

    @SerializedName("sms")
    @Expose
    var sms: ArrayList<SmsBody>? = null

}
