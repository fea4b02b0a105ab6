/*
 * An adapter that shows either the user's city cards or plain cards in a RecyclerView, using the
 * city-card list whenever it has any entries. Binding fills an image, makes one of two wrappers
 * visible, fills that wrapper's text and stores an id for clicks. A city card's photo is read from
 * a content URI through the activity and scaled to a width of 512. If there is no photo, or it
 * fails to load, the row falls back to the image Image.getImg gives for the card's type ID.
 * Clicking a row sends the stored id to CityCardListener.
 */
package pl.renbelio.torun.torunmiasto.fragments.cityCardModul

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Card
import pl.renbelio.torun.torunmiasto.models.CityCard
import pl.renbelio.torun.torunmiasto.utils.Image

class CityCardAdapter(cityCardListener : CityCardListener, cityCardArray : ArrayList<CityCard>, cardArray : ArrayList<Card>, act: MainActivity, ctx : Context) : RecyclerView.Adapter<CityCardAdapter.VerticalRecyclerViewHolder>(){
    private var cityCardListener    : CityCardListener  = cityCardListener
    /**
     * These lists are public and can be changed, and they are read again on every count and bind,
     * so any replacement takes effect on the next refresh.
     */
    var cityCard            : ArrayList<CityCard> = cityCardArray
    var card                : ArrayList<Card> = cardArray
    var context             : Context       = ctx
    var activity            : MainActivity  = act


    interface CityCardListener {
        fun onCardSelected(position: Int)
    }
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cardWrap        : ConstraintLayout
        var cardTitle       : TextView
        var cityCardWrap    : LinearLayout
        var cityCardTitle   : TextView
        var cityCardNumber  : TextView

        var image   : ImageView
        /**
         * This is -1 until bound. A plain-card row with no entries in either list keeps whatever
         * value the recycled holder had before.
         */
        var id      : Int = -1

        init {
            cardWrap        = itemView.findViewById(R.id.cardWrap)
            cardTitle       = itemView.findViewById(R.id.cardTitle)
            cityCardWrap    = itemView.findViewById(R.id.cityCardWrap)
            cityCardTitle   = itemView.findViewById(R.id.cityCardTitle)
            cityCardNumber  = itemView.findViewById(R.id.cityCardNumer)
            image           = itemView.findViewById(R.id.image)

            // The id is read when the click happens, so the bound card's id is what gets reported.
            itemView.setOnClickListener {
                cityCardListener.onCardSelected(id)
            }
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityCardAdapter.VerticalRecyclerViewHolder {
        val inflater : LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.view_item_card,parent,false)

        return VerticalRecyclerViewHolder(view)
    }

    /**
     * The city-card size wins if it is non-zero, otherwise the card size is used, and 0 if both
     * lists are empty.
     */
    override fun getItemCount(): Int {
        return if(cityCard.size > 0) {
            cityCard.size
        } else {
            if (card.size > 0) {
                card.size
            } else 0
        }
    }

    /**
     * The image, the text and the id each make the same list choice again, so each of them follows
     * the same city-card-first rule.
     */
    override fun onBindViewHolder(vHolder: VerticalRecyclerViewHolder, position: Int) {

        if(cityCard.size > 0){
            Log.e("Test:",cityCard[position].photo!!)
            // A photo equal to the text "null" means there is no stored photo, so the type's image
            // is shown instead.
            if(cityCard[position].photo == "null"){
                vHolder.image.setImageResource(Image.getImg(cityCard[position].typeID))
            } else try {

                // The photo is a content URI read through the activity's content resolver. It is
                // decoded at full size on every bind before scaling, and the stream is closed after.
                val inputStream     = activity.contentResolver.openInputStream(Uri.parse(cityCard[position].photo))!!
                // use closes the stream after decoding, even if decoding throws.
                var image           = inputStream.use { BitmapFactory.decodeStream(it) }
                var bitmapDrawable  = BitmapDrawable(context.resources,image)
                var bitmap          = bitmapDrawable.bitmap!!

                // Scale to a fixed width, keeping the aspect ratio
                val bWidth          = 512
                // For example, a 2000×1500 photo gives 1500 × (512 / 2000.0) = 384, so it is
                // scaled to 512×384.
                val bHeight         = (bitmap.height*(bWidth / bitmap.width.toDouble())).toInt()

                bitmap              = Bitmap.createScaledBitmap(bitmap, bWidth, bHeight, true)

                vHolder.image.setImageBitmap(bitmap)
            } catch (e: Exception) { // photo gone or unreadable: the type's image, as for no photo
                vHolder.image.setImageResource(Image.getImg(cityCard[position].typeID))
            }
        } else {
            if(card.size > 0){
                // For plain cards, the card's own id is used as the Image.getImg key.
                vHolder.image.setImageResource(Image.getImg(card[position].id))
            }
        }

        // This method only sets wrappers to visible and never hides one, so the layout's starting
        // visibility decides how the other wrapper looks.
        if(cityCard.size > 0){
            //OPEN CITY CARD
            vHolder.cityCardWrap.visibility    = View.VISIBLE
            vHolder.cityCardTitle.text          = cityCard[position].typeName
            // The label is followed by ": " and then the card's number.
            vHolder.cityCardNumber.text         = context.getString(R.string.city_cards_view_number) + ": " + cityCard[position].number

        } else {
            if(card.size > 0){
                //OPEN CARD
                vHolder.cardWrap.visibility    = View.VISIBLE
                vHolder.cardTitle.text          = card[position].name
            }
        }
        // A city card gives its own id, and a plain card gives its id, which must be non-null
        // here.
        if(cityCard.size > 0){
            vHolder.id          = cityCard[position].id
        } else {
            if(card.size > 0){
                vHolder.id      = card[position].id!!
            }
        }

    }
}
