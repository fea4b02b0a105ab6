/*
 * Lists MPO entries by name and reports a tapped row's pk and name to an MPOListener. Each holder
 * keeps the pk and name copied in at bind time. Its row click listener, set once in the
 * constructor, passes those current values on.
 */
package pl.renbelio.torun.torunmiasto.fragments.mpoModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.MPO

open class MPOFragmentAdapter(private var mpoListener: MPOListener, var items: ArrayList<MPO>, var context: Context) :
    RecyclerView.Adapter<MPOFragmentAdapter.VerticalRecyclerViewHolder>() {

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val inflater = LayoutInflater.from(container.context)
        return VerticalRecyclerViewHolder(inflater.inflate(R.layout.view_item_mpo, container, false))
    }

    /**
     * pk and nazwa must be non-null or binding throws; the title shows nazwa as it is.
     */
    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val mpo = items[position]
        holder.title.text = mpo.nazwa
        holder.id = mpo.pk!!
        holder.name = mpo.nazwa!!
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var title: TextView = itemView.findViewById(R.id.title)
        /**
         * Empty until the first bind fills in pk and nazwa.
         */
        var id : String = ""
        var name : String = ""

        init {
            // The whole row is clickable, and the fields are read at click time, so a recycled
            // holder reports the entry it was last bound to.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    mpoListener.onMPOSelected(id, name)
                }
            })
        }

    }

    interface MPOListener {
        fun onMPOSelected(pk : String, name : String)
    }

}
