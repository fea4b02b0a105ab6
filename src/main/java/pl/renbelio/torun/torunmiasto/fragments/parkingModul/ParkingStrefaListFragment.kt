/*
 * Shows a searchable list of parking zones and opens a map fragment for the zone the user taps.
 * When the view is created it picks one source: with a network it fetches zones through a Retrofit
 * client and caches them in preferences; offline it uses the cached list if that is non-empty;
 * otherwise it shows the no-internet view. Searching filters the cached list by name without
 * regard to case, and each result rebuilds the adapter. The lateinit views are bound in
 * onViewCreated before the search listeners or the loading code read them. The back button and
 * system back both remove this fragment.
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
import pl.renbelio.torun.torunmiasto.models.Strefy
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ParkingStrefaListFragment: BaseFragment(){

    private lateinit var viewAdapter: StrefyAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var progressBar: ProgressBar
    private lateinit var back: ImageButton
    private lateinit var topBar: FrameLayout
    private lateinit var background: ConstraintLayout
    private lateinit var wrap: LinearLayout
    private lateinit var internet: LinearLayout
    override val layout = R.layout.fragment_list_stref

    /**
     * Reused match buffer that searchStrefa clears and refills on every query instead of
     * allocating a new list.
     */
    private val filterArray = ArrayList<Strefy>()
    /**
     * Lazy, so the Retrofit client is built only on the first network fetch and never in an
     * offline session.
     */
    private val client by lazy { RetrofitClient.create(url = "http://203.0.113.10:8000/") }



    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is tied to this fragment's lifecycle, so it handles back only while the
        // fragment is started and is dropped when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@ParkingStrefaListFragment)
            }
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        initBody(view)
        // Bound here because initSearchView, called just below, configures this view.
        searchView = view.findViewById(R.id.fragment_list_stref_search)
        searchView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // A tap anywhere on the field expands it for typing, not only a tap on its icon.
                searchView.isIconified = false
            }
        })
        initSearchView()
        // Online: fetch zones from the server; offline: fall back to the cached list
        if(AvailableNetwork().verifyAvailableNetwork(mainActivity!!)){
            getStrefyArray()
        }
        else if(preferences.getStrefyArray().isNotEmpty()){
            initAdapter(preferences.getStrefyArray())
        }
        else{
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        }
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.fragment_list_stref_background)
        // Empty listeners make these views clickable, so they consume taps instead of passing them
        // to views beneath the fragment.
        background.setOnClickListener { }
        topBar = view.findViewById(R.id.fragment_list_stref_top_bar)
        topBar.setOnClickListener {  }
        back = view.findViewById(R.id.fragment_list_stref_back)
        back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                removeFragment(this@ParkingStrefaListFragment)
            }
        })
    }

    private fun initBody(view: View) {
        recyclerView = view.findViewById(R.id.fragment_list_stref_rv)
        wrap = view.findViewById(R.id.fragment_list_stref_wrap)
        internet = view.findViewById(R.id.fragment_list_stref_internet)
        progressBar = view.findViewById(R.id.fragment_list_stref_pregress_bar)
    }

    private fun initSearchView(){
        searchView.queryHint = getString(R.string.search_bar_text)
        searchView.setOnCloseListener(object : SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                hideKeyboard(this@ParkingStrefaListFragment)
                // Returning false lets SearchView run its default close behaviour after the
                // keyboard is hidden.
                return false
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchStrefa(query!!)
                hideKeyboard(this@ParkingStrefaListFragment)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Clearing the text only hides the keyboard and does not reload the list, so the
                // last filtered result stays on screen.
                if(newText!!.isEmpty()){
                    hideKeyboard(this@ParkingStrefaListFragment)
                } else {
                    searchStrefa(newText)
                }
                return false
            }

        })
    }

    private fun searchStrefa(searchString: String){
        filterArray.clear()
        // Matches against the cached list. For example, "centrum" matches a name such as "Strefa
        // Centrum". The template turns a null name into "null", so the query "nul" would match it.
        preferences.getStrefyArray().forEach {
            if("${it.name}".contains(searchString, true)){
                filterArray.add(it)
            }
        }
        // With no match the full cached list is shown, so a search never leaves the list empty.
        if(filterArray.isEmpty()){initAdapter(preferences.getStrefyArray())}
        else{ initAdapter(filterArray)}
    }

    private fun getStrefyArray(){
        client.getStrefy().enqueue(object : Callback<ArrayList<Strefy>>{
            override fun onResponse(call: Call<ArrayList<Strefy>>, response: Response<ArrayList<Strefy>>) {
                // A reply after the user left has no screen to fill. An error status has no body
                // and is shown as a failure.
                if (!isAdded) return
                val body = response.body() ?: return onFailure(call, HttpException(response))
                // Cached before display, so later searches and offline launches see this list.
                preferences.putStrefyArray(body)
                initAdapter(body)
            }
            // The spinner is hidden and the internet view shown, as offline with an empty cache.
            override fun onFailure(call: Call<ArrayList<Strefy>>, t: Throwable) {
                Log.e("getParkingArray", t.message.toString())
                progressBar.visibility = View.GONE
                internet.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Each call builds a new adapter and layout manager. It also hides the spinner and shows the
     * list container, so any load or search result makes the list visible.
     */
    private fun initAdapter(array: ArrayList<Strefy>){
        wrap.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        val listener = object : StrefyAdapter.Listener{
            override fun onSelect(id: Int) {
                // The selected zone's id goes to addFragment together with a fresh map fragment.
                addFragment(id, ParkingStrefaMapFragment())
            }
        }
        viewAdapter = StrefyAdapter(listener, array, mainActivity!!)
        val viewManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.apply {
            layoutManager = viewManager
            // Tells RecyclerView that content changes will not resize it, which saves layout
            // passes.
            setHasFixedSize(true)
            adapter = viewAdapter
        }
    }
    /**
     * This fragment takes no action when it is shown.
     */
    override fun onShown(position: Int) { }
}
