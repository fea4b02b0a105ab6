/*
 * Shows the detail screen for one object chosen by its id. onShown must store that id before the
 * view is built, because onViewCreated looks the object up with it and every init step reads the
 * resulting obj. The top bar, body, slide-down action panel and nearby-object list are then filled
 * from obj in that order, while isOpen carries the panel's state between the menu button and the
 * dim background. Panel buttons are built from whichever links the object has and are dispatched
 * by type to a call dialog, the planner list in preferences, or Events. Leaving by the back key or
 * the back button stops playing audio and removes the fragment, and tapping a nearby object stacks
 * a new instance for that id.
 */
package pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.IOException
import java.io.Serializable

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.BottomAdapter
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.utils.Accessibility
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.Location
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class ObjectDetailFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_object_detail

    /**
     * Only stores the id; the lookup waits for onViewCreated, so this must run before the view is
     * created or objID is still -1 when getObject is called.
     */
    override fun onShown(position: Int) {
        Log.i(TAG, "onShown")
        objID = position
    }

    /**
     * Stays -1 until onShown runs; it keys both the object lookup and the planner check in
     * havePlaner.
     */
    private var objID: Int = -1
    /**
     * Holds the panel state, replaced by whatever slideDownPanelHandler returns on each tap of the
     * menu button or the background.
     */
    private var isOpen = false
    /**
     * Assigned in onViewCreated; reading it earlier throws an uninitialized-property exception.
     */
    private lateinit var obj: Object

    companion object {
        /**
         * These fields live in the companion, so every ObjectDetailFragment instance shares them.
         */
        private lateinit var adapter: ButtonsAdapter
        private lateinit var bottomAdapter: BottomAdapter
        private val TAG = ObjectDetailFragment::class.java.simpleName
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        // Tints the status bar with the guide top bar colour each time the fragment starts.
        setStatusColor(resources.getColor(R.color.guide_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is bound to this fragment's lifecycle, so it is dropped when the fragment
        // is destroyed and does not keep intercepting back presses. Like the top bar's back
        // button, it stops playback before leaving.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (PlayAudioManager.isPlay) {
                        PlayAudioManager.killMediaPlayer()
                    }
                    removeFragment(this@ObjectDetailFragment)
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before the init calls, since all of them read obj.
        obj = getObject(objID)
        initTopBar()
        initBody()
        initSlideDownView()
        initBottomAdapter()

    }

    private fun initTopBar() {
        // An empty listener still makes the view clickable, so taps on the background and top bar
        // are consumed rather than reaching views underneath.
        requireView().findViewById<ConstraintLayout>(R.id.object_detail_background)
            .setOnClickListener { }

        requireView().findViewById<FrameLayout>(R.id.object_detail_top_bar).setOnClickListener {}

        // Titles over 22 characters are cut, so a 30-character title shows its first 22 characters
        // plus three dots, 25 in all.
        requireView().findViewById<TextView>(R.id.object_detail_title).text =
            if (obj.title!!.length > 22) obj.title!!.substring(0, 22) + "..." else obj.title

        requireView().findViewById<ImageButton>(R.id.object_detail_back).setOnClickListener {
            if (PlayAudioManager.isPlay) {
                PlayAudioManager.killMediaPlayer()
            }
            removeFragment(this)

        }

        requireView().findViewById<ImageButton>(R.id.object_detail_menu).setOnClickListener {
            // The menu button and the dim background run the same toggle on the same isOpen, so
            // whichever one is tapped, the state stays in step.
            isOpen = ViewUtil.slideDownPanelHandler(
                isOpen,
                requireView().findViewById<LinearLayout>(R.id.object_detail_slide_wrap_wrap),
                requireView().findViewById<RelativeLayout>(R.id.object_detail_slide_wrap),
                requireView().findViewById<FrameLayout>(R.id.object_detail_slide_background)
            )
        }
    }

    private fun initSlideDownView() {
        requireView().findViewById<FrameLayout>(R.id.object_detail_slide_background)
            .setOnClickListener {
                isOpen = ViewUtil.slideDownPanelHandler(
                    isOpen,
                    requireView().findViewById<LinearLayout>(R.id.object_detail_slide_wrap_wrap),
                    requireView().findViewById<RelativeLayout>(R.id.object_detail_slide_wrap),
                    requireView().findViewById<FrameLayout>(R.id.object_detail_slide_background)
                )
            }
        // The action buttons are built as part of the panel setup, after its toggle handler is
        // attached.
        initButtonsAdapter()
    }

    private fun initBody() {
        // The accessibility row is shown only for a non-null, non-zero dostepnosc, whose title and
        // icon come from Accessibility; null and 0 both hide it.
        if (obj.dostepnosc != null) {
            if (obj.dostepnosc == null || obj.dostepnosc!! != 0) {
                requireView().findViewById<LinearLayout>(R.id.object_detail_accessibility_wrap).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.object_detail_accessibility_title).text =
                    getString(Accessibility.getTitle(obj.dostepnosc!!))
                requireView().findViewById<ImageView>(R.id.object_detail_accessibility_image)
                    .setImageResource(
                        Accessibility.getImage(obj.dostepnosc!!)
                    )
            } else {
                requireView().findViewById<LinearLayout>(R.id.object_detail_accessibility_wrap).visibility =
                    View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.object_detail_accessibility_wrap).visibility =
                View.GONE
        }
        requireView().findViewById<TextView>(R.id.object_detail_text_2).text = obj.title
        // Each semicolon becomes " #" and a doubled hash collapses, so "#a;b" becomes "#a #b" via
        // "##a #b"; the result then passes through StringUtil.removeLastChar.
        val categories = ("#" + obj.category!!.replace(";", " #")).replace("##", "#")
        requireView().findViewById<TextView>(R.id.object_detail_text_1).text =
            StringUtil.removeLastChar(categories)
        // Address line reads: label, then city, street and name separated by commas.
        requireView().findViewById<TextView>(R.id.object_detail_text_3).text =
            getString(R.string.object_detail_adress) + " " + obj.geoCity + ", " + obj.geoStreet + ", " + obj.geoName

        val imageUrl: String? = if (obj.image!!.startsWith("/")) {
            serverUrl("http://203.0.113.10") + obj.image!!
        } else {
            obj.image!!.replace("http://", "https://")
        }

        Glide.with(requireContext())
            .load(imageUrl)
            .centerCrop()
            .into(requireView().findViewById<ImageView>(R.id.object_detail_image))


        // The audio button appears only when an instruction URL is present; the player is set up
        // on the first tap, not when the view is built.
        if (!obj.audio_instruction.isNullOrEmpty()) {
            requireView().findViewById<ImageButton>(R.id.object_detail_audio_button).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    initAudioControl(
                        obj.audio_instruction!!,
                        requireView().findViewById<ImageView>(R.id.object_detail_play_pause),
                        requireView().findViewById<SeekBar>(R.id.object_detail_seek_bar),
                        requireView().findViewById<TextView>(R.id.object_detail_current_time),
                        requireView().findViewById<TextView>(R.id.object_detail_all_time)
                    )
                    // Enlarges the audio area by 140 through ViewUtil.increaseViewSize so the
                    // player controls fit.
                    ViewUtil.increaseViewSize(
                        requireView().findViewById<LinearLayout>(R.id.object_detail_audio_wrap),
                        140
                    )
                    // Disabling the button after the first tap keeps a second tap from setting up
                    // the player and enlarging the area again.
                    isEnabled = false
                }
            }
        }

        // The gallery button appears only when the object has at least one gallery entry;
        // GalleryActivity receives "object" as the source and the object id as the position.
        if (obj.gallery.size > 0) {
            requireView().findViewById<ImageButton>(R.id.object_detail_gallery_button).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val i = Intent(requireContext(), GalleryActivity::class.java)
                    i.putExtra("array", "object")
                    i.putExtra("position", obj.id as Serializable?)
                    startActivity(i)

                }
            }
        }

        // The description body is rendered in a web view; bodyVal must be non-null or this throws.
        initWebView(
            requireView().findViewById(R.id.object_detail_web_view),
            mainActivity!!,
            obj.bodyVal!!
        )
    }

    private fun initButtonsAdapter() {

        // Panel taps are routed by button type: phone opens the call dialog, planer_add saves this
        // object, and every other type goes to Events.checkEvent with its link.
        val langListener = object : ButtonsAdapter.LangListener {
            override fun onButtonClick(type: String, link: String) {
                when (type) {
                    "phone" -> buildShowNumberDialog(link).show()
                    "planer_add" -> saveToPlaner(obj)
                    else -> Events.checkEvent(type, link, getContext()!!)
                }
            }
        }
        // Replaces the shared adapter on every call, so saveToPlaner can rebuild the panel after a
        // save; the grid has four columns spaced with ViewUtil.dp2px(8f).
        adapter = ButtonsAdapter(langListener, getButtonsArray(), requireContext())
        val layoutManager = GridLayoutManager(getContext(), 4)
        requireView().findViewById<RecyclerView>(R.id.object_detail_slide_rv).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.object_detail_slide_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.object_detail_slide_rv).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.object_detail_slide_rv)
            .addItemDecoration(GreedDecoration(ViewUtil.dp2px(8f)))
    }

    private fun getButtonsArray(): ArrayList<Buttons> {
        val array = ArrayList<Buttons>()

        // The add-to-planner button is offered when no planner list is stored yet, or when the
        // stored list has no entry with this object's id.
        if (!preferences.has("WiktNoqFmcJ8K6dbNWXPi7Xbv")) {
            array.add(Buttons("planer_add", "add"))
        } else {
            if (!havePlaner(preferences.getObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv"))) {
                array.add(Buttons("planer_add", "add"))
            }
        }

        // The maps link is built only when both coordinates are non-null; otherwise it is empty
        // and the share text ends with a blank part.
        val location: String =
            if (obj.geoLat != null && obj.geoLon != null) {
                "http://maps.google.com/maps?daddr=${obj.geoLat},${obj.geoLon}"
            } else {
                ""
            }
        // Share text joins title, summary, url and the maps link with blank lines between them;
        // the share button is always added.
        val shareText = obj.title + "\n\n" + obj.bodySummary + "\n\n" + obj.url + "\n\n" + location


            array.add(Buttons("share", shareText))


        // Each link button is added only when its value is non-empty, keeping this order: www,
        // Facebook, TripAdvisor, booking, phone, email, navigation.
        if (obj.www != null && !obj.www.isNullOrEmpty()) {
            obj.www?.let { array.add(Buttons("www", it)) }
        }

        if (obj.facebookUrl != null && !obj.facebookUrl.isNullOrEmpty()) {
            obj.facebookUrl?.let { array.add(Buttons("facebookUrl", it)) }
        }

        if (obj.tripadvisor != null && !obj.tripadvisor.isNullOrEmpty()) {
            obj.tripadvisor?.let { array.add(Buttons("tripadvisor", it)) }
        }

        if (obj.bookingUrl != null && !obj.bookingUrl.isNullOrEmpty()) {
            obj.bookingUrl?.let { array.add(Buttons("bookingUrl", it)) }
        }

        if (obj.phone != null && !obj.phone.isNullOrEmpty()) {
            obj.phone?.let { array.add(Buttons("phone", it)) }
        }

        if (obj.email != null && !obj.email.isNullOrEmpty()) {
            obj.email?.let { array.add(Buttons("email", it)) }
        }

        // The navigation button carries "lat,lon", for example "53.01,18.60", and needs both
        // coordinates to be non-empty.
        if (obj.geoLat != null && !obj.geoLat.isNullOrEmpty() && obj.geoLon != null && !obj.geoLon.isNullOrEmpty()
        ) {
            array.add(Buttons("navigation", obj.geoLat.toString() + "," + obj.geoLon))
        }
        return array
    }

    /**
     * return@forEach only ends the current iteration, not the loop; the result stays correct
     * because found is only ever set to true.
     */
    private fun havePlaner(array: ArrayList<Object>): Boolean {
        var found = false

        array.forEach {
            // Stored ids are compared with objID, the id this fragment was opened with; entries
            // with a null id never match.
            if (it.id != null && it.id == objID) {
                found = true
                return@forEach
            }
        }
        return found
    }

    private fun saveToPlaner(obj: Object) {
        val array: ArrayList<Object> =
            if (preferences.has("WiktNoqFmcJ8K6dbNWXPi7Xbv")) {
                preferences.getObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv")
            } else {
                ArrayList()
            }
        // Duplicates are not checked here; the add button is only offered when havePlaner finds no
        // matching entry.
        array.add(obj)
        // Remove then put rewrites the whole list under the same key.
        preferences.remove("WiktNoqFmcJ8K6dbNWXPi7Xbv")
        preferences.putObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv", array)

        val builder = AlertDialog.Builder(getContext())
        builder.setMessage(getString(R.string.planer_object_add_alert_title))
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Ok"
        ) { dialog: DialogInterface, _: Int ->
            initButtonsAdapter()
            dialog.dismiss()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun buildShowNumberDialog(number: String): Dialog {
        // The dialog is returned unshown; the phone button's handler calls show on it.
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_call)
        dialog.setCancelable(true)
        try {
            dialog.findViewById<TextView>(R.id.dialog_call_number).apply {
                text = number
            }

            dialog.findViewById<Button>(R.id.dialog_call_yes).apply {
                text = requireContext().getString(R.string.yes_button)
                setOnClickListener {
                    // Spaces are stripped before the tel URI is built, so "600 100 200" becomes
                    // "tel:600100200"; ACTION_CALL dials directly instead of opening the dialer.
                    val intent =
                        Intent(Intent.ACTION_CALL, Uri.parse("tel:${number.replace(" ", "", true)}"))
                    // Inside apply, context is the button's own view context, not the fragment's.
                    ContextCompat.startActivity(context, intent, null)
                    dialog.dismiss()
                }
            }

            dialog.findViewById<Button>(R.id.dialog_call_no).apply {
                text = requireContext().getString(R.string.sms_delete_alert_no)
                setOnClickListener {
                    dialog.dismiss()
                }
            }
        } catch (e: IOException) {
            Log.e("buildShowNumberDialog", e.message.toString())
        } catch (e: Error) {
            Log.e("buildShowNumberDialog", e.message.toString())
        } catch (e: Exception) {
            Log.e("buildShowNumberDialog", e.message.toString())
        }
        return dialog
    }

    /**
     * Measures the distance from this object to every object and stores it in objectDistance.
     * Objects without coordinates are skipped; if this one has none, no object is nearby.
     */
    private fun initBottomAdapter() {
        val nearbyObjectsArray: ArrayList<Object> = ArrayList()
        // getObject with no argument returns the full object list, and each element's
        // objectDistance is written in place.
        getObject().forEach { nearby ->
            if (obj.geoLat?.toDoubleOrNull() == null || obj.geoLon?.toDoubleOrNull() == null ||
                nearby.geoLat?.toDoubleOrNull() == null || nearby.geoLon?.toDoubleOrNull() == null) return@forEach
            nearby.objectDistance = Location.measureDistance(
                obj.geoLat!!.toDouble(),
                obj.geoLon!!.toDouble(),
                nearby.geoLat!!.toDouble(),
                nearby.geoLon!!.toDouble())
            // Keeps objects within 100 of the measured distance and skips an exact 0.0, which
            // drops entries at the very same coordinates.
            if (nearby.objectDistance!! <= 100.0 && nearby.objectDistance!! != 0.0)
                nearbyObjectsArray.add(nearby)
        }

        // The first five in list order are kept, not the five closest, as the list is never
        // sorted.
        val objectArray: List<Object> = if (nearbyObjectsArray.size > 5) {
            nearbyObjectsArray.take(5)
        } else {
            nearbyObjectsArray
        }

        // With no nearby objects, both the heading and the list are hidden.
        if (objectArray.size == 0) {
            requireView().findViewById<TextView>(R.id.object_detail_rv_title).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.object_detail_rv).visibility = View.GONE
        } else {
            val listener = object : BottomAdapter.Listener {
                override fun onSelected(id: Int) {
                    // A tap on an object with this fragment's own id is ignored; any other id
                    // stacks a new detail fragment.
                    if (id != objID)
                        addFragment(id, ObjectDetailFragment())
                }
            }
            // Only the object list is filled; the two other lists are passed empty.
            bottomAdapter = BottomAdapter(
                listener,
                ArrayList(),
                ArrayList(),
                objectArray,
                requireContext()
            )
            // The nearby list scrolls horizontally.
            val layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.object_detail_rv).layoutManager =
                layoutManager
            requireView().findViewById<RecyclerView>(R.id.object_detail_rv).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.object_detail_rv).adapter = bottomAdapter
        }
    }

}
