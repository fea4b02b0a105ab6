/*
 * An adapter that fills a vertical RecyclerView from one of two point lists, either audio-guide
 * points or game points. The audio-guide list is used whenever it has any entries, and the game
 * list is used only when it is empty. The same check decides getItemCount and every field set in
 * onBindViewHolder. Each row shows a banner image, a numbered title, a status line and a short
 * description. Clicking a row sends the point's idPoint, not its adapter position, to the
 * Listener.
 */
package pl.renbelio.torun.torunmiasto.fragments.audioguideModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.models.AudioGuidePoint
import pl.renbelio.torun.torunmiasto.models.GamePoint

/**
 * The adapter keeps the same list objects it was given, so changes made to them from outside show
 * up on the next count or bind.
 */
class AudioGuidePointAdapter(listener : Listener, arrayAudioGuide : MutableList<AudioGuidePoint>, arrayGame : MutableList<GamePoint>, context: Context) : RecyclerView.Adapter<AudioGuidePointAdapter.VerticalRecyclerViewHolder>(){
    private val listener : Listener = listener
    private val pointAudioGuide : MutableList<AudioGuidePoint> = arrayAudioGuide
    private val pointGame : MutableList<GamePoint> = arrayGame
    private val ctx : Context = context

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        var title    : TextView
        var category : TextView
        var created  : TextView
        var image    : ImageView
        /**
         * This stays -1 until the holder is bound, and is then set to the bound point's idPoint.
         */
        var id       : Int = -1

        init {
            title     = itemView.findViewById(R.id.home_vertical_view_name)
            category     = itemView.findViewById(R.id.home_vertical_view_category)
            created  = itemView.findViewById(R.id.home_vertical_view_created)
            image    = itemView.findViewById(R.id.home_vertical_view_image)

            // The id is read when the click happens, so a recycled holder reports the point it was
            // bound to most recently.
            itemView.setOnClickListener {
                listener.onSelected(id)
            }
        }
    }

    interface Listener{
        /**
         * The value passed in is the point's idPoint, whatever the parameter name says.
         */
        fun onSelected(position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioGuidePointAdapter.VerticalRecyclerViewHolder {
        val inflater : LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.view_item_vertical,parent,false)
        return VerticalRecyclerViewHolder(view)
    }

    /**
     * If both lists are empty the count is 0, and onBindViewHolder is never reached.
     */
    override fun getItemCount(): Int {
        if(pointAudioGuide.size > 0){
            return pointAudioGuide.size
        } else if(pointGame.size > 0) {
            return pointGame.size
        } else {
            return 0
        }
    }

    override fun onBindViewHolder(vHolder: VerticalRecyclerViewHolder, position: Int) {

        // Relative banner paths are resolved against the server host
        val imageUrl = (if(pointAudioGuide.size > 0) (if(pointAudioGuide[position].banner!!.startsWith("/")) {serverUrl("http://203.0.113.10") + pointAudioGuide[position].banner} else {pointAudioGuide[position].banner!!.replace("http://", "https://")}) else if(pointGame.size > 0) (if(pointGame[position].banner!!.startsWith("/")) {serverUrl("http://203.0.113.10") + pointGame[position].banner} else {pointGame[position].banner!!.replace("http://", "https://")}) else "")!!

        // A load error thrown here is only printed, and the text fields below are still filled in.
        try {
            Glide.with(ctx).load(imageUrl)
                .centerCrop()
                .into(vHolder.image)
        } catch (e : Exception) {
            e.printStackTrace()
        }

        // An audio-guide row shows the distance label, a space and then the distance. For a game
        // point, a disabled point shows the blocked text. An enabled point that has been won shows
        // its points and a label, and one not yet won shows the zero-stats text and the same
        // label.
        vHolder.category.text   = (if(pointAudioGuide.size > 0) ctx.getString(R.string.audio_guide_distance) + " " + pointAudioGuide[position].distance else if(pointGame.size > 0) (if(pointGame[position].isEnable!!) (if(pointGame[position].iswin!!) (pointGame[position].points.toString() +" "+ ctx.getString(R.string.city_game_desk2)) else ctx.getString(R.string.city_game_stats_zero) + " " + ctx.getString(R.string.city_game_desk2)) else ctx.getString(R.string.city_game_stats_block)) else "")
        vHolder.title.text      = (if(pointAudioGuide.size > 0) pointAudioGuide[position].position.toString() + ". " + pointAudioGuide[position].name else if(pointGame.size > 0) pointGame[position].position.toString() + ". " + pointGame[position].name else "")
        // The description is cut to its first 100 characters, and "..." is added even when it was
        // shorter, so a 20-character description still ends with "...".
        vHolder.created.text    = (if(pointAudioGuide.size > 0) pointAudioGuide[position].description!!.take(100)+"..." else if(pointGame.size > 0) pointGame[position].description!!.take(100)+"..." else "")
        vHolder.id              = (if(pointAudioGuide.size > 0) pointAudioGuide[position].idPoint else if(pointGame.size > 0) pointGame[position].idPoint else -1)!!
    }
}
