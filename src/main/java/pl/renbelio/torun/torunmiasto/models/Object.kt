/*
 * Holds one place record as Gson reads it from JSON: address fields, body text in several forms,
 * contact links, a picture gallery and two unannotated distance fields. Each @SerializedName key
 * must match the feed exactly. A key missing from the JSON leaves its field at its initial value.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Object {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("category")
    @Expose
    var category: String? = null
    @SerializedName("type")
    @Expose
    var type: String? = null
    @SerializedName("geo_name")
    @Expose
    var geoName: String? = null
    @SerializedName("geo_street")
    @Expose
    var geoStreet: String? = null
    @SerializedName("geo_city")
    @Expose
    var geoCity: String? = null
    @SerializedName("geo_id")
    @Expose
    var geoId: String? = null
    /**
     * Coordinates arrive as text. Gson also accepts a JSON number here and stores its digits, so
     * any numeric use must parse the string and handle a null or malformed value.
     */
    @SerializedName("geo_lat")
    @Expose
    var geoLat: String? = null
    @SerializedName("geo_lon")
    @Expose
    var geoLon: String? = null
    @SerializedName("body_val")
    @Expose
    var bodyVal: String? = null
    @SerializedName("body_val_strip_tag")
    @Expose
    var bodyValStripTag: String? = null
    @SerializedName("body_summary")
    @Expose
    var bodySummary: String? = null
    @SerializedName("body_format")
    @Expose
    var bodyFormat: String? = null
    @SerializedName("url")
    @Expose
    var url: String? = null
    @SerializedName("status")
    @Expose
    var status: String? = null
    @SerializedName("id_object")
    @Expose
    var idObject: String? = null
    @SerializedName("topcategory")
    @Expose
    var topcategory: String? = null
    /**
     * An Int, so a fractional JSON value such as 12.5 makes Gson fail the parse instead of
     * truncating it to 12.
     */
    @SerializedName("distance")
    @Expose
    var distance: Int? = null
    @SerializedName("lang")
    @Expose
    var lang: String? = null
    @SerializedName("deleted")
    @Expose
    var deleted: String? = null
    @SerializedName("lang_id")
    @Expose
    var langId: String? = null
    @SerializedName("phone")
    @Expose
    var phone: String? = null
    @SerializedName("email")
    @Expose
    var email: String? = null
    @SerializedName("dostepnosc")
    @Expose
    var dostepnosc: Int? = null
    @SerializedName("www")
    @Expose
    var www: String? = null
    @SerializedName("image")
    @Expose
    var image: String? = null
    @SerializedName("booking_url")
    @Expose
    var bookingUrl: String? = null
    @SerializedName("facebook_url")
    @Expose
    var facebookUrl: String? = null
    @SerializedName("tripadvisor")
    @Expose
    var tripadvisor: String? = null
    @SerializedName("audio_instruction")
    @Expose
    var audio_instruction: String? = null
    /**
     * Starts as an empty list, so a record without this key still has a usable gallery. An
     * explicit JSON null still overwrites it with null despite the non-null Kotlin type.
     */
    @SerializedName("gallery")
    @Expose
    var gallery = ArrayList<String>()
    var objectDistance: Double? = null
    var planerDistance: Double? = null
}
