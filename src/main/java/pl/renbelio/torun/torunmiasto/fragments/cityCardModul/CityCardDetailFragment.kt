/*
 * Shows one saved city card with its barcode, owner details and photo, and lets the user delete it
 * or open its partners list. The host calls onShown with a card id, and onCreate uses that id to
 * load the CityCard and its Card type from preferences. onViewCreated then fills the views: the
 * type's flags choose which detail rows are visible, and the card's own values fill them. Deleting
 * writes a shorter card list back to preferences and replaces this screen with the card list.
 */
package pl.renbelio.torun.torunmiasto.fragments.cityCardModul

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.models.Card
import pl.renbelio.torun.torunmiasto.models.CityCard
import pl.renbelio.torun.torunmiasto.utils.Image

class CityCardDetailFragment : BaseFragment() {

    /**
     * Id of the card to show, set by onShown; -1 until then, which matches no stored card.
     */
    private var cardID:Int = -1

    private lateinit var background:ConstraintLayout
    private lateinit var backButton:ImageButton
    private lateinit var deleteButton:ImageButton
    private lateinit var partnerCardButton: ImageButton
    private lateinit var title:TextView
    private lateinit var topBar:FrameLayout
    private lateinit var numberViewLableWrap: LinearLayout
    private lateinit var numberTextView: TextView
    private lateinit var numberViewUserNameWrap: LinearLayout
    private lateinit var userTextView: TextView
    private lateinit var numberViewTimeWrap: LinearLayout
    private lateinit var timeTextView: TextView
    private lateinit var numberViewPeselWrap: LinearLayout
    private lateinit var peselTextView: TextView
    private lateinit var numberViewDateOfBirthWrap: LinearLayout
    private lateinit var dateOfBirthTextView: TextView

    private lateinit var image: ImageView

    private lateinit var cityCard:CityCard

    private lateinit var card:Card

    override val layout: Int = R.layout.fragment_city_card_detail

    /**
     * Must run before onCreate, because onCreate looks the card up by this id; if no card matches,
     * cityCard stays uninitialised and reading it in onCreate throws.
     */
    override fun onShown(position: Int)
    {
        cardID = position
    }

