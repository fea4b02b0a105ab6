/*
 * Tests the city card screens: adding a card by scan or typed number with a photo, the required
 * fields and error messages for each card type, the detail page with its barcode, icon and delete,
 * and the partner lists per card type. cards() launches the app and sets main, and every other
 * helper reads main, so cards() or typedCard must come first. top and view always look in the last
 * fragment, and shown waits until a resumed fragment of the asked type is on top. Native graphics
 * mode gives bitmaps real pixels, which barcode decoding and the colour check need.
 */
package pl.renbelio.torun.torunmiasto.cityCardModul

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.tapGrid
import pl.renbelio.torun.torunmiasto.tapRow
import pl.renbelio.torun.torunmiasto.fragments.cityCardModul.CityCardAddFragment
import pl.renbelio.torun.torunmiasto.fragments.cityCardModul.CityCardDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.cityCardModul.CityCardListFragment
import pl.renbelio.torun.torunmiasto.fragments.cityCardModul.CityCardPartnersFragment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CityCardTest {

    private val server = Start.Server()
    /**
     * lateinit: set only by cards(). Any helper called before it throws because main is not
     * initialized.
     */
    private lateinit var main: MainActivity

    @After
    fun stop() = server.close()

    private fun top(): Fragment = main.supportFragmentManager.fragments.last()
    /**
     * Looked up at call time in the current top fragment, so after navigation it reads the new
     * screen.
     */
    private fun <T : View> view(id: Int): T = top().requireView().findViewById(id)

    private inline fun <reified T : Fragment> shown(): T {
        // Only the last fragment counts, and it must be resumed, not just created. The cast below
        // is unchecked at runtime because T is erased, so the wait is what ensures the type.
        assertTrue(Start.idleUntil { main.supportFragmentManager.fragments.lastOrNull().let { it is T && it.isResumed } })
        return top() as T
    }

    private fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Appends one character at a time, so the field sees each as a separate input. Under this
     * input the date field turns "31122030" into "31/12/2030".
     */
    private fun type(id: Int, text: String) = text.forEach { view<EditText>(id).append(it.toString()) }

    // Saves and answers the dialog with "Ok"; returns its message.
    private fun save(): String {
        click(R.id.add_city_card_save)
        // Success and refusal both come as an alert dialog, and tests tell them apart by the
        // returned message.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(dialog).message.toString()
    }

    private fun cards(): CityCardListFragment {
        main = Start.launch()
        tapGrid(main, "Karty miejskie")
        return shown()
    }

    /**
     * On this screen the list RecyclerView shows the card types. type is the row index: 0 Karta
     * Mieszkańca, 1 Karta Dużej Rodziny, 2 Karta Seniora, 3 Karta Studenta.
     */
    private fun addScreen(type: Int): CityCardAddFragment {
        click(R.id.city_card_list_add)
        tapRow(view(R.id.fragment_city_card_list_rv), type)
        return shown()
    }

    /**
     * fields pairs an EditText id with the text typed into it. After the save, row 0 is opened,
     * which is the new card when the list was empty.
     */
    private fun typedCard(type: Int, number: String, vararg fields: Pair<Int, String>): CityCardDetailFragment {
        cards()
        addScreen(type)
        click(R.id.fragment_add_city_card_number_button)
        type(R.id.app_city_card_number_edit, number)
        fields.forEach { type(it.first, it.second) }
        assertEquals("Karta została dodana.", save())
        shown<CityCardListFragment>()
        tapRow(view(R.id.fragment_city_card_list_rv), 0)
        return shown()
    }

    private fun barcode(image: ImageView): String {
        val b = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // Reads the drawable's pixels and decodes them with ZXing's MultiFormatReader. decode
        // throws if no barcode is found, which fails the test.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, pixels)))).text
    }

    @Test
    fun addCardScannedWithPhotoShowsInTheList() {
        cards()
        assertEquals(View.VISIBLE, view<View>(R.id.city_card_list_empty).visibility)
        click(R.id.city_card_list_add)
        assertEquals(listOf("Karta Mieszkańca", "Karta Dużej Rodziny", "Karta Seniora", "Karta Studenta"),
            Start.texts(view(R.id.fragment_city_card_list_rv)))
        tapRow(view(R.id.fragment_city_card_list_rv), 0)
        shown<CityCardAddFragment>()

        val scanner = view<DecoratedBarcodeView>(R.id.fragment_add_city_scanner_view)
        assertTrue(scanner.isShown)
        // The scanner's callback is a private field of BarcodeView, so it is read by reflection.
        // Calling it with a Code 128 result simulates a scan without a camera.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner.barcodeView)
        (callback as BarcodeCallback).barcodeResult(BarcodeResult(Result("5901234123457", null, null, BarcodeFormat.CODE_128), null))
        assertTrue(view<View>(R.id.fragment_add_city_card_number_view).isShown)
        assertEquals("5901234123457", view<EditText>(R.id.app_city_card_number_edit).text.toString())
        type(R.id.app_city_card_user_name_edit, "Anna Nowak")
        type(R.id.app_city_card_time_edit, "31122030")
        assertEquals("31/12/2030", view<EditText>(R.id.app_city_card_time_edit).text.toString())

        click(R.id.fragment_add_city_card_photo_button)
        // The photo button starts a capture intent. Its EXTRA_OUTPUT uri is then served a red
        // 1024x640 PNG before the result comes back as OK.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1024, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(main.contentResolver).registerInputStreamSupplier(request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!) { ByteArrayInputStream(png) }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent())
        // The 1024x640 capture is shown 320 pixels high in the photo view.
        assertEquals(320, (view<ImageView>(R.id.fragment_add_city_card_photo_view).drawable as BitmapDrawable).bitmap.height)

        assertEquals("Karta została dodana.", save())
        shown<CityCardListFragment>()
        val row = view<RecyclerView>(R.id.fragment_city_card_list_rv).also { Start.idleUntil { it.childCount > 0 } }.getChildAt(0)
        assertEquals(listOf("Karta Mieszkańca", "Numer karty: 5901234123457"), Start.texts(row))
        // A red pixel at (10,10) shows the row's image is the saved photo, not the type icon.
        assertEquals(Color.RED, (row.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.getPixel(10, 10))
    }

    // The photo of a cancelled capture can't be read and a number with a letter out of Code 128 can't be drawn: the rest still shows.
    @Test
    fun aCardWithAnUnreadablePhotoAndNumberShowsItsTypeIconFieldsAndPartners() {
        cards()
        addScreen(0)
        click(R.id.fragment_add_city_card_number_button)
        type(R.id.app_city_card_number_edit, "ŁÓDŹ-12")
        type(R.id.app_city_card_user_name_edit, "Anna Nowak")
        type(R.id.app_city_card_time_edit, "31122030")
        click(R.id.fragment_add_city_card_photo_button)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("Karta została dodana.", save())
        shown<CityCardListFragment>()
        val row = view<RecyclerView>(R.id.fragment_city_card_list_rv).also { Start.idleUntil { it.childCount > 0 } }.getChildAt(0)
        // With no photo, the row shows the icon of type 0, card_ic_tk_ms.
        assertEquals(R.drawable.card_ic_tk_ms, shadowOf(row.findViewById<ImageView>(R.id.image).drawable).createdFromResId)
        row.performClick()
        val page = shown<CityCardDetailFragment>().requireView()
        // The page lists only labels and values. There is no barcode text because the number could
        // not be drawn.
        assertEquals(listOf("Karta Mieszkańca", "Numer karty", "ŁÓDŹ-12", "Imię i nazwisko", "Anna Nowak", "Ważna do", "31/12/2030"), Start.texts(page))
        assertEquals(R.drawable.card_ic_tk_ms, shadowOf(page.findViewById<ImageView>(R.id.fragment_city_card_detail_image).drawable).createdFromResId)
        click(R.id.fragment_city_card_detail_partner)
        shown<CityCardPartnersFragment>()
    }

    @Test
    fun cardShowsItsBarcodeFieldsAndIconAndIsDeleted() {
        val detail = typedCard(1, "KDR-004217", R.id.app_city_card_user_name_edit to "Jan Kowalski",
            R.id.app_city_card_time_edit to "01062031", R.id.app_city_card_pesel_edit to "44051401359")
        val page = detail.requireView()
        // The number is drawn as a barcode and decoded back to the same text.
        assertEquals("KDR-004217", barcode(page.findViewById(R.id.city_card_detail_barcodeImageView)))
        assertEquals(listOf("Karta Dużej Rodziny", "Numer karty", "KDR-004217", "Imię i nazwisko", "Jan Kowalski", "Ważna do",
            "01/06/2031", "PESEL", "44051401359"), Start.texts(page))
        assertEquals(R.drawable.card_ic_tk_dr, shadowOf(page.findViewById<ImageView>(R.id.fragment_city_card_detail_image).drawable).createdFromResId)

        click(R.id.fcity_card_detail_delete)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Deleting asks for confirmation first. The card is removed only after the positive
        // button, and the empty view then shows.
        assertEquals("Czy na pewno usunąć tę kartę?", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shown<CityCardListFragment>()
        assertTrue(view<View>(R.id.city_card_list_empty).isShown)
    }

    @Test
    fun partnersOfACardAreThoseOfItsBeneficiary() {
        // The senior card asks for a date of birth instead of a validity date.
        typedCard(2, "SEN-77", R.id.app_city_card_user_name_edit to "Maria Wiśniewska", R.id.app_city_card_date_of_birth_edit to "03041950")
        click(R.id.fragment_city_card_detail_partner)
        shown<CityCardPartnersFragment>()
        val rv = view<RecyclerView>(R.id.partners_web_rv)
        assertTrue(Start.idleUntil { rv.childCount == 2 })
        assertEquals("Karta Seniora", view<TextView>(R.id.city_card_partners_title).text.toString())
        assertEquals(listOf("Kino Centrum", "ul. Gagarina 13, 87-100 Toruń", "Muzeum Okręgowe w Toruniu", "Rynek Staromiejski 1, 87-100 Toruń"),
            Start.texts(rv))
    }

    // Rule: each card type asks for its own fields; the number always; a missing one, a short date or a bad PESEL is refused.
    @Test
    fun requiredFieldsPerCardType() {
        val name = R.id.app_city_card_user_name_edit; val time = R.id.app_city_card_time_edit
        val pesel = R.id.app_city_card_pesel_edit; val birth = R.id.app_city_card_date_of_birth_edit
        val wraps = mapOf(name to R.id.wrap_number_card_user_name, time to R.id.wrap_number_card_time,
            pesel to R.id.wrap_number_card_pesel, birth to R.id.wrap_number_card_date_of_birth)
        // The index is the card type. Each list follows the key order of wraps, because filter
        // below keeps that order.
        val required = listOf(listOf(name, time), listOf(name, time, pesel), listOf(name, birth), listOf(name, time))
        cards()
        for ((type, fields) in required.withIndex()) {
            addScreen(type)
            click(R.id.fragment_add_city_card_number_button)
            // Before the number is typed, a save with everything empty is refused.
            assertEquals("type $type", fields, wraps.keys.filter { view<View>(wraps[it]!!).isShown })
            assertEquals("Uzupełnij wszystkie pola.", save())
            // Each type gets a different number, for example "123452" for type 2.
            type(R.id.app_city_card_number_edit, "12345$type")
            for (field in fields) {
                // Each field is still empty when this save runs, so the missing-fields message
                // repeats until the last field is filled.
                assertEquals("Uzupełnij wszystkie pola.", save())
                when (field) {
                    name -> type(name, "Ewa Zielińska")
                    pesel -> {
                        // This differs from the valid PESEL only in the last digit. For 4405140135
                        // the weights 1,3,7,9 repeated give a sum of 101, so the check digit is
                        // (10 − 1) = 9.
                        type(pesel, "44051401358")
                        assertEquals("Podaj poprawny numer PESEL.", save())
                        // setText replaces the refused PESEL, whereas type would append to it.
                        view<EditText>(pesel).setText("44051401359")
                    }
                    else -> {
                        // "1505" alone is too short and is refused. Appending "2029" completes
                        // 15052029, shown as 15/05/2029.
                        type(field, "1505")
                        assertEquals(if (field == time) "Podaj poprawną datę ważności karty." else "Podaj poprawną datę urodzenia.", save())
                        type(field, "2029")
                    }
                }
            }
            assertEquals("Karta została dodana.", save())
            shown<CityCardListFragment>()
        }
        val rv = view<RecyclerView>(R.id.fragment_city_card_list_rv)
        // Four cards, one per type, are in the list at the end.
        assertTrue(Start.idleUntil { rv.childCount == 4 })
    }

    // Rule: a card's partners are the export's partners whose beneficiaries hold the card type's partner key.
    @Test
    fun partnersFilteredByCardType() {
        // Expected partner names per type index, in list order.
        val expected = listOf(listOf("Basen Na Bielanach", "Muzeum Okręgowe w Toruniu"),
            listOf("Kino Centrum", "Basen Na Bielanach", "Muzeum Okręgowe w Toruniu"),
            listOf("Kino Centrum", "Muzeum Okręgowe w Toruniu"), listOf("Kino Centrum", "Księgarnia Pod Arkadami"))
        val list = cards()
        click(R.id.city_card_list_add)
        for ((type, names) in expected.withIndex()) {
            // The partners screen is attached straight through addFragment with the type index, so
            // no card needs to exist for this check.
            val partners = CityCardPartnersFragment().also { list.addFragment(type, it) }
            val rv = partners.also { assertTrue(Start.idleUntil { it.isResumed }) }.requireView().findViewById<RecyclerView>(R.id.partners_web_rv)
            assertTrue(Start.idleUntil { rv.childCount == names.size })
            // Titles are read from the laid-out children, so the order must match the adapter's
            // order.
            assertEquals(names, (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        }
    }
}
