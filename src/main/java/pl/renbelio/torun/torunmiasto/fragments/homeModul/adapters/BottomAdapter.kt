/*
 * Feeds a RecyclerView with rows of an image and a title taken from just one of three lists: news
 * when it has items, otherwise events, otherwise objects. Every member checks the lists in that
 * same order, so the count, image, title and id for a position all come from the same list. Each
 * row's holder keeps the bound item's id and hands it to the Listener when the row is tapped, so
 * the caller receives an item id rather than an adapter position.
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
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Object

/**
 * The three lists are only read here; when more than one is non-empty, only the first in the order
 * news, events, objects is shown.
 */
class BottomAdapter(val listener: BottomAdapter.Listener, private val arrayNews: List<News>, private val arrayEvents: List<Event>, private val arrayObject: List<Object>, private val ctx: Context) : RecyclerView.Adapter<BottomAdapter.VerticalRecyclerViewHolder>() {

    interface Listener {
        fun onSelected(id: Int)
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title = itemView.findViewById(R.id.bottom_adapter_title) as TextView
        var image = itemView.findViewById(R.id.bottom_adapter_image) as ImageView
        /**
         * Replaced on every bind with the bound item's id; the click listener reads whatever value
         * is stored here when the tap happens, so a recycled holder reports its current item.
         */
        var id = -1
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onSelected(id)
                }
            })
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomAdapter.VerticalRecyclerViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_bootom_adapter, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BottomAdapter.VerticalRecyclerViewHolder, position: Int) {
        // Relative image paths are served from the store host
        var img = if (arrayNews.isNotEmpty()) if (arrayNews[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + arrayNews[position].image!!
        else arrayNews[position].image!!.replace("http://", "https://")
        else if(arrayEvents.isNotEmpty()) if (arrayEvents[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + arrayEvents[position].image!!
        else arrayEvents[position].image!!.replace("http://", "https://")
        else if (arrayObject.isNotEmpty()) if (arrayObject[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + arrayObject[position].image!!
        else arrayObject[position].image!!.replace("http://", "https://")
        else ""

        // If the URL is not valid, for example the empty string when every list is empty, the view
        // falls back to the background drawable. A recycled row's earlier image or pending load is
        // dropped first, so it does not stay in place of the fallback.
        Glide.with(ctx).clear(holder.image)
        if(URLUtil.isValidUrl(img)) Glide.with(ctx).load(img).fitCenter().into(holder.image)
        else holder.image.setBackgroundResource(R.drawable.ic_background)
        // Applied on both branches after the load call, so a recycled view gets the same scale
        // type whichever branch ran.
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP)
        holder.title.text = if (arrayNews.isNotEmpty()) arrayNews[position].title else if(arrayEvents.isNotEmpty()) arrayEvents[position].title else if (arrayObject.isNotEmpty()) arrayObject[position].title else ""

        // Event ids go through toInt(), while news and object ids are used as they are; -1 is left
        // only when all lists are empty.
        holder.id = if (arrayNews.isNotEmpty()) arrayNews[position].id!! else if(arrayEvents.isNotEmpty()) arrayEvents[position].id!!.toInt() else if (arrayObject.isNotEmpty()) arrayObject[position].id!! else -1
    }

    /**
     * Counts the same list that onBindViewHolder reads, so every bound position falls inside it; 0
     * when all three lists are empty, and then nothing is bound.
     */
    override fun getItemCount(): Int {
        return if (arrayNews.isNotEmpty()) arrayNews.size else if(arrayEvents.isNotEmpty()) arrayEvents.size else if (arrayObject.isNotEmpty()) arrayObject.size else 0
    }
}
