/*
 * Shows the planner screen: a saved list of places, routes or events read from preferences, one
 * category at a time, in a single RecyclerView. Three tab buttons and two sort buttons all lead
 * into clearViewHandler. It records the active tab in current, reloads that category's list, fills
 * in distances from the global currentLat/currentLon when they are set, optionally sorts by
 * distance and hands the list to initAdapter. When a list is absent or empty, the RecyclerView is
 * hidden and the clear title and description are shown instead. Taps on a row come back through
 * PlanerAdapter.Listener, which opens a detail fragment or deletes the entry from preferences and
 * redraws the same tab.
 */
package pl.renbelio.torun.torunmiasto.fragments.planerModul

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.EventDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.routsModul.RoutsShowFragment
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Route
import pl.renbelio.torun.torunmiasto.utils.Location

class PlanerFragment : BaseFragment(){

    override val layout: Int
        get() = R.layout.fragment_planer

    private lateinit var planerVerticalRV: RecyclerView
    private lateinit var planerAdapter: PlanerAdapter
    /**
     * Active tab index used by clearViewHandler: 0 is places, 1 is routes, 2 is events. Starting
     * at 1 makes the route list the first one loaded in onViewCreated.
     */
    private var current = 1

    private lateinit var planerRoutsButton: Button
    private lateinit var planerEventButton: Button
    private lateinit var planerObjectButton: Button

    private lateinit var planerClearTitle : TextView
    private lateinit var planerClearDescription: TextView

