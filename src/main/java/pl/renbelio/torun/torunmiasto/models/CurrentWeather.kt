/*
 * Holds current weather readings from JSON in read-only fields, so only Gson's reflective writing
 * can fill them. Every reading is a String except wind_speed, which is read as an Int.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CurrentWeather {

    @SerializedName("temperature")
    @Expose
    val temperature: String? = null

    @SerializedName("temperature5cm")
    @Expose
    val temperature5cm: String? = null

    @SerializedName("pressure")
    @Expose
    val pressure: String? = null

    @SerializedName("humidity")
    @Expose
    val humidity: String? = null

    @SerializedName("wind_speed")
    @Expose
    val windSpeed: Int? = null

}