    override fun onStart() {
        super.onStart()

        setStatusColor(resources.getColor(R.color.cards_top_bar_background))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A linear scan over all saved cards; with duplicate ids the last match wins.
        for (item in preferences.getCityCardArray()) // find card object
        {
            if (cardID == item.id)
            {
                cityCard = item
            }
        }

        // typeID is used directly as an index into the type list, so it must be a valid position
        // in that list.
        card = preferences.getCityCardTypeArray()[cityCard.typeID] // find type object

        // Tied to this fragment's lifecycle, so the back handler is removed with the fragment;
        // while active it only removes this fragment rather than popping the activity's back
        // stack.
        activity?.onBackPressedDispatcher?.addCallback(this, object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                removeFragment(this@CityCardDetailFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If either init step throws, the steps after it do not run, so those views keep their
        // layout defaults and have no listeners.
        try {
            initTopBar(view)
            initBodyView(view, cityCard)
        } catch (exception: Throwable)
        {

        }
    }

    private fun initTopBar(view: View)
    {
        title = view.findViewById(R.id.city_card_detail_title)
        title.text = card.name

        background = view.findViewById(R.id.city_card_detail_background)
        // An empty listener still consumes taps, so they do not reach the views of the fragment
        // underneath.
        background.setOnClickListener {
            // block fragment behind click
        }

        topBar = view.findViewById(R.id.city_card_detail_top_bar)
        background.setOnClickListener {
            // block fragment behind click
        }

        backButton = view.findViewById(R.id.city_card_detail_back)
        backButton.setOnClickListener {
            removeFragment(this)
        }

        deleteButton = view.findViewById(R.id.fcity_card_detail_delete)
        deleteButton.setOnClickListener {
            deleteCardAlert()
        }
    }

    private fun initBodyView(view: View, cityCardData: CityCard)
    {
        numberViewLableWrap = view.findViewById(R.id.fragment_city_card_detail_wrap_number)
        numberViewUserNameWrap = view.findViewById(R.id.fragment_city_card_detail_wrap_name)
        numberViewTimeWrap = view.findViewById(R.id.fragment_city_card_detail_wrap_time)
        numberViewPeselWrap = view.findViewById(R.id.fragment_city_card_detail_pesel_wrap)
        numberViewDateOfBirthWrap = view.findViewById(R.id.fragment_city_card_detail_date_wrap)

        // The card type decides which optional rows exist; a hidden row takes no space because
        // GONE is used rather than INVISIBLE.
        numberViewUserNameWrap.visibility = if (card.first_name_last_name){View.VISIBLE}else{View.GONE}
        numberViewTimeWrap.visibility = if (card.expiration_date){View.VISIBLE}else{View.GONE}
        numberViewPeselWrap.visibility = if (card.pesel){View.VISIBLE}else{View.GONE}
        numberViewDateOfBirthWrap.visibility = if (card.date_of_birth){View.VISIBLE}else{View.GONE}

        // Code 128 cannot encode an empty or non-encodable number. That throws here; the failure
        // is logged and the barcode left empty, so the text fields below are still filled.
        try {
            initBarCode(cityCardData.number)
        } catch (exception: Exception) {
            Log.e("CityCardDetailFragment", exception.message.toString())
        }
        numberTextView = view.findViewById(R.id.fragment_city_card_detail_number)
        userTextView = view.findViewById(R.id.fragment_city_card_detail_name)
        timeTextView = view.findViewById(R.id.fragment_city_card_detail_time)
        peselTextView = view.findViewById(R.id.fragment_city_card_detail_pesel)
        dateOfBirthTextView = view.findViewById(R.id.fragment_city_card_detail_date)

        image = view.findViewById(R.id.fragment_city_card_detail_image)

        partnerCardButton = view.findViewById(R.id.fragment_city_card_detail_partner)

        // Empty values are skipped, so the layout's placeholder text stays visible in that row.
        if (cityCardData.number.length > 0)
        {
            numberTextView.text = cityCardData.number
        }
        if (cityCardData.name.length > 0)
        {
            userTextView.text = cityCardData.name
        }
        if (cityCardData.expiration_date.length > 0)
        {
            timeTextView.text = cityCardData.expiration_date
        }
        if (cityCardData.pesel.length > 0)
        {
            peselTextView.text = cityCardData.pesel
        }
        if (cityCardData.date_of_birth.length > 0)
        {
            dateOfBirthTextView.text = cityCardData.date_of_birth
        }

        // A missing photo is stored as the literal text "null", not as a Kotlin null.
        if (cityCard.photo == "null") // empty photo
        {
            image.setImageResource(Image.getImg(cityCard.typeID))
        } else try { // scale photo to a fixed width, keeping its ratio

            var origIS = mainActivity!!.contentResolver.openInputStream(Uri.parse(cityCard.photo))!!
            var origBMP = origIS.use { BitmapFactory.decodeStream(it) }
            var drawable = BitmapDrawable(mainActivity!!.resources, origBMP)
            var bitmap = drawable.bitmap

            val maxSize = 512

            val bitMapWT: Int = maxSize
            // Height keeps the aspect ratio at a fixed width of 512; for example, 1024x768 gives
            // 512x384, and 300x600 is scaled up to 512x1024.
            val bitMapHT: Int = (bitmap.height.toDouble() * (bitMapWT.toDouble()
                    / bitmap.width.toDouble())).toInt()
            var bitmapS = Bitmap.createScaledBitmap(bitmap, bitMapWT, bitMapHT, true)

            image.setImageBitmap(bitmapS)
        } catch (exception: Exception) { // photo gone or unreadable: the type's image, as for no photo
            image.setImageResource(Image.getImg(cityCard.typeID))
        }

        partnerCardButton.setOnClickListener {
            addFragment(card.id, CityCardPartnersFragment())
        }
    }

    /**
     * Init barcode
     */
    private fun initBarCode(code: String) {
        // Pipeline: text to a ZXing bit matrix, then to ARGB pixels, then to a Bitmap, each step
        // sized by the matrix rather than by the requested 200x70.
        val codigoBarres = createBitmatrix(code)
        val bmapPixels = setBitmapPixels(codigoBarres)
        val bmap = encodeBitmap(bmapPixels, codigoBarres.width, codigoBarres.height)
        // view is only non-null after onCreateView, so this must be called from onViewCreated or
        // later.
        val imageView = view!!.findViewById<View>(R.id.city_card_detail_barcodeImageView) as ImageView
        imageView.setImageBitmap(bmap)
    }

    @Throws(WriterException::class)
    private fun createBitmatrix(urlString: String): BitMatrix {
        // 200 and 70 are minimum sizes; ZXing widens the matrix when the code needs more modules,
        // so the bitmap can be wider than 200.
        return MultiFormatWriter().encode(urlString, BarcodeFormat.CODE_128, 200, 70)
    }

    private fun setBitmapPixels(bit: BitMatrix): IntArray {
        // One colour per matrix cell, in row-major order.
        val pixels = IntArray(bit.getWidth() * bit.getHeight())
        for (y in 0 until bit.getHeight()) {
            // Row start index; with width 200, cell (5, 2) lands at 2*200+5 = 405.
            val offset = y * bit.getWidth()
            for (x in 0 until bit.getWidth()) {
                pixels[offset + x] = if (bit.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return pixels
    }

    private fun encodeBitmap(pixels: IntArray, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The stride equals the width because setBitmapPixels packed the rows without padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * delete card alert
     */
    private fun deleteCardAlert()
    {
        // The dialog has a single confirming button; dismissing it by tapping outside or pressing
        // back deletes nothing.
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(getString(R.string.city_card_delete_alert_title))
        dialogBuilder.setCancelable(true)
        dialogBuilder.setPositiveButton(
            "Ok"
        ) { dialog, id ->
            dialog.dismiss()
            // The dialog is closed first, so it does not outlive the fragment that deleteCard
            // replaces.
            deleteCard()
        }
        val alert = dialogBuilder.create()
        alert.show()
    }

    /**
     * Delete city card
     */
    private fun deleteCard()
    {
        // The list is rebuilt without the shown card's id, so every saved entry with that id is
        // removed, and the result is written back whole.
        val oldCityCardArray = preferences.getCityCardArray()
        val newCityCardArray = ArrayList<CityCard>()

        for (item in oldCityCardArray)
        {
            if (item.id != cityCard.id)
            {
                newCityCardArray.add(item)
            }
        }

        preferences.putCityCardArray(newCityCardArray)

        // The list screen opens with position 0, after the saved list has already been updated, so
        // it reads the list without this card.
        addFragment(0, CityCardListFragment()) // remove detail card fragment and start card list
    }
}