    private lateinit var background : ConstraintLayout
    private lateinit var topBar : FrameLayout
    private lateinit var distanceSort : ImageButton
    private lateinit var numberSort : ImageButton
    /**
     * Sort mode shared by all tabs: false keeps the stored order, true sorts ascending by
     * planerDistance. Switching tabs does not reset it.
     */
    private var sort : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is registered with this fragment as lifecycle owner, so it only receives
        // back presses while the fragment is started and is removed when the fragment is
        // destroyed. Back then always opens HomeFragment through replaceFragment.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                replaceFragment(0, HomeFragment())
            }
        })
    }

    override fun onShown(position: Int) {

    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the status bar color is set again after returning from a detail
        // fragment or another screen.
        setStatusColor(resources.getColor(R.color.planer_top_bar_background))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        planerVerticalRV = view.findViewById(R.id.planer_vertical_RV)
        initButtons(view)
        initClearView(view)
        // initButtons and initClearView must run first, because clearViewHandler uses the
        // RecyclerView and the clear-view texts. Those fields are lateinit and would throw if
        // still unassigned.
        clearViewHandler(current)

        background = view.findViewById(R.id.planner_background)
        // The empty listeners make these views clickable, so touches are consumed here instead of
        // passing to whatever lies beneath the layout.
        background.setOnClickListener {

        }
        topBar = view.findViewById(R.id.planer_top_bar)
        topBar.setOnClickListener {

        }
        numberSort = view.findViewById(R.id.planer_sort_number)
        // Both sort buttons only set the flag and reload the active tab, so the list is read again
        // from preferences each time rather than re-sorted in place.
        numberSort.setOnClickListener {
            sort = false
            clearViewHandler(current)
        }

        distanceSort = view.findViewById(R.id.planer_sort_distance)
        distanceSort.setOnClickListener {
            sort = true
            clearViewHandler(current)
        }
    }


    /**
     * The buttons are looked up before planerButtonsHandler runs, because it dereferences all
     * three.
     */
    private fun initButtons(vw : View){
        planerEventButton = vw.findViewById(R.id.buttonPlanerEvent)
        planerObjectButton = vw.findViewById(R.id.buttonPlanerPlaces)
        planerRoutsButton = vw.findViewById(R.id.buttonPlanerRouts)

        planerButtonsHandler()
    }

    private fun initClearView(vw: View){
        planerClearTitle = vw.findViewById(R.id.planer_clear_title)
        planerClearDescription = vw.findViewById(R.id.planer_clear_description)
    }


    // Inside each apply block, resources come from the clicked button itself
    private fun planerButtonsHandler(){
        // Each click styles its own button as enabled (white text, size 12) and the other two as
        // disabled (primary color, size 10), then loads that tab. The three handlers differ only
        // in which button is enabled and which index is passed.
        planerObjectButton.apply {
            setOnClickListener {
                planerObjectButton.background = resources.getDrawable(R.drawable.background_planer_enable)
                planerObjectButton.setTextColor(resources.getColor(R.color.white))
                planerRoutsButton.background = resources.getDrawable(R.drawable.background_planer_disable)
                planerRoutsButton.setTextColor(resources.getColor(R.color.colorPrimary))
                planerEventButton.background = resources.getDrawable(R.drawable.background_planer_disable)
                planerEventButton.setTextColor(resources.getColor(R.color.colorPrimary))

                planerObjectButton.textSize = 12F
                planerRoutsButton.textSize = 10F
                planerEventButton.textSize = 10F

                clearViewHandler(0)
            }
        }

        planerRoutsButton.apply {
            setOnClickListener {
                planerObjectButton.background = resources.getDrawable(R.drawable.background_planer_disable)
                planerObjectButton.setTextColor(resources.getColor(R.color.colorPrimary))
                planerRoutsButton.background = resources.getDrawable(R.drawable.background_planer_enable)
                planerRoutsButton.setTextColor(resources.getColor(R.color.white))
                planerEventButton.background = resources.getDrawable(R.drawable.background_planer_disable)
                planerEventButton.setTextColor(resources.getColor(R.color.colorPrimary))

                planerObjectButton.textSize = 10F
                planerRoutsButton.textSize = 12F
                planerEventButton.textSize = 10F

                clearViewHandler(1)
            }
        }


        planerEventButton.apply {
            setOnClickListener {
                planerObjectButton.background = resources.getDrawable(R.drawable.background_planer_disable)
                planerObjectButton.setTextColor(resources.getColor(R.color.colorPrimary))
                planerRoutsButton.background = resources.getDrawable(R.drawable.background_planer_disable)
                planerRoutsButton.setTextColor(resources.getColor(R.color.colorPrimary))
                planerEventButton.background = resources.getDrawable(R.drawable.background_planer_enable)
                planerEventButton.setTextColor(resources.getColor(R.color.white))

                planerObjectButton.textSize = 10F
                planerRoutsButton.textSize = 10F
                planerEventButton.textSize = 12F

                clearViewHandler(2)
            }
        }
    }




    /**
     * This is the only path that fills the list, and deletions and sort changes call it again with
     * the same index. An index other than 0, 1 or 2 still updates current but changes nothing on
     * screen.
     */
    fun clearViewHandler(position: Int){
        current = position
        when(position){
            0 -> {
                // The list is read from preferences twice: once for the size check, then again for
                // the copy that is measured, sorted and shown.
                if(preferences.has("WiktNoqFmcJ8K6dbNWXPi7Xbv")
                        && preferences.getObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv").size > 0) {
                    val arrayObject = preferences.getObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv")
                    // A coordinate of exactly 0.0 counts as no known location. In that case
                    // distances are left untouched, and a distance sort works on whatever values
                    // the elements already carry.
                    if (currentLat != 0.0 && currentLon != 0.0){
                        for (element in arrayObject) {
                            // An object without coordinates keeps no distance.
                            if (element.geoLat?.toDoubleOrNull() == null || element.geoLon?.toDoubleOrNull() == null) continue
                            // The measured value is divided by 1000 before it is stored, so a
                            // measurement of 2500 becomes 2.5.
                            element.planerDistance = Location.measureDistance(currentLat, currentLon, element.geoLat!!.toDouble(), element.geoLon!!.toDouble()) / 1000
                        }
                    }
                    // sortBy is stable and ascending, so elements with equal distances keep their
                    // stored order. A list of one is skipped because there is nothing to order.
                    if (sort) {
                        if (arrayObject.size > 1) {
                            arrayObject.sortBy { it.planerDistance }
                        }
                    }
                    initAdapter(arrayObject, ArrayList(), ArrayList())
                } else {
                    planerVerticalRV.visibility = View.GONE
                    planerClearTitle.text = resources.getString(R.string.planer_title_clear_object)
                    planerClearDescription.text = resources.getString(R.string.planer_sub_title_clear)
                }
            }
            1 -> {
                // Routes are read without a key. Their start coordinates are passed straight to
                // measureDistance, with no per-element skip as on the other two tabs.
                if (preferences.getRouteArray().size > 0) {
                    val arrayRoute = preferences.getRouteArray()
                    if (currentLat != 0.0 && currentLon != 0.0) {
                        for (element in arrayRoute) {
                            element.planerDistance = Location.measureDistance(currentLat, currentLon, element.startLat, element.startLon) / 1000
                        }
                    }
                    if (sort) {
                        if (arrayRoute.size > 1) {
                            arrayRoute.sortBy { it.planerDistance }
                        }
                    }
                    initAdapter(ArrayList(), arrayRoute, ArrayList())
                } else {
                    planerVerticalRV.visibility = View.GONE
                    planerClearTitle.text = resources.getString(R.string.planer_title_clear_routs)
                    planerClearDescription.text = resources.getString(R.string.planer_sub_title_clear)
                }
            }
            2 ->{
                // Same flow as the places tab, with events stored under their own preferences key.
                if(preferences.has("pVZ6PSn08rX6P6Jxu8xAUTRGc")
                        && preferences.getEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc").size > 0){
                    val arrayEvent = preferences.getEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc")
                    if (currentLat != 0.0 && currentLon != 0.0) {
                        for (element in arrayEvent) {
                            // Events whose latitude or longitude is missing or not a number are
                            // skipped and get no new distance.
                            if (element.geoLat?.toDoubleOrNull() == null || element.geoLon?.toDoubleOrNull() == null) continue
                            element.planerDistance = Location.measureDistance(currentLat, currentLon, element.geoLat!!.toDouble(), element.geoLon!!.toDouble()) / 1000
                        }
                    }
                    if (sort) {
                        if (arrayEvent.size > 1) {
                            arrayEvent.sortBy { it.planerDistance }
                        }
                    }
                    initAdapter(ArrayList(), ArrayList(), arrayEvent)
                } else {
                    planerVerticalRV.visibility = View.GONE
                    planerClearTitle.text = resources.getString(R.string.planer_title_clear_event)
                    planerClearDescription.text = resources.getString(R.string.planer_sub_title_clear)
                }
            }
        }
    }

    /**
     * Builds a new adapter on each call. Callers pass exactly one list that may hold entries and
     * two empty ones, so the adapter only has the active category to show.
     */
    private fun initAdapter(arrayObject: ArrayList<Object>, arrayRoute: ArrayList<Route>, arrayEvent : ArrayList<Event>){
        planerVerticalRV.visibility = View.VISIBLE
        val listener: PlanerAdapter.Listener = object :
            PlanerAdapter.Listener {
            // The type string picks which detail fragment is opened with the row id; any string
            // other than the three below does nothing.
            override fun onSelected(id: Int, type : String) {
                when(type){
                    "object" -> {
                        addFragment(id, ObjectDetailFragment())
                    }
                    "event" -> {
                        addFragment(id, EventDetailFragment())
                    }
                    "route" -> {
                        addFragment(id, RoutsShowFragment())
                    }
                }
            }
            // Deletion goes through the helpers below, which rewrite preferences and then reload
            // the tab.
            override fun onDelete(id: Int, type : String){
                when(type){
                    "object" -> {deleteObject(id)}
                    "event" -> {deleteEvent(id)}
                    "route" -> {deleteRoute(id)}
                }
            }
        }
        // mainActivity fills two constructor parameters and must be non-null here, or the !!
        // throws.
        planerAdapter = PlanerAdapter(listener, arrayObject, arrayRoute, arrayEvent, mainActivity!!, mainActivity!!)
        val llm = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        planerVerticalRV.layoutManager = llm
        // A fixed size tells the RecyclerView that changes to its items do not alter its own
        // dimensions, so it can skip some layout passes.
        planerVerticalRV.setHasFixedSize(true)
        planerVerticalRV.adapter = planerAdapter
    }


    /**
     * Reads the stored list, removes the matching place, writes the list back under the same key
     * and redraws tab 0.
     */
    private fun deleteObject(id: Int){
        val arrayObjects = preferences.getObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv")
        lateinit var delete : Object
        // The loop does not stop at the first match, so if several elements share the id, the last
        // one found is the one removed.
        for (element in arrayObjects) {
            if (element.id == id) {
                delete = element
            }
        }
        arrayObjects.remove(delete)
        preferences.remove("WiktNoqFmcJ8K6dbNWXPi7Xbv")
        preferences.putObjectsArray("WiktNoqFmcJ8K6dbNWXPi7Xbv", arrayObjects)
        clearViewHandler(0)
    }

    /**
     * Same steps as deleteObject, for the route list and tab 1.
     */
    private fun deleteRoute(id: Int){
        val arrayRoute = preferences.getRouteArray()
        lateinit var delete : Route
        for (element in arrayRoute) {
            if (element.id == id) {
                delete = element
            }
        }
        arrayRoute.remove(delete)
        // putRouteArray takes no key and writes the whole remaining list back.
        preferences.putRouteArray(arrayRoute)
        clearViewHandler(1)
    }

    /**
     * Same steps as deleteObject, for the event list and tab 2.
     */
    private fun deleteEvent(id: Int){
        val arrayEvents = preferences.getEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc")
        lateinit var delete : Event
        for (element in arrayEvents) {
            // Event ids are strings, so the numeric id from the adapter is converted first; id 42
            // matches an event whose id is "42".
            if (element.id == id.toString()) {
                delete = element
            }
        }
        arrayEvents.remove(delete)
        preferences.remove("pVZ6PSn08rX6P6Jxu8xAUTRGc")
        preferences.putEventsArray("pVZ6PSn08rX6P6Jxu8xAUTRGc", arrayEvents)
        clearViewHandler(2)
    }

}
