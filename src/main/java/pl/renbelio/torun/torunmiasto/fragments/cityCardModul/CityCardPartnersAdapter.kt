/*
 * Lists card partners in rows of the category-list layout, each showing a partner's name and full
 * address with the row's image hidden. Binding reads directly from the item list by position, and
 * a tap on a row calls the Listener with that holder's id field.
 */
package pl.renbelio.torun.torunmiasto.fragments.cityCardModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.CardPartnersList

class CityCardPartnersAdapter(private var listener: Listener, var item: ArrayList<CardPartnersList>, var context: Context) : RecyclerView.Adapter<CityCardPartnersAdapter.VerticalRecyclerViewHolder>() {


    interface Listener {
        fun onSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_category_list, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        // The image is hidden on every bind, so a recycled row never shows an image.
        holder.image.visibility = View.GONE
        holder.title.text = item[position].name
        holder.topCategory.text = item[position].fullAddress
    }

    override fun getItemCount() = item.size

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView
        var image: ImageView
        var topCategory: TextView
        /**
         * This value starts at -1 and is what a row click passes to Listener.onSelected.
         */
        var id: Int = -1

        init {
            title = itemView.findViewById(R.id.title)
            image = itemView.findViewById(R.id.image)
            topCategory = itemView.findViewById(R.id.topcategory)
            itemView.setOnClickListener {
                listener.onSelected(id)
            }

        }
    }
}
