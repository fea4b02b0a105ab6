/*
 * Shows SmsBody messages in a RecyclerView, one row each with the body text, creation date and any
 * URL found in the body. Each holder stores the bound message id and link text in fields, and the
 * click listeners set once in its init read those fields at click time, so they always act on the
 * most recent bind. Tapping the row wrapper passes the link text to UriListener, and tapping the
 * delete icon passes the id to DeleteListener.
 */
package pl.renbelio.torun.torunmiasto.fragments.smsModul

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.SmsBody
import pl.renbelio.torun.torunmiasto.utils.StringUtil

class SmsAdapter(
    private var listenerDelete: DeleteListener,
    private var listenerOpenUri: UriListener,
    linkArray: ArrayList<SmsBody>
) : RecyclerView.Adapter<SmsAdapter.VerticalRecyclerViewHolder>() {
    /**
     * getItemCount and onBindViewHolder read this list directly, so after it is changed the
     * adapter must be notified before the rows update.
     */
    var items: ArrayList<SmsBody> = linkArray

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            VerticalRecyclerViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.view_item_sms, parent,
            false
        )
        return VerticalRecyclerViewHolder(v)
    }

    interface DeleteListener {
        fun onDelete(id: Int)
    }

    interface UriListener {
        fun onOpen(url: String)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val body = items[position]
        holder.desc.text = body.bodyVal
        holder.date.text = body.created
        try {
            holder.id = body.id!!.toInt()
            // Without a URL the link is hidden and linkText is cleared, so a recycled holder does
            // not keep the previous row's link; for a body such as "hello" the row gets an empty
            // linkText and a GONE link view.
            if (StringUtil.extractUrls(body.bodyVal!!).isNullOrEmpty()) {
                holder.link.text = ""
                holder.linkText = ""
                holder.link.visibility = View.GONE
            } else {
                holder.link.visibility = View.VISIBLE
                // extractUrls runs again for each use, so a message with a link is scanned three
                // times per bind.
                holder.link.text = StringUtil.extractUrls(body.bodyVal!!)
                holder.linkText = StringUtil.extractUrls(body.bodyVal!!)
            }
        } catch (e: Error) {
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var desc: TextView
        lateinit var date: TextView
        lateinit var link: TextView
        lateinit var delete: ImageView
        lateinit var wrap: LinearLayout

        /**
         * Stays -1 until the first bind sets the message id.
         */
        var id: Int = -1
        var linkText: String = ""

        init {
            desc = itemView.findViewById(R.id.description)
            date = itemView.findViewById(R.id.date)
            link = itemView.findViewById(R.id.link)
            delete = itemView.findViewById(R.id.delete)
            wrap = itemView.findViewById(R.id.wrap)
            // The listener reads linkText at click time, so it sends whatever the last bind
            // stored, an empty string when the message has no URL.
            wrap.setOnClickListener {
                listenerOpenUri.onOpen(linkText)
            }
            delete.setOnClickListener {
                listenerDelete.onDelete(id)
            }
        }
    }
}
