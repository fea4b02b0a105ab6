/*
 * Feeds a vertical RecyclerView with one row per entry of a list of Object models.
 * onCreateViewHolder inflates the row layout, and the holder looks up its views once.
 * onBindViewHolder then fills the title, the hashtag categories, an image loaded by Glide, an
 * accessibility icon and a location line. Each holder keeps the bound object's id, and a tap on
 * the row passes that id to the ObjectListener given to the constructor.
 */
package pl.renbelio.torun.torunmiasto.fragments.objectModul.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.utils.Accessibility

class ObjectVerticalAdapter(objectListener: ObjectListener, objectArray: List<Object>, ctx: Context, act: MainActivity) : RecyclerView.Adapter<ObjectVerticalAdapter.VerticalRecyclerViewHolder>() {

    private lateinit var objectListener: ObjectListener

    interface ObjectListener {
        fun onObjectSelected(id: Int)
    }

    var items: List<Object> = objectArray
    var context: Context = ctx
    var activity: MainActivity = act


    init {
        this.objectListener = objectListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_vertical, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title

        // Turns the semicolon list into hashtags, so "a;b;" becomes "#a #b #", and removeLastChar
        // then drops the final "#" to give "#a #b ". A null category throws here.
        val category = "#" + item.category!!.replace(";", " #")
        holder.category.text = removeLastChar(category)


        // Relative paths point to the tour server, absolute ones are switched to https
        val image = if (item.image!!.startsWith("/")) serverUrl("http://203.0.113.10") + item.image!! else item.image!!.replace("http://", "https://")
        // Exceptions thrown while the load is being started are only printed, so the rest of the
        // row is still bound.
        try {
            Glide.with(context)
                    .load(image)
                    .centerCrop()
                    .into(holder.image)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        holder.accessibilityImage.setImageResource(Accessibility.getImage(item.dostepnosc!!))

        holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.date.text = item.geoCity + ", " + item.geoStreet + ", " + item.geoName
        holder.id = item.id!!
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var title: TextView = itemView.findViewById(R.id.home_vertical_view_name)
        var image: ImageView = itemView.findViewById(R.id.home_vertical_view_image)
        var accessibilityImage: ImageView = itemView.findViewById(R.id.home_vertical_view_accessibility_image)

        var date: TextView = itemView.findViewById(R.id.home_vertical_view_created)

        /**
         * Stays -1 until onBindViewHolder sets it, so a tap before the first bind reports -1.
         */
        var id : Int = -1

        var category: TextView = itemView.findViewById(R.id.home_vertical_view_category)


        init {
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {

                    objectListener.onObjectSelected(id)
                }
            })
        }
    }

    /**
     * Always called with a string that starts with "#", so it is never empty here; a lone "#"
     * comes back as an empty string.
     */
    private fun removeLastChar(s: String): String {
        return s.substring(0, s.length - 1)
    }
}
