/*
 * Shows streets in a RecyclerView, each row with a name, hashtag-style categories, a shortened
 * date and one action icon. onCreateViewHolder builds a holder once per row view, and
 * onBindViewHolder copies a Street's fields into it. The holder's click listeners, set in its
 * constructor, send the holder's current id to the AddListener or DeleteListener passed in. items
 * and activeAdded are public vars read only at bind time, so changes to them appear only when rows
 * are bound again.
 */
package pl.renbelio.torun.torunmiasto.fragments.mpoModul

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Street
import pl.renbelio.torun.torunmiasto.models.StreetClient
import pl.renbelio.torun.torunmiasto.utils.StringUtil

/**
 * activeAdded decides for every row whether only the add icon or only the delete icon is shown; both
 * listeners receive the street id.
 */
class MPOAdapter(private var addListener: AddListener, private var deleteListener: DeleteListener
                 , var items: ArrayList<Street>, var activeAdded : Boolean) :
    RecyclerView.Adapter<MPOAdapter.VerticalRecyclerViewHolder>() {

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val inflater = LayoutInflater.from(container.context)
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        return VerticalRecyclerViewHolder(inflater.inflate(R.layout.view_item_mpo_notification, container, false))
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val street = items[position]

        holder.name.text = street.name

        // Each ';' becomes ' #' after a leading '#' and the last character goes, so "a;b;" shows as
        // "#a #b ". Categories, date and id must be non-null or binding throws; no clients list counts as none.
        val hashTags = "#"+street.categories!!.replace(";", " #")
        holder.category.text = StringUtil.removeLastChar(hashTags.replace("##", "#"))

        // A date longer than nine characters loses its last five, so a 16-character value shows
        // its first 11; nine characters or fewer are shown whole.
        holder.date.text = if (street.date!!.length > 9) street.date!!.dropLast(5) else street.date
        // Both branches set both icons, because a recycled holder would otherwise keep the icon
        // visibility of the row it showed before.
        if (activeAdded) {
            holder.add.visibility = View.VISIBLE
            holder.delete.visibility = View.GONE
        } else {
            holder.add.visibility = View.GONE
            holder.delete.visibility = View.VISIBLE
        }

        // The id is stored in the holder rather than captured by a listener, so the same listeners
        // report whichever street the holder was last bound to.
        holder.id = street.id!!
        for (client in street.clients.orEmpty()) {
            holder.clients.add(client)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.name)
        var category: TextView = itemView.findViewById(R.id.category)
        var date: TextView = itemView.findViewById(R.id.date)
        var add: ImageView = itemView.findViewById(R.id.add_mpo_notification)
        var delete: ImageView = itemView.findViewById(R.id.delete_mpo_notification)
        /**
         * Holds -1 until onBindViewHolder sets it.
         */
        var id : Int = -1
        var clients = ArrayList<StreetClient>()

        /**
         * The listeners are attached once per holder and read id when clicked, not when they are
         * created.
         */
        init {
            add.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    addListener.onSelected(id)
                }
            })

            delete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    deleteListener.onSelected(id)
                }
            })

        }

    }

    interface AddListener {
        fun onSelected(id : Int)
    }

    interface DeleteListener {
        fun onSelected(id : Int)
    }

}
