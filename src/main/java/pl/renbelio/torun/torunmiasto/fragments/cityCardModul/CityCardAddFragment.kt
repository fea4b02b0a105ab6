/*
 * Adds a city card of a chosen type: the card number can be typed, read from a barcode, or
 * captured as a photo. onShown stores a type id, onCreate picks the matching Card type from
 * preferences, and onViewCreated wires the top bar, three mode buttons, their input areas and the
 * form. The form shows a field only when the Card's flag for that field is set. setUI switches
 * among the modes: 0 for typing, 1 for scanning, 2 for the photo. Save runs preparateSaveCard's
 * checks, then saveCard appends a CityCard to the stored list and shows a dialog that, on success,
 * opens the card list.
 */
package pl.renbelio.torun.torunmiasto.fragments.cityCardModul

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.models.Card
import pl.renbelio.torun.torunmiasto.models.CityCard
import pl.renbelio.torun.torunmiasto.utils.PeselValidator

class CityCardAddFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_add_city_card


    /**
     * The position is kept as the type id that onCreate matches against Card.id, so it has to
     * arrive before onCreate for the lookup to find a type.
     */
    override fun onShown(position: Int) {
        typeCard = position
    }

    override fun onStart() {
        super.onStart()
        // Tints the status bar to the top bar colour every time the fragment starts.
        setStatusColor(resources.getColor(R.color.cards_top_bar_background))
    }


    private lateinit var topBar: FrameLayout
    private lateinit var background: ConstraintLayout
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var writeButton: ImageButton
    private lateinit var qrCodeButton: ImageButton
    private lateinit var photoButton: ImageButton
    private lateinit var photoWrap: ImageView
    private lateinit var barCodeWrap: DecoratedBarcodeView
    private lateinit var numberWrap: LinearLayout
    private lateinit var cardNumberEdit: EditText
    private lateinit var cardUserNameEdit: EditText
    private lateinit var cardTimeEdit: EditText
    private lateinit var cardPeselEdit: EditText
    private lateinit var cardDateOfBirthEdit: EditText
    private lateinit var numberViewUserNameWrap: LinearLayout
    private lateinit var numberViewTimeWrap: LinearLayout
    private lateinit var numberViewPeselWrap: LinearLayout
    private lateinit var numberViewDateOfBirthWrap: LinearLayout
    /**
     * Selected card type; its boolean flags decide which form fields are shown and which are
     * required when saving. If no type matches typeCard, it stays uninitialized and the first read
     * in initBodyView throws.
     */
    private lateinit var card: Card
    /**
     * MediaStore entry created by openCamera, read back in onActivityResult and saved as a string;
     * when no photo was taken it is null, so the saved string is "null".
     */
    private var imageUri: Uri? = null
    /**
     * Stays -1 until onShown sets it.
     */
    private var typeCard: Int = -1
    /**
     * Working list for saveCard; it is replaced by the stored list before the new card is added.
     */
    private var cityCardArray: ArrayList<CityCard> = arrayListOf()


    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every type is checked, so if several share the id, the last one wins.
        for (card in preferences.getCityCardTypeArray()) {
            if (typeCard == card.id) this.card = card
        }

        // Registered with this fragment as lifecycle owner, so back removes this fragment instead
        // of the default back action, and only while the fragment is alive.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@CityCardAddFragment)
            }
        })

    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initWraps calls setUI, which recolours the buttons from initButtons;
        // initBarCodeScan uses barCodeWrap from initWraps; initBodyView reads card from onCreate.
        initTopBar(view)
        initButtons(view)
        initWraps(view)
        initBarCodeScan()
        initBodyView(view)
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.city_card_background)
        // Tapping empty background or the top bar dismisses the soft keyboard.
        background.setOnClickListener { hideKeyboard(this) }

        topBar = view.findViewById(R.id.add_city_card_top_bar)
        topBar.setOnClickListener { hideKeyboard(this) }

        backButton = view.findViewById(R.id.add_city_card_back)
        backButton.setOnClickListener {
            removeFragment(this)
        }

        saveButton = view.findViewById(R.id.add_city_card_save)
        saveButton.setOnClickListener {
            hideKeyboard(this@CityCardAddFragment)
            preparateSaveCard()
        }
    }

    private fun initButtons(view: View) {
        writeButton = view.findViewById(R.id.fragment_add_city_card_number_button)
        writeButton.setOnClickListener {
            setUI(0)
            hideKeyboard(this)
        }

        qrCodeButton = view.findViewById(R.id.fragment_add_city_card_scan_button)
        qrCodeButton.setOnClickListener {
            setUI(1)
            // decodeSingle stops after one result, so scanning is re-armed each time scan mode is
            // chosen.
            initBarCodeScan()
            hideKeyboard(this)
        }

        photoButton = view.findViewById(R.id.fragment_add_city_card_photo_button)
        photoButton.setOnClickListener {
            setUI(2)
            // The photo area becomes visible first, then the camera app is launched; the image
            // appears only after onActivityResult decodes it.
            openCamera()
            hideKeyboard(this)
        }
    }

    private fun initWraps(view: View) {
        photoWrap = view.findViewById(R.id.fragment_add_city_card_photo_view)
        barCodeWrap = view.findViewById(R.id.fragment_add_city_scanner_view)
        numberWrap = view.findViewById(R.id.fragment_add_city_card_number_view)
        cardNumberEdit = view.findViewById(R.id.app_city_card_number_edit)
        // Scan mode is the starting mode.
        setUI(1)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun setUI(position: Int) {
        numberWrap.visibility = if (position == 0) View.VISIBLE else View.GONE
        writeButton.setBackgroundColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requireContext().getColor(if (position == 0) R.color.cards_top_bar_background else R.color.cards_top_bar_background_01) else ContextCompat.getColor(mainActivity!!, if (position == 0) R.color.cards_top_bar_background else R.color.cards_top_bar_background_01))

        barCodeWrap.visibility = if (position == 1) View.VISIBLE else View.GONE
        qrCodeButton.setBackgroundColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requireContext().getColor(if (position == 1) R.color.cards_top_bar_background else R.color.cards_top_bar_background_01) else ContextCompat.getColor(requireContext(), if (position == 1) R.color.cards_top_bar_background else R.color.cards_top_bar_background_01))

        photoWrap.visibility = if (position == 2) View.VISIBLE else View.GONE
        photoButton.setBackgroundColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requireContext().getColor(if (position == 2) R.color.cards_top_bar_background else R.color.cards_top_bar_background_01) else ContextCompat.getColor(requireContext(), if (position == 2) R.color.cards_top_bar_background else R.color.cards_top_bar_background_01))
    }

    private fun initBodyView(view: View) {
        cardUserNameEdit = view.findViewById(R.id.app_city_card_user_name_edit)
        cardTimeEdit = view.findViewById(R.id.app_city_card_time_edit)
        cardPeselEdit = view.findViewById(R.id.app_city_card_pesel_edit)
        cardDateOfBirthEdit = view.findViewById(R.id.app_city_card_date_of_birth_edit)

        numberViewUserNameWrap = view.findViewById(R.id.wrap_number_card_user_name)
        numberViewTimeWrap = view.findViewById(R.id.wrap_number_card_time)
        numberViewPeselWrap = view.findViewById(R.id.wrap_number_card_pesel)
        numberViewDateOfBirthWrap = view.findViewById(R.id.wrap_number_card_date_of_birth)

        numberViewUserNameWrap.visibility = if (card.first_name_last_name) View.VISIBLE else View.GONE
        numberViewTimeWrap.visibility = if (card.expiration_date) View.VISIBLE else View.GONE
        numberViewPeselWrap.visibility = if (card.pesel) View.VISIBLE else View.GONE
        numberViewDateOfBirthWrap.visibility = if (card.date_of_birth) View.VISIBLE else View.GONE

        cardDateOfBirthEdit.addTextChangedListener(object : TextWatcher {
            // setText below fires onTextChanged again; the flag makes that nested call return at
            // once, so the listener doesn't loop.
            var _ignore =
                false // indicates if the change was made by the TextWatcher itself.
            var sb = StringBuilder("")

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (_ignore) {
                    _ignore = false
                    return
                }
                sb.clear()
                // Input is capped at 10 characters, the length of two two-character groups and
                // four more characters joined by slashes.
                sb.append(if (s!!.length > 10) s.subSequence(0, 10) else s)
                // A slash is inserted only when the text is exactly 3 or 6 characters long. Typing
                // 5 after "12/34" gives "12/345"; index 5 holds '5', so it becomes "12/34/5".
                // Deleting down to "12" leaves no slash to restore.
                if (sb.lastIndex == 2) {
                    if (sb[2] != '/') sb.insert(2, "/")
                } else if (sb.lastIndex == 5) {
                    if (sb[5] != '/') sb.insert(5, "/")
                }
                _ignore = true
                cardDateOfBirthEdit.setText(sb.toString())
                // Rewriting the text would otherwise move the cursor, so it is placed at the end.
                cardDateOfBirthEdit.setSelection(sb.length)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The expiry field uses the same slash-insertion and 10-character cap as the date-of-birth
        // field.
        cardTimeEdit.addTextChangedListener(object : TextWatcher {
            var _ignore =
                false // indicates if the change was made by the TextWatcher itself.
            var sb = StringBuilder("")

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (_ignore) {
                    _ignore = false
                    return
                }
                sb.clear()
                sb.append(if (s!!.length > 10) s.subSequence(0, 10) else s)
                if (sb.lastIndex == 2) {
                    if (sb[2] != '/') sb.insert(2, "/")
                } else if (sb.lastIndex == 5) {
                    if (sb[5] != '/') sb.insert(5, "/")
                }
                _ignore = true
                cardTimeEdit.setText(sb.toString())
                cardTimeEdit.setSelection(sb.length)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

    }

    /**
     * Camera 0 is requested. The single decode, when it succeeds, switches to typing mode and puts
     * the result's string form into the number field so the user can check it before saving.
     */
    private fun initBarCodeScan() {
        val cameraSettings: CameraSettings = CameraSettings()
        cameraSettings.setRequestedCameraId(0)
        barCodeWrap.barcodeView.setCameraSettings(cameraSettings)
        barCodeWrap.decodeSingle(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                setUI(0)
                cardNumberEdit.text = Editable.Factory.getInstance().newEditable(result.toString())
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
        })
    }

    /**
     * An empty image entry is inserted into MediaStore first, and its URI is passed as
     * EXTRA_OUTPUT so the camera app writes the full-size picture there, not a thumbnail in the
     * result intent.
     */
    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From the Camera")
        imageUri = mainActivity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, 1001)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On cancel, imageUri keeps the row created in openCamera but nothing is decoded.
        if (resultCode == Activity.RESULT_OK) {

            // The photo is read from the URI made in openCamera; data is not used, and the request
            // code is not checked.
            val imageStream =
                mainActivity!!.contentResolver.openInputStream(imageUri!!)!!

            val selectedImage: Bitmap = BitmapFactory.decodeStream(imageStream)

            val scaledDrawable =
                BitmapDrawable(requireContext().resources, selectedImage)

            var bitmap: Bitmap = scaledDrawable.bitmap
            //redukcja do 512pixel
            val newWidth = 512

            // The width is fixed at 512 and the height is scaled by the same factor to keep the
            // aspect ratio: a 2048x1536 photo gives a factor of 0.25 and a height of 384. Images
            // narrower than 512 are enlarged.
            val scaleFactor: Double = newWidth / bitmap.width.toDouble()

            val originalHeight: Double = bitmap.height.toDouble()
            val newHeight = ((originalHeight * scaleFactor).toInt())

            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)

            photoWrap.setImageBitmap(bitmap)
        }
    }

    /**
     * Checks run in order, and the first failure shows an alert and stops. The number is always
     * required; the name, expiry, PESEL and birth date are required only when the card type's
     * flags ask for them.
     */
    private fun preparateSaveCard() {
        val cardNumber = cardNumberEdit.text.toString()
        val cardUserName = cardUserNameEdit.text.toString()
        val cardTime = cardTimeEdit.text.toString()
        val cardPesel = cardPeselEdit.text.toString()
        val cardDateOfBirth = cardDateOfBirthEdit.text.toString()

        if (cardNumber.isEmpty()) {
            saveEventAlert(getString(R.string.cityCardAlertWriteAll), false)
            return
        }
        if (card.first_name_last_name && cardUserName.isEmpty()) {
            saveEventAlert(getString(R.string.cityCardAlertWriteAll), false)
            return
        }
        if (card.expiration_date && cardTime.isEmpty()) {
            saveEventAlert(getString(R.string.cityCardAlertWriteAll), false)
            return
        }
        // The text watcher caps dates at 10 characters, so anything shorter is an unfinished date.
        if (card.expiration_date && cardTime.length < 10) {
            saveEventAlert(getString(R.string.cityCardAlertWriteDate), false)
            return
        }

        if (card.pesel && cardPesel.isEmpty()) {
            saveEventAlert(getString(R.string.cityCardAlertWriteAll), false)
            return
        }

        // Runs only after the empty check above, so the validator always gets text that is not
        // empty.
        if (card.pesel && !PeselValidator(cardPesel).isValid()) {
            saveEventAlert(getString(R.string.cityCardAlertWritePesel), false)
            return
        }

        if (card.date_of_birth && cardDateOfBirth.isEmpty()) {
            saveEventAlert(getString(R.string.cityCardAlertWriteAll), false)
            return
        }
        if (card.date_of_birth && cardDateOfBirth.length < 10) {
            saveEventAlert(getString(R.string.cityCardAlertWriteDateOfBird), false)
            return
        }

        // At this point every required field has passed its check.
        saveCard(cardNumber, cardUserName, cardTime, cardPesel, cardDateOfBirth)
    }

    /**
     * Any exception thrown inside the block is caught and dropped without an alert or log, so the
     * card is not saved and the user sees nothing.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveCard(
        number: String,
        name: String,
        time: String,
        pesel: String,
        dateOfBirth: String
    ) {

        kotlin.runCatching {
            cityCardArray.clear()
            // Both calls read preferences; when the stored list is empty, the cleared local list
            // is used.
            if (preferences.getCityCardArray().isNotEmpty()) cityCardArray = preferences.getCityCardArray()

            // The new card gets a random id from 5000 to 10000 inclusive, the type's id and name,
            // the form values and the photo URI string.
            cityCardArray.add(CityCard((5000..10000).random(), card.id, card.name, name, number, pesel, time, dateOfBirth, imageUri.toString()))
            preferences.putCityCardArray(cityCardArray)

            saveEventAlert(getString(R.string.cityCardAlertAdd), true)
        }
    }


    //MARK: - Utils

    private fun saveEventAlert(title: String, success: Boolean) {
        // Shows a message with an Ok button. With success false, Ok only closes the dialog so the
        // user can correct the form; with success true, it also adds CityCardListFragment. A
        // failure to build or show the dialog is logged and not thrown.
        kotlin.runCatching {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(title)
            builder.setCancelable(true)
            builder.setPositiveButton(
                "Ok"
            ) { dialog, _ ->
                if (!success) {
                    dialog.dismiss()
                    return@setPositiveButton
                }
                dialog.dismiss()
                addFragment(0, CityCardListFragment())
            }
            val alertDialog = builder.create()
            alertDialog.show()
        }.onFailure {
            Log.e("CityCardAddFragment", it.message.toString())
        }
    }

    //MARK: - Override

    override fun onResume() {
        super.onResume()
        // The scanner's camera follows the fragment's lifecycle: it runs only between onResume and
        // onPause.
        barCodeWrap.resume()
    }

    override fun onPause() {
        super.onPause()
        barCodeWrap.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scanner is paused again on destroy as well as in onPause.
        barCodeWrap.pause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

}
