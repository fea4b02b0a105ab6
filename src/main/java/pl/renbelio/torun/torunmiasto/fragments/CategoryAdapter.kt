/*
 * Binds a list of Categories to RecyclerView rows that show a title, an image and an optional
 * hashtag line, and reports the tapped category's id through Listener. Each holder keeps the id
 * set at bind time. Its click handler reads that field when the row is tapped, so rebinding a
 * recycled row changes what the row reports.
 */
package pl.renbelio.torun.torunmiasto.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.utils.Image

class CategoryAdapter constructor(private var listener: Listener,
                                  array: List<Categories>,
                                  context: Context) : RecyclerView.Adapter<CategoryAdapter.VerticalRecyclerViewHolder>() {

    var category: List<Categories> = array
    var ctx: Context = context

    override fun getItemCount(): Int {
        return category.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_category_list, parent, false)

        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(verticalRecyclerViewHolder: VerticalRecyclerViewHolder, position: Int) {
        val item = category[position]
        verticalRecyclerViewHolder.title.text = item.name
        verticalRecyclerViewHolder.id = item.id
        // Puts "#" before each ", "-separated part: "Parks, Museums" becomes "#Parks, #Museums".
        // The replace never turns a non-empty string into an empty one, so the line is hidden only
        // when topCategory is empty.
        if (item.topCategory.replace(", ", ", #", true) != "") {
            verticalRecyclerViewHolder.topCategory.text = "#" + item.topCategory.replace(", ", ", #", true)
            verticalRecyclerViewHolder.topCategory.visibility = View.VISIBLE
        } else {
            verticalRecyclerViewHolder.topCategory.visibility = View.GONE
        }

        // The image is looked up by the category name, not by its id.
        verticalRecyclerViewHolder.image.setImageResource(Image.getResourceID(item.name))
    }

    interface Listener {
        fun onSelected(position: Int)
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var title: TextView = itemView.findViewById(R.id.title)
        var image: ImageView = itemView.findViewById(R.id.image)
        var topCategory: TextView = itemView.findViewById(R.id.topcategory)
        /**
         * This stays -1 until the first bind. onSelected receives this id, not the adapter
         * position.
         */
        var id: Int = -1

        init {

            itemView.setOnClickListener { listener.onSelected(id) }

        }

    }


}
