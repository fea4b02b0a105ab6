/*
 * Shows the list of parking entries, fetching them over Retrofit when a network is available and
 * otherwise falling back to the array stored in preferences. onViewCreated binds the views first,
 * then either starts the request or fills the list from that store. A successful reply is saved
 * back to preferences before it is displayed. Every display path goes through initAdapter, which
 * reveals the content wrapper, hides the spinner and builds a fresh adapter, while searches filter
 * the list from getParking() into filterArray.
 */
package pl.renbelio.torun.torunmiasto.fragments.parkingModul

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeVerticalAdapter
import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Game
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ParkingListFragment : BaseFragment() {

    override val layout: Int
            = R.layout.fragment_parking_list

    private lateinit var progressBar
            : ProgressBar

    private lateinit var mapButton
            : ImageButton
    private lateinit var background
            : ConstraintLayout
    private lateinit var topBar
            : FrameLayout
    private lateinit var wrap
            : LinearLayout
    private lateinit var internet
            : LinearLayout
    private lateinit var recyclerView
            : RecyclerView
    private lateinit var searchView
            : SearchView

    private lateinit var viewAdapter
            : HomeVerticalAdapter

    /**
     * Reused by every search: it is cleared and refilled on each call, and the adapter built from
     * it is replaced within that same call.
     */
    private var filterArray =
        ArrayList<Parking>()

    /**
     * Built on first use, which is the first call to getParkingArray, so a start without a network
     * never creates it.
     */
    private val client by lazy {
        RetrofitClient.create("http://203.0.113.10:8000/")
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not just once, so the parking color is applied again whenever the
        // fragment is restarted.
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so back presses remove this fragment
        // only while it is at least started, and the callback is dropped when the fragment is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@ParkingListFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTopBar(view)
        initBody(view)

        searchView = view.findViewById(R.id.fragment_parking_list_search)
        searchView.setOnClickListener {
            searchView.setIconified(false)
        }

        initSearchView()

        val network = AvailableNetwork()
        // The check needs a non-null mainActivity, and !! throws otherwise. When online, the cache
        // is not read at all, so the list appears only after the request answers.
        if (network.verifyAvailableNetwork(mainActivity!!))
            getParkingArray()
        else {
            // With no cached entries offline, the spinner is hidden and the internet view shown.
            if (preferences.getParkingArray().isNotEmpty())
                initAdapter(getParking())
            else {
                progressBar.visibility = View.GONE
                internet.visibility = View.VISIBLE
            }
        }
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.parking_list_background)

        // An empty listener still makes the view clickable, so taps on the background and top bar
        // are consumed instead of reaching views beneath the fragment.
        background.setOnClickListener {
            //block action
        }

        topBar = view.findViewById(R.id.parking_list_top_bar)
        topBar.setOnClickListener {
            //block action
        }

        mapButton = view.findViewById(R.id.parking_list_map)
        mapButton.setOnClickListener {
            addFragment(0, ParkingMapFragment())
        }
    }

    private fun initBody(view: View) {
        recyclerView = view.findViewById(R.id.fragment_parking_list_rv)

        wrap = view.findViewById(R.id.fragment_parking_list_wrap)

        internet = view.findViewById(R.id.fragment_parking_list_internet)

        progressBar = view.findViewById(R.id.fragment_parking_list_pregress_bar)
    }

    private fun initSearchView() {
        searchView.queryHint = getString(R.string.search_bar_text)

        // Returning false lets SearchView run its default close handling after the keyboard is
        // hidden.
        searchView.setOnCloseListener(SearchView.OnCloseListener {
            hideKeyboard(this)
            false
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchParking(query)
                hideKeyboard(this@ParkingListFragment)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text only hides the keyboard, and the list last shown stays in
                // place.
                if (newText.isEmpty()) {
                    hideKeyboard(this@ParkingListFragment)
                } else {
                    searchParking(newText)
                }
                return false
            }
        })
    }

    override fun onShown(position: Int) {}

    private fun searchParking(searchString: String) {
        filterArray.clear()

        for (i in getParking()) {
            if (i.title.toString().contains(searchString, ignoreCase = true))
                filterArray.add(i)
        }

        // A query that matches nothing shows the full list rather than an empty one. Searching
        // "zzz" against titles that lack it leaves filterArray empty, so initAdapter gets
        // getParking() again.
        if (filterArray.isEmpty()) {
            initAdapter(getParking())
        }
        else {
            initAdapter(filterArray)
        }

    }

    private fun getParkingArray() {
        client.getParking().enqueue(object : Callback<ArrayList<Parking>> {
            override fun onResponse(call: Call<ArrayList<Parking>>, response: Response<ArrayList<Parking>>) {
                // A reply after the user left has no screen to fill. An error status has no body
                // and is shown as a failure.
                if (!isAdded) return
                val body = response.body() ?: return onFailure(call, HttpException(response))
                // The fresh list is saved before it is shown, so a later start without a network
                // has entries to fall back on.
                preferences.putParkingArray(body)
                initAdapter(body)
            }

            // The spinner is hidden and the internet view shown, as offline with an empty cache.
            override fun onFailure(call: Call<ArrayList<Parking>>, t: Throwable) {
                Log.e("getParkingArray", t.message.toString())
                progressBar.visibility = View.GONE
                internet.visibility = View.VISIBLE
            }
        })
    }

    private fun initAdapter(array: ArrayList<Parking>) {
        wrap.visibility = View.VISIBLE
        progressBar.visibility = View.GONE

        val viewAdapterListener = object : HomeVerticalAdapter.Listener {
            override fun onSelected(position: Int) {
                // Row 0 opens the zone list. Any other row opens a detail fragment, with the row
                // position passed to addFragment.
                if (position == 0) {
                    addFragment(0, ParkingStrefaListFragment())
                } else {
                    addFragment(position, ParkingDetailFragment())
                }
            }
        }

        // The shared adapter gets empty lists for every other content type, so parking entries are
        // the only rows supplied.
        viewAdapter = HomeVerticalAdapter(
            viewAdapterListener,
            ArrayList<News>(),
            ArrayList<Event>(),
            array,
            ArrayList<AudioGuide>(),
            ArrayList<Game>(),
            mainActivity!!)

        // A new layout manager and adapter are set on each call, so every search replaces the
        // whole list rather than updating it in place.
        val viewManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = viewManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = viewAdapter
    }
}
