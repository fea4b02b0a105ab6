/*
 * Mirrors one post record for Gson, with each annotated field filled from the JSON key named in
 * its @SerializedName and left null when that key is absent.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TorunPosts {
    @SerializedName("banner")
    @Expose
    var banner: String? = null
    @SerializedName("gallery_id")
    @Expose
    var galleryId: Int? = null
    @SerializedName("object_id")
    @Expose
    var objectId: Int? = null
    @SerializedName("html_body")
    @Expose
    var htmlBody: String? = null
    @SerializedName("weight")
    @Expose
    var weight: Int? = null
    @SerializedName("title")
    @Expose
    var title: String? = null
    @SerializedName("news_id")
    @Expose
    var newsId: Int? = null
    var gallery: ArrayList<String> = ArrayList<String>()
    var audio: String? = null
}
