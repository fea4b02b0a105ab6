/*
 * RecyclerView adapter that shows a list of Weather records as cards, one per entry.
 * onCreateViewHolder inflates view_item_weather, and the holder looks up each view once.
 * onBindViewHolder formats the date, then shows or hides each value row depending on whether that
 * field has data. Position 0 is treated differently: its phenomenon text is hidden, and it gets an
 * expand button that reveals the comment passed to the constructor, toggled by the holder's click
 * listener. The list reference, context and comment are set in the constructor and never
 * reassigned here.
 */
package pl.renbelio.torun.torunmiasto.fragments.weathersModul

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.time.LocalDate

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Weather
import pl.renbelio.torun.torunmiasto.utils.Image
import pl.renbelio.torun.torunmiasto.utils.Translate

class WeatherAdapter(array: ArrayList<Weather>, context:Context, comment: String) :
    RecyclerView.Adapter<WeatherAdapter.VerticalRecyclerViewHolder>(){
    /**
     * Comment text shown only on the first card, behind its expand button.
     */
    private var weatherComment:String= comment
    private var weather: ArrayList<Weather> = array
    private  var ctx = context

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date = itemView.findViewById(R.id.weather_card_date) as TextView
        var info = itemView.findViewById(R.id.weather_info_screen) as TextView
        var tMinWrap = itemView.findViewById(R.id.tMinWrap) as LinearLayout
        var tMin = itemView.findViewById(R.id.tMin) as TextView
        var tMaxWrap = itemView.findViewById(R.id.tMaxWrap) as LinearLayout
        var tMax = itemView.findViewById(R.id.tMax) as TextView
        var opadyWrap = itemView.findViewById(R.id.opadyWrap) as LinearLayout
        var opady = itemView.findViewById(R.id.opady) as TextView
        var cisnienieWrap = itemView.findViewById(R.id.cisnienieWrap) as LinearLayout
        var cisnienie = itemView.findViewById(R.id.cisnienie) as TextView
        var predkoscWrap = itemView.findViewById(R.id.predkoscWrap) as LinearLayout
        var predkosc = itemView.findViewById(R.id.predkosc) as TextView
        var kierunekWrap = itemView.findViewById(R.id.kierunekWrap) as LinearLayout
        var kierunek = itemView.findViewById(R.id.kierunek) as TextView
        var iconWeather = itemView.findViewById(R.id.weather_icon) as ImageView
        var weatherMoreText = itemView.findViewById(R.id.weather_more_text) as TextView
        var weatherMore= itemView.findViewById(R.id.weather_more_btn) as ImageView
        /**
         * Per-holder flag for whether the comment text is currently expanded; the click listener
         * flips it together with the text visibility and the arrow icon.
         */
        var isSlideOpen = false

        init{
            // Only the first card can expand its comment text
            itemView.setOnClickListener{
                // position is read at click time, so the check follows the holder's current
                // position after recycling rather than its first one.
                if( position==0){
                   if(isSlideOpen){
                       weatherMoreText.visibility = View.GONE
                       weatherMore.setImageResource(R.drawable.ic_weather_slide_down)
                       isSlideOpen=false
                   }else{
                       weatherMoreText.visibility = View.VISIBLE
                       weatherMore.setImageResource(R.drawable.ic_weather_slide_up)
                       isSlideOpen=true
                   }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val item = inflater.inflate(R.layout.view_item_weather, parent, false)

        return VerticalRecyclerViewHolder(item)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val current = weather[position]
        val data = current.data
        // Strip the time part, leaving only the date
        val dateText = data.substring(0,data.length-9)
        // Day names are only available on API 26+
        val day = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            val date: LocalDate = LocalDate.parse(dateText)
            // dayOfWeek.toString() yields the enum constant name, such as MONDAY, which is the key
            // handed to Translate.getDay.
            Translate.getDay(ctx,date.dayOfWeek.toString())
        } else ""
        // Below API 26 the day is empty, so the text starts with a single space.
        holder.date.text = day + " " + dateText
        // A recycled holder may keep rows hidden for its previous item, so each bind shows them
        // again before hiding those this item has no data for.
        holder.info.visibility = View.VISIBLE
        holder.tMinWrap.visibility = View.VISIBLE
        holder.tMaxWrap.visibility = View.VISIBLE
        holder.opadyWrap.visibility = View.VISIBLE
        holder.cisnienieWrap.visibility = View.VISIBLE
        holder.predkoscWrap.visibility = View.VISIBLE
        holder.kierunekWrap.visibility = View.VISIBLE
        // Both an empty string and "-" mean no data; every field below uses the same rule to hide
        // its row.
        if(current.rodzajZjawiska != "" && current.rodzajZjawiska != "-"){
            // The first card hides the phenomenon label even when the data has one.
            if (position==0) holder.info.visibility=View.GONE
            else holder.info.text = current.rodzajZjawiska
        }else{
            holder.info.visibility = View.GONE
        }

        // Replaces "÷" with "/" before adding the unit, so a value of "2÷5" is shown as "2/5 °C";
        // tmax below is formatted the same way.
        if(current.tmin != "" && current.tmin != "-") holder.tMin.text = current.tmin.replace("÷", "/",true) + " °C"
        else holder.tMinWrap.visibility = View.GONE

        if(current.tmax != "" && current.tmax != "-") holder.tMax.text = current.tmax.replace("÷", "/",true) + " °C"
        else holder.tMaxWrap.visibility = View.GONE

        if(current.opady != "" && current.opady != "-") holder.opady.text = current.opady + " mm"
        else holder.opadyWrap.visibility = View.GONE

        if(current.cisnienie != "" && current.cisnienie != "-") holder.cisnienie.text= current.cisnienie + " hPa"
        else holder.cisnienieWrap.visibility = View.GONE

        // Wind speed and direction are shown exactly as stored, with no unit appended.
        if(current.predkoscWiatru != "" && current.predkoscWiatru != "-") holder.predkosc.text= current.predkoscWiatru
        else holder.predkoscWrap.visibility = View.GONE

        if(current.kierunekWiatru != "" && current.kierunekWiatru != "-") holder.kierunek.text= current.kierunekWiatru
        else holder.kierunekWrap.visibility = View.GONE


        // The icon is set on every bind, so a recycled card never keeps the previous item's image.
        holder.iconWeather.setImageResource(Image.getResourceID(current.pogodaIkona))
        // Only the first card sets the comment text; its visibility is left to the click toggle.
        if(position==0){
            holder.weatherMoreText.text= weatherComment
            holder.weatherMore.visibility= View.VISIBLE
        }else{
            // Other positions hide both the button and the comment, so a holder last used for the
            // first card doesn't carry them over.
            holder.weatherMore.visibility= View.GONE
            holder.weatherMoreText.visibility= View.GONE
        }
    }

    override fun getItemCount(): Int {
      // The count follows the current size of the stored list.
      return weather.size
    }
}
