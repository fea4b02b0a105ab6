/*
 * Lists planner entries of one kind: objects, routes or events. Whichever list is non-empty first,
 * in that order, sets the row count, the content of every row and the type string sent to
 * Listener. Each bind picks an image source, a tag line or a distance label, a title, and the
 * planner distance, and stores the item's id in the holder. Taps on a row call onSelected, and
 * taps on its delete icon call onDelete, each with that id and type.
 */
package pl.renbelio.torun.torunmiasto.fragments.planerModul

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Route
import pl.renbelio.torun.torunmiasto.utils.StringUtil

/**
 * Only one list is shown at a time: obj is used if non-empty, otherwise route, otherwise event.
 */
class PlanerAdapter (private var listener: Listener, objectArray: ArrayList<Object>, routsArray: ArrayList<Route>, eventArray: ArrayList<Event>, ctx: Context, act: MainActivity) : RecyclerView.Adapter<PlanerAdapter.VerticalRecyclerViewHolder>() {
    var obj: ArrayList<Object> = objectArray
    var route: ArrayList<Route> = routsArray
    var event: ArrayList<Event> = eventArray
    var context: Context = ctx
    var activity: MainActivity = act

    interface Listener {
        fun onSelected(id: Int, type: String)
        fun onDelete(id: Int, type: String)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        // A relative image path such as "/img/a.jpg" is appended to the value returned by
        // serverUrl; an absolute URL is used as is. When routes exist, the event branch is skipped
        // and the result is "", which is never used for route rows.
        var imageUrl = if(obj.size > 0){
            if(obj[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + obj[position].image!! else obj[position].image!!
        }else if(route.size == 0 && event.size > 0){
            if(event[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + event[position].image!! else event[position].image!!
        }else
            ""
        if(route.size > 0){ // route
            // "-" marks a route with no image and gives the placeholder. Any other value is read
            // as a local file path, and nothing is set if that file is missing.
            if(route[position].imageURL == "-"){
                holder.image.setBackgroundResource(R.drawable.ic_background)
            }else {
                var imgFile = File(route[position].imageURL)
                if (imgFile.exists()) {
                    var myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                    holder.image.setImageBitmap(myBitmap)
                }
            }
        }else if(URLUtil.isValidUrl(imageUrl)) {
            Glide.with(context).load(imageUrl).centerCrop().into(holder.image)
        }else
            holder.image.setBackgroundResource(R.drawable.ic_background)


        holder.title2.text = if(obj.size > 0) obj[position].title else if(route.size > 0) route[position].name else if(event.size > 0) event[position].title else ""
        // A category "a;b;" becomes "#a #b #" before removeLastChar. The "##" replacement merges a
        // doubled "#" when the category already starts with one.
        holder.title1.text = if(obj.size > 0) StringUtil.removeLastChar(("#" + obj[position].category!!.replace(";", " #")).replace("##", "#")) else{
            if(route.size > 0){
                // Route rows show the route distance as stored, after a translated label.
                context.resources.getString(R.string.routs_desigh_save_screen_punkt_distance) + ": " + route[position].distance
            }else if(event.size > 0)
                StringUtil.removeLastChar(("#" + event[position].category!!.replace(";", " #")).replace("##", "#"))
            else "" }
        // String.format uses the default locale, so 1.234 shows as "1.23" or "1,23" depending on
        // that locale.
        holder.title3.text = if(obj.size > 0) (context.getString(R.string.audio_guide_distance) + " " + String.format("%.2f", obj[position].planerDistance) + " km") else {
            if(route.size > 0) (context.getString(R.string.audio_guide_distance) + " " + String.format("%.2f", route[position].planerDistance) + " km") else
                if(event.size > 0) (context.getString(R.string.audio_guide_distance) + " " + String.format("%.2f", event[position].planerDistance) + " km") else ""
        }
        // An event id is converted with toInt, while a route id is used as is.
        holder.id = if(obj.size > 0) obj[position].id!! else if (route.size > 0) route[position].id else if(event.size > 0) event[position].id!!.toInt() else -1
    }

    override fun getItemCount(): Int {
        // Must follow the same obj, route, event order as onBindViewHolder, or positions would
        // index the wrong list.
        return if(obj.size > 0) obj.size else if(route.size > 0) route.size else if(event.size > 0) event.size else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        return VerticalRecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_view_planer, parent, false))
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title1: TextView = itemView.findViewById(R.id.planer_adapter_text_1)
        var title2: TextView = itemView.findViewById(R.id.planer_adapter_text_2)
        var title3: TextView = itemView.findViewById(R.id.planer_adapter_text_3)
        var image: ImageView = itemView.findViewById(R.id.planer_adapter_text_image)
        var delete: ImageView = itemView.findViewById(R.id.planer_adapter_delete)
        var id: Int = -1
        /**
         * Computed once when the holder is created, from the lists as they are at that moment.
         */
        var type: String = if (obj.size > 0) "object" else if (route.size > 0) "route" else if (event.size > 0) "event" else ""

        /**
         * Both handlers read id and type when the tap happens, so they send the values from the
         * last bind.
         */
        init {
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    listener.onSelected(id, type)
                }
            })
            delete.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    listener.onDelete(id, type)
                }
            })
        }
    }
}
