/*
 * Holds one parking record as Gson reads it from JSON. It uses the same address, text and contact
 * keys as the place records, plus godzinyOtwarcia, cennik and three integer counts. Keys must
 * match the feed exactly, and absent keys leave fields null.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Parking {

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
     * Latitude and longitude are strings here as well, so any numeric use must parse them first
     * and cope with null.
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
    @SerializedName("id_parking")
    @Expose
    var idParking: String? = null
    @SerializedName("deleted")
    @Expose
    var deleted: String? = null
    /**
     * Int, so a fractional value in the JSON fails the whole parse rather than being rounded.
     */
    @SerializedName("distance")
    @Expose
    var distance: Int? = null
    @SerializedName("lang")
    @Expose
    var lang: String? = null
    @SerializedName("lang_id")
    @Expose
    var langId: String? = null
    @SerializedName("phone")
    @Expose
    var phone: String? = null
    @SerializedName("email")
    @Expose
    var email: String? = null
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
    @SerializedName("godziny_otwarcia")
    @Expose
    var godzinyOtwarcia: String? = null
    /**
     * The three counts are independent nullable Ints. Nothing here keeps them consistent with each
     * other, so code combining them must handle nulls and mismatched totals.
     */
    @SerializedName("ilosc_miejsc_wolnych")
    @Expose
    var iloscMiejscWolnych: Int? = null
    @SerializedName("ilosc_miejsc_zajetych")
    @Expose
    var iloscMiejscZajetych: Int? = null
    /**
     * The JSON key keeps this exact spelling, and changing the annotation string stops the count
     * from loading. Renaming the Kotlin property only affects Kotlin callers.
     */
    @SerializedName("pojemnisc_parkingu")
    @Expose
    var pojemniscParkingu: Int? = null
    @SerializedName("cennik")
    @Expose
    var cennik: String? = null
}
