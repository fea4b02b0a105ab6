/*
 * Binds each RoutePoint to a row showing its number, name and distance, and reports row taps
 * through Listener with the point's objectID. Each holder stores the objectID of the point it last
 * displayed, so the click handler set once when the holder is created always reports the row now
 * shown.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.RoutePoint

class RoutsPointAdapter(
    val listener: Listener,
    private val point: List<RoutePoint>,
    private val ctx: Context
) : RecyclerView.Adapter<RoutsPointAdapter.VerticalRecyclerViewHolder>() {

    interface Listener {
        fun onSelected(objectID: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder{
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_routs_point, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {

        holder.name.text = "${point[position].id}. ${point[position].name}"
        // The distance is formatted with two decimals in the default locale, so 1.234 becomes
        // "1.23 km" or "1,23 km" depending on the locale.
        holder.distance.text = "${ctx.getString(R.string.audio_guide_distance)} ${"%.2f".format(point[position].distance)} km"
        // This is set on every bind because holders are recycled; a stale value would send a tap
        // to another point's object.
        holder.id = point[position].objectID
        // The arrow is shown only for points that have a linked object, which matches the -1 check
        // in the fragment's listener.
        if (point[position].objectID != -1) {
            holder.more.visibility = View.VISIBLE
        }else{
            holder.more.visibility = View.GONE
        }
    }

    override fun getItemCount() = point.size

    /**
     * The holder is inner so that its click handler can reach the adapter's listener.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.item_view_routs_point_name)
        var distance: TextView = itemView.findViewById(R.id.item_view_routs_point_distance)
        var more: ImageView = itemView.findViewById(R.id.item_view_routs_point_more)
        /**
         * This stays -1 until the first bind, so a tap before binding reports no object.
         */
        var id: Int = -1
        init {
            itemView.setOnClickListener {
                listener.onSelected(id)
            }
        }
    }
}
