/*
 * Describes one card partner read by Gson: its name, its address taken from full_address, and its
 * beneficiaries as a list of plain strings.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CardPartnersList {
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("full_address")
    @Expose
    var fullAddress: String? = null
    @SerializedName("beneficiaries")
    @Expose
    var beneficiaries: List<String>? = null
}
