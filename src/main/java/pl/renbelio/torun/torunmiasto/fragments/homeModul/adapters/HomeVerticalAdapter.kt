/*
 * Binds one of five item lists (news, events, parking spots, audio guides, games) into a vertical
 * RecyclerView of identical rows. The adapter picks the first non-empty list in that fixed order,
 * and getItemCount and every field set in onBindViewHolder follow the same order, so they always
 * agree on which list is shown. In parking mode an extra header row sits at position 0 and every
 * data index shifts down by one. Each bound holder keeps the item's id, and a row click hands that
 * id to the Listener. Images load through Glide using the supplied Context.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Game
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.utils.StringUtil

/**
 * Only one list is ever displayed: a later list is ignored whenever an earlier one in the order
 * news, event, parking, audioGuide, game has entries. ctx is used both for Glide and for resource
 * string lookups.
 */
class HomeVerticalAdapter(
    val listener: Listener,
    private val news: List<News>,
    private val event: ArrayList<Event>,
    private val parking: ArrayList<Parking>,
    private val audioGuide: ArrayList<AudioGuide>,
    private val game: ArrayList<Game>,
    private val ctx: Context
) : RecyclerView.Adapter<HomeVerticalAdapter.VerticalRecyclerViewHolder>() {

    /**
     * The value passed here is the holder's stored item id, not the adapter position: 0 for the
     * parking header, otherwise the id of the bound item.
     */
    interface Listener {
        fun onSelected(position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeVerticalAdapter.VerticalRecyclerViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_vertical, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeVerticalAdapter.VerticalRecyclerViewHolder, position: Int) {
        // Each branch indexes its own list directly, except parking, where position p reads
        // parking[p - 1]. With three parking entries, positions run 0..3, and position 2 shows
        // parking[1].
        val url: String =
            if (news.isNotEmpty()) {
                var image = news[position].image!!
                // A path starting with "/" is prefixed with the fixed server host. Any other value
                // has "http://" replaced by "https://". The image must be non-null, or `!!` throws.
                if(image.startsWith("/")) {
                    image = serverUrl("http://203.0.113.10") + image
                } else image = image.replace("http://","https://")
                image
            } else if (event.size > 0) {
                var image = event[position].image!!
                if(image.startsWith("/")) {
                    image = serverUrl("http://203.0.113.10") + image
                } else image = image.replace("http://","https://")
                image
            } else if (parking.size > 0) {
                // Position 0 of the parking list is the zone header row
                if (position == 0) {
                    "0"
                } else {
                    var image = parking[position - 1].image!!
                    if(image.startsWith("/")) {
                        image = serverUrl("http://203.0.113.10") + image
                    } else image = image.replace("http://","https://")
                    image
                }
            } else if (audioGuide.size > 0) {
                var image = audioGuide[position].imageURL!!
                if(image.startsWith("/")) {
                    image = serverUrl("http://203.0.113.10") + image
                } else image = image.replace("http://","https://")
                image
            } else if (game.size > 0) {
                var image = game[position].imageURL!!
                if(image.startsWith("/")) {
                    image = serverUrl("http://203.0.113.10") + image
                } else image = image.replace("http://","https://")
                image
            } else ""
        // The parking header check must come first because its placeholder "0" is not a valid URL
        // and would otherwise get the generic background. A recycled holder's earlier image or
        // pending load is dropped first, so those rows do not keep it.
        Glide.with(ctx).clear(holder.image)
        if (parking.size > 0 && position == 0) {
            holder.image.setBackgroundResource(R.drawable.ic_background_parking)
        } else if (URLUtil.isValidUrl(url)) {
            // fitCenter is a Glide transformation applied to the loaded bitmap, while the
            // ImageView's own scale type is set separately below.
            Glide.with(ctx).load(url).fitCenter().into(holder.image)
        } else {
            holder.image.setBackgroundResource(R.drawable.ic_background)
        }

        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP)
        holder.title.text =
            if (news.isNotEmpty()) {
                news[position].title
            } else if (event.size > 0) {
                event[position].title
            } else if (parking.size > 0) {
                if (position == 0) {
                    ctx.getString(R.string.parking_strefa)
                } else {
                    parking[position - 1].title
                }
            } else if (audioGuide.size > 0) {
                audioGuide[position].name
            } else if (game.size > 0) {
                game[position].name
            } else ""

        // Categories arrive as semicolon-separated text and become hashtags. For example, "#a;#b"
        // becomes "##a ##b", and the "##" replacement turns that into "#a #b". A value like "a;b;"
        // becomes "#a #b #" before StringUtil.removeLastChar is applied. A null category throws at
        // the `!!`.
        holder.category.text =
            if (news.isNotEmpty()) {
                var category = news[position].category!!
                category = "#" + category.replace(";", " #")
                StringUtil.removeLastChar(category.replace("##", "#"))
            } else if (event.size > 0) {
                var category = event[position].category!!
                category = "#" + category.replace(";", " #")
                StringUtil.removeLastChar(category.replace("##", "#"))
            } else if (parking.size > 0){
                if (position == 0) {
                    // The header row shows the app name resource in the category slot, while its
                    // title comes from the parking zone string.
                    ctx.getString(R.string.app_name)
                } else {
                    var category = parking[position - 1].category!!
                    category = "#" + category.replace(";", " #")
                    StringUtil.removeLastChar(category.replace("##", "#"))
                }
            } else if (audioGuide.size > 0) {
                var category = audioGuide[position].category!!
                category = "#" + category.replace(";", " #")
                StringUtil.removeLastChar(category.replace("##", "#"))
            } else if (game.size > 0) {
                var category = game[position].category!!
                category = "#" + category.replace(";", " #")
                StringUtil.removeLastChar(category.replace("##", "#"))
            } else ""

        // The third line of each row depends on the mode. News shows a date label plus its created
        // value. Events show a single date or a range. Parking rows show "city, street". Audio
        // guides and games show their time value as text. The header row shows nothing here.
        holder.created.text =
            if (news.isNotEmpty()) {
                ctx.resources.getString(R.string.news_view_date) + " " + news[position].created
            } else if (event.size > 0) {
                checkEventDate(event[position].dataOd.toString(), event[position].dataDo.toString())
            } else if (parking.size > 0) {
                if (position == 0) {
                    ""
                } else {
                    parking[position-1].geoCity + ", " + parking[position-1].geoStreet
                }
            } else if (audioGuide.size > 0) {
                audioGuide[position].time.toString()
            } else if (game.size > 0) {
                game[position].time.toString()
            } else ""

        // The id stored here is what a later click reports. Event ids are converted with toInt(),
        // and the parking header stores 0.
        holder.id =
            if (news.isNotEmpty()) {
                news[position].id!!
            } else if (event.size > 0) {
                event[position].id!!.toInt()
            } else if (parking.size > 0) {
                if (position == 0) {
                    0
                } else {
                    parking[position-1].id!!
                }
            } else if (audioGuide.size > 0) {
                audioGuide[position].id!!
            } else if (game.size > 0) {
                game[position].id!!
            } else -1
    }

    /**
     * This follows the same priority order as onBindViewHolder, so positions never exceed the
     * chosen list. Parking adds one for the header: three parking entries give four rows.
     */
    override fun getItemCount(): Int {
        return if (news.isNotEmpty()) {
            news.size
        } else if (event.size > 0) {
            event.size
        } else if (parking.size > 0) {
            parking.size+1
        } else if (audioGuide.size > 0) {
            audioGuide.size
        } else if (game.size > 0){
            game.size
        } else 0
    }

    /**
     * It is an inner class so the click lambda can reach the adapter's listener. The `!!` on each
     * findViewById makes a layout missing any of these ids fail when the holder is created.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title = itemView.findViewById<TextView>(R.id.home_vertical_view_name)!!
        var category = itemView.findViewById<TextView>(R.id.home_vertical_view_category)!!
        var created = itemView.findViewById<TextView>(R.id.home_vertical_view_created)!!
        var image = itemView.findViewById<ImageView>(R.id.home_vertical_view_image)!!
        /**
         * This holds -1 until the first bind, then the bound item's id.
         */
        var id = -1

        init {
            // The lambda reads id at click time, so a recycled holder reports the item it was most
            // recently bound to.
            itemView.setOnClickListener{ listener.onSelected(id)}
        }
    }

    /**
     * When both strings are equal, only the start value is returned. Otherwise the result is
     * "start - end", so a one-day event is not shown as a range.
     */
    private fun checkEventDate(dataOd:String, dataDo:String):String {
        if(dataDo.equals(dataOd)) {
            return dataOd
        }else {
            return "$dataOd - $dataDo"
        }
    }
}
