/*
 * Describes one game point as Gson reads it from JSON. Each @SerializedName string is the exact
 * JSON key, so renaming a Kotlin property leaves parsing intact, but editing a key breaks the
 * mapping. The class has a no-argument constructor, so every field starts at its initializer, null
 * or false, and keeps that value when the JSON lacks its key.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GamePoint {

    @SerializedName("id_Game")
    @Expose
    var idGame: Int? = null

    @SerializedName("id_Point")
    @Expose
    var idPoint: Int? = null

    @SerializedName("radius")
    @Expose
    var radius: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("banner")
    @Expose
    var banner: String? = null

    @SerializedName("puzzle")
    @Expose
    var puzzle: String? = null

    @SerializedName("points")
    @Expose
    var points: Int? = null

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null

    @SerializedName("web_site")
    @Expose
    var webSite: String? = null

    @SerializedName("qr_code")
    @Expose
    var qrCode: String? = null

    @SerializedName("question")
    @Expose
    var question: String? = null

    @SerializedName("answer_a")
    @Expose
    var answerA: String? = null

    @SerializedName("answer_b")
    @Expose
    var answerB: String? = null

    @SerializedName("answerWinner")
    @Expose
    var answerWinner: String? = null

    var iswin: Boolean? = false

    @SerializedName("tripadvisor")
    @Expose
    var tripadvisor: String? = null

    @SerializedName("facebook")
    @Expose
    var facebook: String? = null

    @SerializedName("booking")
    @Expose
    var booking: String? = null

    @SerializedName("instagram")
    @Expose
    var instagram: String? = null

    /**
     * Typed Any, so Gson stores whatever the JSON holds here: a String, a Double for a number, or
     * a map or list for an object or array.
     */
    @SerializedName("twitter")
    @Expose
    var twitter: Any? = null

    @SerializedName("audio_instruction")
    @Expose
    var audioInstruction: String? = null

    var position: Int? = null

    var isEnable: Boolean? = false
}
