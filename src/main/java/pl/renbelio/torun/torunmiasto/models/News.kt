/*
 * Gson model of a news item, with its ids, title, category, creation string, image, audio address,
 * gallery, body, summary and url.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class News {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("id_news")
    @Expose
    var idNews: String? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("category")
    @Expose
    var category: String? = null
    @SerializedName("created")
    @Expose
    var created: String? = null
    @SerializedName("image")
    @Expose
    var image: String? = null
    @SerializedName("audio_url")
    @Expose
    var audioUrl: String? = null
    /**
     * Because the class has a no-argument constructor, Gson runs this initializer, so JSON without
     * a gallery key leaves an empty list instead of null.
     */
    @SerializedName("gallery")
    @Expose
    var gallery: ArrayList<String> = ArrayList<String>()
    @SerializedName("body_val")
    @Expose
    var bodyVal: String? = null
    @SerializedName("body_summary")
    @Expose
    var bodySummary: String? = null
    @SerializedName("url")
    @Expose
    var url: String? = null

}
