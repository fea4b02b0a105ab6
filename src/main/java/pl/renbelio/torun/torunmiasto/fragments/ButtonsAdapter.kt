/*
 * Shows a list of Buttons as image-only rows in a RecyclerView and reports taps to a LangListener.
 * onCreateViewHolder inflates a row, and its holder attaches one click handler that lives as long
 * as the holder. onBindViewHolder then copies the item's type and link into that holder, so a tap
 * always sends the values of the item bound most recently.
 */
package pl.renbelio.torun.torunmiasto.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.utils.Image

class ButtonsAdapter(private var buttonListener: LangListener,
                     buttonsArray: ArrayList<Buttons>,
                     ctx: Context) : RecyclerView.Adapter<ButtonsAdapter.ViewHolder>() {
    private val buttons: List<Buttons> = buttonsArray

    /**
     * The callback belongs to the caller and receives the bound item's type and link unchanged.
     */
    interface LangListener{
        fun onButtonClick(type : String, link : String)
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView){
        var image : ImageView = itemView.findViewById(R.id.img_item)
        var link : String = ""
        var type : String = ""

        init {
            itemView.setOnClickListener {
                buttonListener.onButtonClick(type, link)
            }
        }

        fun getString(string: Int, vararg args: Any): String{
            return itemView.context.applicationContext.getString(string, *args)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item : Buttons = buttons[position]
        // Both type and link must be non-null, or the !! throws NullPointerException. The type
        // also picks the drawable through Image.getResourceID.
        holder.image.setImageResource(Image.getResourceID(item.type!!))
        holder.link = item.link!!
        holder.type = item.type!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view : View = LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.view_item_button, parent, false)
        return ViewHolder(view, viewType)
    }

    override fun getItemCount(): Int {
        return buttons.size
    }

    /**
     * Each position is its own view type, so the position reaches onCreateViewHolder as viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
