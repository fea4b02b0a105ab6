/*
 * Holds one event as Gson reads it from JSON. Almost every value, including ids, dates and
 * coordinates, arrives as a nullable String, so callers must parse values before using them.
 * gallery is the only field with a non-null default, idMiejsca accepts any JSON type, and distance
 * and planerDistance have no Gson annotation.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Event {

    @SerializedName("id")
    @Expose
    var id: String? = null
    @SerializedName("id_event")
    @Expose
    var idEvent: String? = null
    @SerializedName("id_org")
    @Expose
    var idOrg: String? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("body_val")
    @Expose
    var bodyVal: String? = null
    @SerializedName("body_summary")
    @Expose
    var bodySummary: String? = null
    /**
     * This is text, not a Boolean, so any check on it must compare strings.
     */
    @SerializedName("deleted")
    @Expose
    var deleted: String? = null
    /**
     * Dates stay as raw text, and this class fixes no date format, so parsing depends on what the
     * payload contains.
     */
    @SerializedName("data_od")
    @Expose
    var dataOd: String? = null
    @SerializedName("data_do")
    @Expose
    var dataDo: String? = null
    @SerializedName("geo_lat")
    @Expose
    var geoLat: String? = null
    @SerializedName("geo_lon")
    @Expose
    var geoLon: String? = null
    @SerializedName("geo_city")
    @Expose
    var geoCity: String? = null
    @SerializedName("geo_street")
    @Expose
    var geoStreet: String? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("image")
    @Expose
    var image: String? = null
    /**
     * Starts as an empty list instead of null, so a payload without gallery still leaves a list to
     * iterate.
     */
    @SerializedName("gallery")
    @Expose
    var gallery: ArrayList<String> = ArrayList<String>()
    @SerializedName("type")
    @Expose
    var type: String? = null
    @SerializedName("geo_id")
    @Expose
    var geoId: String? = null
    @SerializedName("geo_name")
    @Expose
    var geoName: String? = null
    @SerializedName("miejsce")
    @Expose
    var miejsce: String? = null
    @SerializedName("organizator")
    @Expose
    var organizator: String? = null
    /**
     * Typed Any, so Gson stores whatever JSON type arrives: a String, a Double, a map, a list or
     * null.
     */
    @SerializedName("id_miejsca")
    @Expose
    var idMiejsca: Any? = null
    @SerializedName("category")
    @Expose
    var category: String? = null
    @SerializedName("status")
    @Expose
    var status: String? = null
    @SerializedName("body_format")
    @Expose
    var bodyFormat: String? = null
    @SerializedName("lang")
    @Expose
    var lang: String? = null
    @SerializedName("lang_id")
    @Expose
    var langId: String? = null
    @SerializedName("audio_instruction")
    @Expose
    var audio_instruction: String? = null
    /**
     * These two are Doubles and carry no Gson annotation, unlike every field above.
     */
    var distance: Double? = null
    var planerDistance: Double? =null


}
