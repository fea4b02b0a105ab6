/*
 * Fills a navigation menu list from Menu items, each row showing an icon and a title, and forwards
 * taps to Listener with the row's url and id. The url also works as a key: known app keys map to
 * their own icons, and any other value falls back to one default icon. Values are copied into the
 * holder on bind and read back by the click handler, which is registered when the holder is built.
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
import pl.renbelio.torun.torunmiasto.models.Menu

class NavigationAdapter (private var listener: Listener, array: ArrayList<Menu>, ctx: Context) : RecyclerView.Adapter<NavigationAdapter.ViewHolder>() {
    private val items : List<Menu> = array

    interface Listener{
        fun onButtonClick(url : String, id : Int)
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView){
        var id : Int = -1
        var url : String = ""
        var image : ImageView = itemView.findViewById(R.id.view_item_navigation_image)
        var title : TextView = itemView.findViewById(R.id.view_item_navigation_title)


        init {
            itemView.setOnClickListener {
                listener.onButtonClick(url, id)
            }
        }

        fun getString(string: Int, vararg args: Any): String{
            return itemView.context.applicationContext.getString(string, *args)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item : Menu = items[position]
        // For example, "app_pogoda" gets the weather icon, while a url that matches none of the
        // listed keys gets ic_nav_www_btn.
        val img :Int = when(item.url){
            "app_sms" -> {R.drawable.ic_nav_sms_btn}
            "app_game" -> {R.drawable.ic_nav_game_btn}
            "app_karty" -> {R.drawable.ic_nav_card_btn}
            "app_trasy" -> {R.drawable.ic_nav_routs_btn}
            "app_odpady" -> {R.drawable.ic_nav_waste_btn}
            "app_parking" -> {R.drawable.ic_nav_parking_btn}
            "app_settings" -> {R.drawable.ic_nav_setting_btn}
            "app_torun" -> {R.drawable.ic_nav_info_btn}
            "app_pogoda" -> {R.drawable.ic_nav_weather_btn}
            else -> {R.drawable.ic_nav_www_btn}
        }
        holder.image.setImageResource(img)
        // Both id and url must be non-null, or the !! throws NullPointerException.
        holder.id = item.id!!
        holder.title.text = item.name
        holder.url = item.url!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view : View = LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.view_item_navigation, parent, false)
        return ViewHolder(view, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each position is its own view type, and the position is passed on to ViewHolder as viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
