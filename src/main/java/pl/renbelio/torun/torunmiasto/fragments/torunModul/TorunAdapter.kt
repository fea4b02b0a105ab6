/*
 * Binds a list of TorunPosts to RecyclerView rows, each with a title and a banner image loaded
 * through Glide, and reports row taps to a Listener by position. onCreateViewHolder inflates the
 * row layout, and the holder looks up its two views once. onBindViewHolder then fills them for the
 * item at that position, hiding either view when there is nothing to show. The items list is read
 * on every bind and count, so changes to it appear only after the adapter is notified.
 */
package pl.renbelio.torun.torunmiasto.fragments.torunModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.models.TorunPosts

class TorunAdapter(listener: Listener, array: ArrayList<TorunPosts>, ctx: Context, act: MainActivity) :
    RecyclerView.Adapter<TorunAdapter.VerticalRecyclerViewHolder>() {

    var items: ArrayList<TorunPosts> = array
    internal var listener: Listener = listener
    var context: Context = ctx
    var activity: MainActivity = act

    /**
     * Callback for row taps; it receives the adapter position of the tapped row.
     */
    interface Listener {
        fun onSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.view_item_torun, parent, false)
        return VerticalRecyclerViewHolder(v)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        try {
            val torun = items[position]
            // An empty title hides the view, so a recycled row does not keep the previous title.
            if (torun.title != "") {
                holder.title.visibility = View.VISIBLE
                holder.title.text = torun.title
            } else holder.title.visibility = View.GONE

            // Relative banner paths are prefixed with the server address
            val imageURL =
                if (torun.banner!!.startsWith("/"))
                    // For example, a banner of /img/a.jpg becomes the serverUrl result followed by
                    // /img/a.jpg, while a full http URL is used unchanged.
                    serverUrl("http://203.0.113.10") + torun.banner!! else torun.banner!!
            // Only a URL that URLUtil accepts is loaded; otherwise the image is hidden so a
            // recycled row does not keep an old banner.
            if (URLUtil.isValidUrl(imageURL)) {
                holder.image.visibility = View.VISIBLE
                try {
                    Glide.with(context).load(imageURL).centerCrop().into(holder.image)
                } catch (e: Exception) {
                    holder.image.visibility = View.GONE
                    e.printStackTrace()
                }
            } else
                holder.image.visibility = View.GONE

        } catch (e: Error) {
        }
    }

    override fun getItemCount(): Int = items.size

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.view_item_torun_name)
        var image: ImageView = itemView.findViewById(R.id.view_item_torun_image)

        init {
            // adapterPosition is read at click time rather than at bind time, so the index follows
            // the row's current place; during a layout change it can be RecyclerView.NO_POSITION.
            itemView.setOnClickListener { listener.onSelected(adapterPosition) }
        }
    }
}
