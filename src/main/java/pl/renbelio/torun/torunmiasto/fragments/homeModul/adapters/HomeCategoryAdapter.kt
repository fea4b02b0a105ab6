/*
 * Lists categories as rows of a name and a switch and reports a tapped switch to the Listener.
 * During binding the category id is stored as the switch's view id, so the callback receives that
 * id and not the row position. The checked state comes from each category's isSelect, and this
 * adapter never changes it, so the caller updates the list and rebinds to show a change.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Categories

class HomeCategoryAdapter(private var listener: Listener, array: ArrayList<Categories>, ctx: Context) : RecyclerView.Adapter<HomeCategoryAdapter.VerticalRecyclerViewHolder>() {
    /**
     * Holds the same ArrayList passed to the constructor, not a copy, so changes the caller makes
     * to it appear after a notify call.
     */
    var cat: ArrayList<Categories>
    var context: Context

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.categoryName) as TextView
        var switch: Switch = itemView.findViewById(R.id.categorySwitch) as Switch

        init {
            // The switch id carries the category id set in onBindViewHolder
            switch.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onCategorySelected(switch.id)
                }
            })
        }

    }

    interface Listener {
        fun onCategorySelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {

        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_category_filter, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        holder.name.text = cat[position].name
        // Overwrites the switch's view id with the category id, which the click listener in the
        // holder reads back.
        holder.switch.id = cat[position].id
        // Set on every bind because a recycled switch would otherwise keep the previous row's
        // checked state.
        holder.switch.isChecked = cat[position].isSelect
    }

    init {
        cat = array
        context = ctx
    }

    override fun getItemCount(): Int {
        return cat.size
    }
}
