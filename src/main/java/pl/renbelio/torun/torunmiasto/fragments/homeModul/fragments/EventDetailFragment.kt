/*
 * Shows the full details of one event, picked by the number held in eventID, with a slide-down
 * panel of actions and a strip of other events. onShown or the saved state sets eventID, and
 * onViewCreated then loads the Event and builds the top bar, body, panel and bottom strip in that
 * order. The menu button and the dimmed panel background both toggle the panel through the shared
 * isOpen flag. The panel's buttons depend on the event's fields and on a planer list kept in
 * preferences. Adding to the planer rewrites that list and rebuilds the buttons once the dialog is
 * confirmed.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.BottomAdapter
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class EventDetailFragment : BaseFragment() {

    override val layout = R.layout.fragment_event_detail


    companion object{

        private val TAG = EventDetailFragment::class.java.simpleName

    }

    /**
     * Each EventDetailFragment keeps its own eventID, event, panel state and pair of adapters, so
     * a screen left under another one still acts on its own event.
     */
    private var eventID: Int = -1
    /**
     * True while the slide-down panel is shown. Each toggle passes the current value to
     * ViewUtil.slideDownPanelHandler and stores what it returns, and onShown resets it to false.
     */
    private var isOpen = false

    /**
     * Assigned in onViewCreated before any init method runs; the click handlers created there read
     * it later.
     */
    private lateinit var event: Event
    /**
     * Replaced each time initButtonsAdapter runs, including after a planer add.
     */
    private lateinit var adapter: ButtonsAdapter
    private lateinit var bottomAdapter: BottomAdapter

    override fun onShown(position: Int) {
        Log.i(TAG, "onShown")
        // This number becomes eventID, which onViewCreated passes to getEvents, which havePlaner
        // compares with stored ids, and which the bottom strip uses to skip the current event.
        eventID = position
        isOpen = false
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        setStatusColor(resources.getColor(R.color.event_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen the system rebuilds (for example on rotation) gets its own event back.
        eventID = savedInstanceState?.getInt("eventID", eventID) ?: eventID
        // The callback is tied to this fragment's lifecycle, so it handles back only while the
        // fragment is started and is removed when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@EventDetailFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first, because every init method below reads event.
        event = getEvents(eventID)

        initTopBar()
        initBody()
        initSlideDownView()
        initBottomAdapter()

    }

    private fun initTopBar(){
        // The empty listeners make these views clickable, so taps end here instead of reaching the
        // views beneath this screen.
        requireView().findViewById<ConstraintLayout>(R.id.event_detail_background).setOnClickListener {  }
        requireView().findViewById<FrameLayout>(R.id.event_detail_top_bar).setOnClickListener {  }
        requireView().findViewById<TextView>(R.id.event_detail_title).setText(
            if(event.title!!.length > 22){
                event.title!!.substring(0, 22) + "..."
            }else{
                event.title
            }
        )
        requireView().findViewById<ImageButton>(R.id.event_detail_back).setOnClickListener {
            removeFragment(this)
        }
        requireView().findViewById<ImageButton>(R.id.event_detail_menu).setOnClickListener {
            // Does the same toggle as the background tap in initSlideDownView, and both write
            // isOpen back, so the two stay in step.
            isOpen = ViewUtil.slideDownPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.event_detail_slide_wrap_wrap),
                requireView().findViewById<RelativeLayout>(R.id.event_detail_slide_wrap),
                requireView().findViewById<FrameLayout>(R.id.event_detail_slide_background))
        }
    }

    private fun initSlideDownView(){
        requireView().findViewById<FrameLayout>(R.id.event_detail_slide_background).setOnClickListener {
            isOpen = ViewUtil.slideDownPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.event_detail_slide_wrap_wrap),
                requireView().findViewById<RelativeLayout>(R.id.event_detail_slide_wrap),
                requireView().findViewById<FrameLayout>(R.id.event_detail_slide_background))
        }

        initButtonsAdapter()

    }

    private fun initBody(){

        requireView().findViewById<TextView>(R.id.event_detail_text_2).setText(event.title)

        // Each ";" becomes " #", and a doubled "#" is collapsed. For example "#music;art;" becomes
        // "#music #art #", and "#jazz" first becomes "##jazz" and then "#jazz". The result then
        // goes through StringUtil.removeLastChar.
        val category = ("#" + event.category!!.replace(";", " #")).replace("##", "#")
        requireView().findViewById<TextView>(R.id.event_detail_text_1).setText(StringUtil.removeLastChar(category))

        requireView().findViewById<TextView>(R.id.event_detail_text_3).setText(getString(R.string.object_detail_adress) + ": " + event.miejsce + " | " + event.dataOd)
        // dropLast(1) removes the organizer's last character, and an empty organizer stays empty.
        requireView().findViewById<TextView>(R.id.event_detail_text_4).setText(getString(R.string.event_detail_organiz) + ": " + event.organizator!!.dropLast(1))

        // relative image paths are served from the app's own server
        Glide.with(requireContext()).load(if(event.image!!.startsWith("/")){
            serverUrl("http://203.0.113.10") + event.image!!}else{ event.image!!.replace("http://", "https://")}
        ).centerCrop().into(requireView().findViewById<ImageView>(R.id.event_detail_image))


        // The audio button is shown only when audio_instruction is neither null nor empty.
        if(event.audio_instruction?.isNotEmpty() == true){
            with(requireView().findViewById<ImageButton>(R.id.event_detail_audio_button)) {
                visibility = View.VISIBLE
                setOnClickListener{

                    // The player is set up on the first tap rather than when the screen opens.
                    initAudioControl(event.audio_instruction!!, requireView().findViewById<ImageView>(R.id.event_detail_play_pause),
                                     requireView().findViewById<SeekBar>(R.id.event_detail_seek_bar), requireView().findViewById<TextView>(R.id.event_detail_current_time),
                                     requireView().findViewById<TextView>(R.id.event_detail_all_time))

                    ViewUtil.increaseViewSize(requireView().findViewById<LinearLayout>(R.id.event_detail_audio_wrap), 140)
                    // Disabling the button means the player is set up and the audio area is
                    // enlarged only once.
                    it.isEnabled = false
                }
            }
        }

        // The gallery button is shown only when the event has at least one gallery entry.
        if(event.gallery.size > 0){
            with(requireView().findViewById<ImageButton>(R.id.event_detail_gallery_button)){
                visibility = View.VISIBLE
                setOnClickListener{
                    val intent = Intent(requireContext(), GalleryActivity::class.java)
                    intent.putExtra("array", "event")
                    // The event id is text, so it must be numeric for toInt to succeed.
                    // GalleryActivity receives it as "position" together with "array" set to
                    // "event".
                    intent.putExtra("position", event.id!!.toInt())
                    startActivity(intent)
                }
            }
        }

        // Fills the web view with the event body and needs mainActivity to be present.
        initWebView (requireView().findViewById<WebView>(R.id.event_detail_web_view), mainActivity!!, event.bodyVal!!)

    }

    private fun initButtonsAdapter(){

        adapter = ButtonsAdapter (object : ButtonsAdapter.LangListener {

            override fun onButtonClick(type: String, link:String) {
                // "planer_add" is handled in this fragment. Every other type goes to
                // Events.checkEvent together with the button's link.
                when(type){
                    "planer_add" -> saveToPlaner (event)
                    else -> Events.checkEvent (type, link, context!!)
                }
            }

        }, getButtonsArray(), requireContext())

        // Lays the action buttons out in a four-column grid, with GreedDecoration given 8 dp
        // converted to pixels.
        requireView().findViewById<RecyclerView>(R.id.event_detail_slide_rv).layoutManager = GridLayoutManager(getContext(), 4)
        requireView().findViewById<RecyclerView>(R.id.event_detail_slide_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.event_detail_slide_rv).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.event_detail_slide_rv).addItemDecoration(GreedDecoration(ViewUtil.dp2px(8f)))

    }

    // the preferences key below holds the events saved to the planer
    private fun getButtonsArray(): ArrayList<Buttons>{

        val buttonsArray: ArrayList<Buttons> = ArrayList()

        // "add" is offered when no planer list is stored yet, or when the stored list has no entry
        // whose id matches eventID.
        if(!preferences.has("pVZ6PSn08rX6P6Jxu8xAUTRGc")){
            buttonsArray.add(Buttons("planer_add", "add"))
        }else{
            if(!havePlaner(preferences.getEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc"))) {
                buttonsArray.add(Buttons("planer_add", "add"))
            }
        }

        // The buttons appear in the order they are added here: add, www, navigation and then
        // share, which is always present.
        if(event.url?.isNotEmpty() == true){
            buttonsArray.add(Buttons("www", event.url))
        }

        if(event.geoLat?.isNotEmpty() == true && event.geoLon?.isNotEmpty() == true){
            // Added only when both coordinates are non-empty, and the link is "lat,lon", for
            // example "53.01,18.60".
            buttonsArray.add(Buttons("navigation", "${event.geoLat},${event.geoLon}"))
        }

        buttonsArray.add(Buttons("share", "${event.title}\n\n${event.bodySummary}\n\n${event.url}"))

        return buttonsArray

    }

    private fun saveToPlaner(event: Event){

        // Starts from the stored list when one exists and otherwise from an empty list. The new
        // event is then appended and the whole list is written back under the same key.
        var eventArray = ArrayList<Event>()
        if(preferences.has("pVZ6PSn08rX6P6Jxu8xAUTRGc")) {
            eventArray = preferences.getEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc")
        }
        eventArray.add(event)

        preferences.remove("pVZ6PSn08rX6P6Jxu8xAUTRGc")
        preferences.putEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc", eventArray)

        val builder = AlertDialog.Builder(context)
        builder.setMessage(getString(R.string.planer_object_add_alert_title))

        // Closing the dialog by cancelling skips the OK handler, so the buttons are not rebuilt in
        // that case.
        builder.setCancelable(true)

        builder.setPositiveButton(
            "Ok",
            DialogInterface.OnClickListener { dialog, id ->
                initButtonsAdapter()
                dialog.dismiss()
            })

       builder.create().show()

    }

    private fun havePlaner(array: ArrayList<Event>): Boolean{

        for(i in 0 until array.size){
            // Stored ids are strings, so eventID is compared as text. For example, eventID 7
            // matches id "7".
            if(array[i].id == eventID.toString()){
                return true
            }
        }
        return false
    }

    private fun initBottomAdapter() {

        // Picking the current event does nothing, and picking any other opens a new
        // EventDetailFragment for that id on top of this one.
        bottomAdapter = BottomAdapter(object : BottomAdapter.Listener{
            override fun onSelected(id: Int) {
                if(id != eventID){
                    addFragment(id, EventDetailFragment())
                }
            }
        },
        arrayListOf(),
        getEvents().take(5),
        arrayListOf(), requireContext())

        // The bottom strip scrolls horizontally.
        requireView().findViewById<RecyclerView>(R.id.event_detail_rv).layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.event_detail_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.event_detail_rv).adapter = bottomAdapter

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, so a rebuilt screen shows the same event.
        outState.putInt("eventID", eventID)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }


}
