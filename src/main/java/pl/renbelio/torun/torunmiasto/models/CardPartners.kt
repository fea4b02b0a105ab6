/*
 * Wraps one page of card partners as Gson reads it. list holds the entries, and the other fields
 * give the page number, item range, total count and page size; each is null when its key is
 * absent.
 */
package pl.renbelio.torun.torunmiasto.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CardPartners {
    @SerializedName("list")
    @Expose
    var list: ArrayList<CardPartnersList>? = null
    @SerializedName("currentPage")
    @Expose
    var currentPage: Int? = null
    @SerializedName("firstItemNumber")
    @Expose
    var firstItemNumber: Int? = null
    @SerializedName("lastItemNumber")
    @Expose
    var lastItemNumber: Int? = null
    @SerializedName("totalItems")
    @Expose
    var totalItems: Int? = null
    @SerializedName("itemsPerPage")
    @Expose
    var itemsPerPage: Int? = null
    /**
     * Kept as raw text with no date parsing.
     */
    @SerializedName("updatedAt")
    @Expose
    var updatedAt: String? = null
}
