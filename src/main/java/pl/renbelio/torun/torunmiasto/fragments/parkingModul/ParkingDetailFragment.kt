/*
 * Shows the details of one parking lot. onShown stores an id, and onCreate picks the matching
 * entry from getParking() and registers a back handler. onViewCreated then builds the
 * action-button list, binds the views, fills the text and image, loads the HTML body into the
 * WebView, and wires the top bar and the slide-down panel. The panel's RecyclerView reads
 * arrayButtons, so initButtonsArray must run before initSlideDownView. Any exception in that chain
 * is logged, and the remaining setup steps are skipped.
 */
package pl.renbelio.torun.torunmiasto.fragments.parkingModul

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.IOException

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class ParkingDetailFragment : BaseFragment() {

    override val layout = R.layout.fragment_parking_detail

    /**
     * Stays -1 until onShown supplies an id; onCreate matches entries against whatever value is
     * here at that moment.
     */
    private var parkingID = -1
    private lateinit var parking: Parking
    private lateinit var arrayButtons: ArrayList<Buttons>

    override fun onShown(position: Int) {
        parkingID = position
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If several entries share the id, the last one wins. If none matches, parking stays
        // unset, and the first access in onViewCreated throws; the catch there logs it.
        for (item in getParking()) {
            if (parkingID == item.id)
                parking = item
        }
        // The callback is tied to this fragment's lifecycle, so it only intercepts back presses
        // while the fragment is started, and the dispatcher drops it when the fragment is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@ParkingDetailFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: initButtonsArray fills arrayButtons, which initButtonsAdapter reads
        // during initSlideDownView. initView must also run before initUI and initWebView, because
        // they use the lateinit views it assigns.
        try {
            initButtonsArray(parking)
            initView(view)
            initUI()
            // A null bodyVal throws here and is caught below, so the top bar and panel are never
            // wired in that case.
            initWebView(detailWebView, requireContext(), StringUtil.replaceHtmlMargin(parking.bodyVal!!))
            initTopBar(view)
            initSlideDownView(view)
        } catch (ex: IOException) {
            Log.e("ParkingDetailFragment", ex.message.toString())
        } catch (ex: Error) {
            Log.e("ParkingDetailFragment", ex.message.toString())
        } catch (ex: Exception) {
            Log.e("ParkingDetailFragment", ex.message.toString())
        }
    }

    // widoki
    private lateinit var detailImage: ImageView
    private lateinit var detailTitle: TextView
    private lateinit var detailName: TextView
    private lateinit var detailCategory: TextView
    private lateinit var detailWebView: WebView

    private lateinit var detailAllPlace: TextView
    private lateinit var detailFreePlace: TextView
    private lateinit var detailBusyPlace: TextView
    private lateinit var detailTime: TextView
    private lateinit var detailPrice: TextView

    private lateinit var detailBackButton: ImageButton
    private lateinit var detailMoreButton: ImageButton

    /**
     * Only assigns references. The back and more buttons are bound in initTopBar, and the panel
     * views in initSlideDownView.
     */
    private fun initView(vw: View) {
        detailImage = vw.findViewById(R.id.parking_detail_detail_image)
        detailTitle = vw.findViewById(R.id.parking_detail_title)
        detailName = vw.findViewById(R.id.name_parking_detail)
        detailCategory = vw.findViewById(R.id.category_parking_detail)
        detailWebView = vw.findViewById(R.id.parking_detail_detail_web_view)

        detailAllPlace = vw.findViewById(R.id.parking_detail_all_place)
        detailFreePlace = vw.findViewById(R.id.parking_detail_free_place)
        detailBusyPlace = vw.findViewById(R.id.parking_detail_busy_place)
        detailTime = vw.findViewById(R.id.parking_detail_time_open)
        detailPrice = vw.findViewById(R.id.parking_detail_price)
    }

    private fun initUI() {
        // Titles over 22 characters are cut for the top bar. For example, a 30-character title
        // becomes its first 22 characters plus "...", 25 in all. detailName below still gets the
        // full title.
        var value: String? =
            if (parking.title!!.length > 22) parking.title!!.substring(0, 22) + "..." else parking.title
        detailTitle.text = value

        // Images stored as server-relative paths (starting with "/") get the server base
        // prepended. Anything URLUtil rejects shows the local background drawable instead.
        value = if (parking.image!!.startsWith("/")) serverUrl("http://203.0.113.10") + parking.image else parking.image
        if (URLUtil.isValidUrl(value)) {
            Glide.with(requireContext())
                .load(value)
                .centerCrop()
                .into(detailImage)
        } else {
            detailImage.setImageResource(R.drawable.ic_background)
        }

        detailName.text = parking.title
        // StringBuilder appends a null part as the text "null", so a missing city, street or name
        // shows up literally in the line.
        detailCategory.text = StringBuilder().let {
            it.append(parking.geoCity).append(", ")
            it.append(parking.geoStreet).append(", ")
            it .append(parking.geoName).toString()
        }

        // toString on a null value gives "null", which initTextView turns into "-", just like
        // empty or zero values.
        initTextView(detailAllPlace, parking.pojemniscParkingu.toString())
        initTextView(detailFreePlace, parking.iloscMiejscWolnych.toString())
        initTextView(detailBusyPlace, parking.iloscMiejscZajetych.toString())
        initTextView(detailTime, parking.godzinyOtwarcia.toString())
        initTextView(detailPrice, parking.cennik.toString())
    }

    private fun initTextView(view: TextView, string: String) {
        // Only exact matches are replaced. For example, "0" becomes "-", but "0.0" or two spaces
        // are shown as they are.
        when (string) {
            "0" -> view.text = "-"
            "00" -> view.text = "-"
            " " -> view.text = "-"
            "" -> view.text = "-"
            "null" -> view.text = "-"
            else -> view.text = string
        }
    }

    // Slide Down Panel
    private var isSlideDownEnable: Boolean = false

    /**
     * These three views form the panel that the more button and the background tap both toggle.
     * isSlideDownEnable tracks whether it is currently open.
     */
    private lateinit var slideDownPanelSettings: LinearLayout
    private lateinit var slideDownViewWrap: RelativeLayout
    private lateinit var slideDownViewWrapBackground: FrameLayout

    private fun initSlideDownView(vw: View) {
        slideDownPanelSettings = vw.findViewById(R.id.parking_detail_top_slide_linear_layout)
        slideDownViewWrap = vw.findViewById(R.id.parking_detail_top_slide_relative_layout)
        slideDownViewWrapBackground = vw.findViewById(R.id.parking_detail_top_slide_frame_layout)

        // The panel starts hidden, which agrees with isSlideDownEnable starting false.
        slideDownPanelSettings.visibility = View.GONE
        slideDownViewWrap.visibility = View.GONE
        slideDownViewWrapBackground.visibility = View.GONE
        // Tapping the dimmed background toggles the panel. The returned state must be stored, or
        // the next toggle would act on a stale flag.
        slideDownViewWrapBackground.setOnClickListener {
            isSlideDownEnable = ViewUtil.slideDownPanelHandler(isSlideDownEnable,
                slideDownPanelSettings, slideDownViewWrap, slideDownViewWrapBackground)
        }
        // The empty listener consumes taps on the panel itself, so they do not fall through to the
        // background and close it.
        slideDownPanelSettings.setOnClickListener { /** needs to block invisible background click */  }

        initButtonsAdapter(vw)
    }

    private fun initTopBar(vw: View) {
        detailBackButton = vw.findViewById(R.id.parking_detail_back)
        detailBackButton.setOnClickListener {
            removeFragment(this)
        }

        detailMoreButton = vw.findViewById(R.id.parking_detail_burger)
        detailMoreButton.setOnClickListener {
            // This uses the same handler as the background tap, so both share one open/closed
            // flag.
            isSlideDownEnable = ViewUtil.slideDownPanelHandler(isSlideDownEnable,
                slideDownPanelSettings, slideDownViewWrap, slideDownViewWrapBackground)
        }
    }

    // Buttons
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ButtonsAdapter

    private fun initButtonsAdapter(view: View) {
        recyclerView = view.findViewById(R.id.parking_detail_top_slide_recycler_view)

        val langListener: ButtonsAdapter.LangListener = object :
            ButtonsAdapter.LangListener {
            override fun onButtonClick(type: String, link: String) {
                // Phone entries first ask for confirmation through a dialog. All other types are
                // passed to Events.checkEvent with their link.
                when (type) {
                    "phone" -> buildShowNumberDialog(link).show()
                    else -> Events.checkEvent(type, link, context!!)
                }
            }
        }

        adapter = ButtonsAdapter(langListener, arrayButtons, requireContext())
        // The buttons are laid out four per row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            GreedDecoration(ViewUtil.dp2px(8f))
        )
    }

    private fun initButtonsArray(parking: Parking) {
        // The order of the checks below is the order of the buttons. Each link is added only when
        // it is non-empty, and share is always added last, so the list is never empty.
        arrayButtons = ArrayList()
        arrayButtons.clear()

        if (!parking.www.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "www",
                    parking.www
                )
            )
        }

        if (!parking.facebookUrl.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "facebookUrl",
                    parking.facebookUrl
                )
            )
        }

        if (!parking.tripadvisor.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "tripadvisor",
                    parking.tripadvisor
                )
            )
        }

        if (!parking.bookingUrl.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "bookingUrl",
                    parking.bookingUrl
                )
            )
        }

        if (!parking.phone.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "phone",
                    parking.phone
                )
            )
        }
        
        if (!parking.email.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "email",
                    parking.email
                )
            )
        }

        // Navigation needs both coordinates as non-empty strings. They are joined as "lat,lon",
        // for example "53.01,18.60".
        if (!parking.geoLat.isNullOrEmpty() && !parking.geoLon.isNullOrEmpty()) {
            arrayButtons.add(
                Buttons(
                    "navigation",
                    StringBuilder()
                        .append(parking.geoLat)
                        .append(",")
                        .append(parking.geoLon)
                        .toString()
                )
            )
        }

        // For title "A", summary "B" and url "u", the text is "A\n\nB\n\nu\n\n" followed by the
        // maps link. The link is appended only when both coordinates are non-null; unlike the
        // navigation check, empty strings still pass here.
        arrayButtons.add(
            Buttons(
                "share",
                StringBuilder()
                    .append(parking.title)
                    .append("\n\n")
                    .append(parking.bodySummary)
                    .append("\n\n")
                    .append(parking.url)
                    .append("\n\n")
                    .append("${if (parking.geoLat != null && parking.geoLon != null) "http://maps.google.com/maps?daddr=${parking.geoLat},${parking.geoLon}" else ""}")
                    .toString()
            )

        )
    }

    /**
     * Builds but does not show the dialog; the caller calls show().
     */
    private fun buildShowNumberDialog(number: String): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_call)
        dialog.setCancelable(true)

        try {
            dialog.findViewById<TextView>(R.id.dialog_call_number).apply {
                text = number
            }

            // YES
            dialog.findViewById<Button>(R.id.dialog_call_yes).apply {
                text = requireContext().getString(R.string.yes_button)
                setOnClickListener {
                    // Spaces are stripped before building the tel: URI, so "56 123 45" dials
                    // "tel:5612345". ACTION_CALL places the call directly and needs the CALL_PHONE
                    // permission.
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${number.replace(" ", "", true)}"))
                    ContextCompat.startActivity(it.context, intent, null)
                    // The dialog is dismissed only after the call activity has been started.
                    dialog.dismiss()
                }
            }

            // NO
            dialog.findViewById<Button>(R.id.dialog_call_no).apply {
                text = requireContext().getString(R.string.sms_delete_alert_no)
                setOnClickListener {
                    dialog.dismiss()
                }
            }
        } catch (ex: IOException) {
            Log.e("buildShowNumberDialog", ex.message.toString())
        } catch (ex: Error) {
            Log.e("buildShowNumberDialog", ex.message.toString())
        } catch (ex: Exception) {
            Log.e("buildShowNumberDialog", ex.message.toString())
        }
        // The dialog is returned even if part of the setup threw, so it may show without its
        // number or button labels.
        return dialog
    }
}
