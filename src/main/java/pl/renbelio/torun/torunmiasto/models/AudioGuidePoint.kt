/*
 * Describes one stop of an audio guide. Gson fills the annotated fields from JSON keys, including
 * mixed-case and snake_case keys such as id_Point and audio_instruction. distance and position
 * carry no annotation.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AudioGuidePoint {

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null
    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null
    @SerializedName("id_Point")
    @Expose
    var idPoint: Int? = null
    /**
     * Only an integer key; nothing in this class links a point to its AudioGuide object.
     */
    @SerializedName("id_Track")
    @Expose
    var idTrack: Int? = null
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("description")
    @Expose
    var description: String? = null
    @SerializedName("facebook")
    @Expose
    var facebook: String? = null
    @SerializedName("instagram")
    @Expose
    var instagram: String? = null
    @SerializedName("tripadvisor")
    @Expose
    var tripadvisor: String? = null
    /**
     * A nullable Int whose unit is not fixed by this code.
     */
    @SerializedName("radius")
    @Expose
    var radius: Int? = null
    @SerializedName("audio_instruction")
    @Expose
    var audioInstruction: String? = null
    @SerializedName("web_site")
    @Expose
    var webSite: String? = null
    @SerializedName("booking")
    @Expose
    var booking: String? = null
    @SerializedName("banner")
    @Expose
    var banner: String? = null


    /**
     * Kept as text rather than a number, so any computed distance must be converted to a String
     * before it is stored.
     */
    var distance: String? = null

    var position: Int? = null



}
