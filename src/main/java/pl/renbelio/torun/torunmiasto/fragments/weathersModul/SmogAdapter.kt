/*
 * Shows a list of Smog readings in a RecyclerView, with one view_item_smog row per entry. Each
 * holder looks up its four text views once, when the row is created. onBindViewHolder then copies
 * the entry at that position into them.
 */
package pl.renbelio.torun.torunmiasto.fragments.weathersModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Smog

class SmogAdapter(private var smog: ArrayList<Smog>, private var ctx: Context) :
    RecyclerView.Adapter<SmogAdapter.VerticalRecyclerViewHolder>() {

    /**
     * The lookups run when the holder is built, so binding does not search the view tree again.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var address = itemView.findViewById<View>(R.id.smog_address) as TextView
        var pm10 = itemView.findViewById<View>(R.id.pm10) as TextView
        var pm25 = itemView.findViewById<View>(R.id.pm25) as TextView
        var o3 = itemView.findViewById<View>(R.id.o3) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        return VerticalRecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_item_smog, parent, false)
        )
    }

    /**
     * Readings are shown exactly as stored, so the fragment's "-" placeholders for missing values
     * appear as they are.
     */
    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item: Smog = smog[position]
        holder.address.text = item.name
        holder.pm10.text = item.PM10
        holder.pm25.text = item.PM25
        holder.o3.text = item.O3
    }

    override fun getItemCount(): Int {
        return smog.size
    }
}
