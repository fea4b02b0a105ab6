/*
 * Drives a two-level picker that ends in a web page. A first list of MPO entries is fetched from a
 * remote service, picking one fetches a second list for that entry's pk, and picking from that
 * list opens a page built from both pks in a WebView. mpoArray holds the list currently shown,
 * while isSelectStreet and isOpenDetail mark the active level and decide both the back button's
 * visibility and what backEvent does. Fetched lists are saved in preferences under two keys, so
 * both levels can be rebuilt offline; without stored data a no-connection view appears.
 */
package pl.renbelio.torun.torunmiasto.fragments.mpoModul

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.OnClickListener
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.models.MPO
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork
import pl.renbelio.torun.torunmiasto.number
import pl.renbelio.torun.torunmiasto.street
import pl.renbelio.torun.torunmiasto.serverUrl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MPOListFragment: BaseFragment() {
    override val layout = R.layout.fragment_mpo_list
    /**
     * Created lazily, so the client is only built once a request is first made.
     */
    private val client: RetrofitClient by lazy {
        RetrofitClient.create("https://harmonogramy-mpo.mga.com.pl/ajax/")
    }
    /**
     * Full list for the current level; each load clears or replaces it, while search filters into
     * a separate list and leaves this one intact.
     */
    private var mpoArray: ArrayList<MPO> = arrayListOf()

    private lateinit var topTitle: TextView
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var backButton: ImageButton
    private lateinit var bellButton: ImageButton
    private lateinit var search: SearchView
    private lateinit var webView: WebView
    private lateinit var recycler: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var internetWrap: LinearLayout
    private lateinit var adapter: MPOFragmentAdapter
    /**
     * Three states: both false is the first list, isSelectStreet alone is the second list, and
     * isOpenDetail means the web page is showing.
     */
    private var isSelectStreet: Boolean = false
    private var isOpenDetail: Boolean = false
    /**
     * Names of the selected items, kept for building the top bar title.
     */
    private var nameStreet: String = ""
    private var nameCity: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The system back press removes the whole fragment, unlike the on-screen back button,
        // which steps back one level through backEvent.
        activity?.onBackPressedDispatcher
            ?.addCallback(this, object :OnBackPressedCallback(true){
                override fun handleOnBackPressed() {
                    removeFragment(this@MPOListFragment)
                }
            })
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.waste_top_bar_background))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        initBodyView(view)
        start()
    }

    /**
     * Also called by backEvent to return to the first level. Offline, it uses the first-level list
     * saved by an earlier fetch, or shows the no-connection view if none was saved.
     */
    private fun start() {
        if(AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            getMpoArray()
        }else {
            if(preferences.has("F8h1B4TFY4U5IjshQwD2hDCsj")){
                mpoArray.clear()
                mpoArray = getMPO()
                initAdapter(mpoArray)
            }else{
                noInternet()
            }
        }
    }
    /**
     * Hides the progress bar, list and search, and shows only the connection message.
     */
    private fun noInternet(){
        progress.visibility = View.GONE
        internetWrap.visibility = View.VISIBLE
        recycler.visibility = View.GONE
        search.visibility = View.GONE
    }
    private fun initTopBar(view: View){
        topTitle =  view.findViewById(R.id.mpo_fragment_title)
        background = view.findViewById(R.id.mpo_fragment_background)
        // The empty click listeners make these views clickable, so taps are consumed here instead
        // of reaching views beneath the fragment.
        background.setOnClickListener {}
        topBar = view.findViewById(R.id.mpo_list_top_bar)
        topBar.setOnClickListener {}
        backButton = view.findViewById(R.id.mpo_fragment_back)
        backButton.setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                backEvent()
            }
        })
        bellButton = view.findViewById(R.id.mpo_fragment_bell)
        bellButton.setOnClickListener(object :OnClickListener{
            override fun onClick(v: View) {
                addFragment(0, MPONotificationFragment())

            }
        })
        setTopBar(getString(R.string.button_waste))
    }

    /**
     * The back button is hidden whenever the device is offline. Online, it shows if either level
     * flag is set. Example: isSelectStreet true and isOpenDetail false gives a visible button, and
     * both false hides it.
     */
    private fun setTopBar(name: String) {
        topTitle.text = name

        if (!AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            backButton.visibility = View.GONE
            return
        }

        if(isSelectStreet) {
            backButton.visibility = View.VISIBLE
            return
        }

        if(isOpenDetail){
            backButton.visibility = View.VISIBLE
            return
        }
        backButton.visibility = View.GONE
    }

    private fun initBodyView(view: View) {
        search =  view.findViewById(R.id.mpo_list_search)
        // Tapping anywhere on the collapsed widget expands it for typing.
        search.setOnClickListener {
            search.isIconified = false
        }
        webView = view.findViewById(R.id.mpo_list_web_view)
        recycler = view.findViewById(R.id.mpo_list_rv)
        progress = view.findViewById(R.id.mpo_fragment_progressBar)
        internetWrap = view.findViewById(R.id.mpo_list_internet)

        search.queryHint = getString(R.string.search_bar_text)
        // Filtering runs on every keystroke as well as on submit. Returning false leaves the
        // SearchView's default handling in place.
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                search(newText)
                return false
            }
        })
    }

    /**
     * Case-insensitive substring match on nazwa. Example: "ab" matches "Abc". Clearing the query
     * matches every entry, so the full list comes back.
     */
    private fun search(searchString: String) {
        val array = arrayListOf<MPO>()

        mpoArray.forEach { eachDetail ->
            val nazwa = eachDetail.nazwa.toString()
            if (nazwa.contains(searchString, true)) {
                array.add(eachDetail)
            }
        }
        initAdapter(array)

    }

    /**
     * Shows the progress bar and hides search before the request. Only a 200 response with a
     * non-empty body fills the list; any other status, an empty body or a failure shows the
     * no-connection view.
     */
    private fun getMpoArray() {
        progress.visibility = View.VISIBLE
        search.visibility = View.GONE
        mpoArray.clear()
        client.getMiastoMPO("49").enqueue(object : Callback<ArrayList<MPO>>{
            override fun onResponse(call: Call<ArrayList<MPO>>, response: Response<ArrayList<MPO>>) {
                // The response can arrive after the fragment is detached; touching views or
                // requireContext then would fail.
                if (!isAdded) return
                if(response.code() == 200) {
                    val responseData: ArrayList<MPO> = response.body()!!
                    if (responseData.size > 0) {
                        for (item in responseData) {
                            // Entries with an empty pk are dropped before saving and display.
                            if(item.pk!="")
                            mpoArray.add(item)
                        }
                        preferences.putMPOArray("F8h1B4TFY4U5IjshQwD2hDCsj",mpoArray)
                        initAdapter(mpoArray)
                    } else {
                        noInternet()
                    }
                } else {
                    noInternet()
                }
            }

            override fun onFailure(call: Call<ArrayList<MPO>>, t: Throwable) {
                Log.e("getMPOData: ", "${t.message}")
                noInternet()
            }

        })
    }

    /**
     * Second-level counterpart of getMpoArray for the selected first-level pk. It saves under the
     * key that offline selection in initAdapter reads back.
     */
    private fun getMPOStreet(pk: String) {
        progress.visibility = View.VISIBLE
        search.visibility = View.GONE
        mpoArray.clear()
        client.getUlicaMPO("49", pk).enqueue(object : Callback<ArrayList<MPO>>{
            override fun onResponse(call: Call<ArrayList<MPO>>, response: Response<ArrayList<MPO>>) {
                if (!isAdded) return
                if(response.code() == 200) {
                    val responseData: ArrayList<MPO> = response.body()!!
                    if (responseData.size > 0) {
                        for (item in responseData) {
                            Log.e(":",item.pk!!)
                            if(item.pk!="")
                            mpoArray.add(item)
                        }
                        preferences.putMPOArray("mYMAgz1ZfTzDnEGcDohRUeOdJ",mpoArray)
                        initAdapter(mpoArray)
                    } else {
                        noInternet()
                    }
                } else {
                    noInternet()
                }
            }

            override fun onFailure(call: Call<ArrayList<MPO>>, t: Throwable) {
                Log.e("getMPOData: ", "${t.message}")
                noInternet()
            }

        })
    }

    /**
     * Makes the list visible and builds a fresh adapter on each call, whose listener holds the
     * level-switching logic.
     */
    private fun initAdapter(array: ArrayList<MPO>) {
        progress.visibility = View.GONE
        internetWrap.visibility = View.GONE
        search.visibility = View.VISIBLE
        recycler.visibility = View.VISIBLE
        adapter = MPOFragmentAdapter(object :MPOFragmentAdapter.MPOListener{
            // The first selection stores pk in street and then loads the second list, online or
            // from preferences. The second selection stores pk in number and opens the page
            // online. Offline, it shows the no-connection view and leaves isOpenDetail false.
            override fun onMPOSelected(pk: String,name: String) {
                if (!isSelectStreet){
                    street = pk
                    nameCity = name
                    if(!AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                        if(preferences.has("mYMAgz1ZfTzDnEGcDohRUeOdJ")){

                                // This branch runs only while the flag is false, so the toggle
                                // sets it to true.
                                isSelectStreet = !isSelectStreet
                                mpoArray.clear()
                                mpoArray = preferences.getMPOArray("mYMAgz1ZfTzDnEGcDohRUeOdJ")
                                initAdapter(mpoArray)
                        }else{
                            noInternet()
                        }
                    }else {
                            isSelectStreet = !isSelectStreet
                            getMPOStreet(pk)

                    }
                    setTopBar(nameCity)

                } else if(!isOpenDetail){
                    number = pk
                    nameStreet = name
                    if(!AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                        noInternet()
                    }else {
                        isOpenDetail = true
                        // The page path ends with street and number separated by slashes. It goes
                        // through serverUrl before createWebView loads it.
                        createWebView(webView,serverUrl("https://harmonogramy-mpo.mga.com.pl/harmonogramy/49/$street/$number/"))
                        webView.visibility = View.VISIBLE
                        recycler.visibility = View.GONE
                        search.visibility = View.GONE
                    }
                    // The title combines the first-level and second-level names.
                    setTopBar("$nameCity $nameStreet")
                }
            }

        }, array, requireContext())

        val lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recycler.layoutManager = lm
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
    }

    /**
     * Offline, this opens HomeFragment. Online, it steps back one level: from the page it shows
     * the second list again from mpoArray, and from the second list it resets the flag and reloads
     * the first list through start. At the first level it does nothing.
     */
    private fun backEvent() {
        if(!AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            addFragment(0, HomeFragment())
        }else {
            if (isOpenDetail) {
                webView.visibility = View.GONE
                webView.clearAnimation()
                recycler.visibility = View.VISIBLE
                setTopBar(nameCity)
                isOpenDetail = false
                // mpoArray still holds the second-level list at this point, so the list is rebuilt
                // without a new request.
                initAdapter(mpoArray)
            } else {
                if (isSelectStreet) {
                    isSelectStreet = false
                    setTopBar(getString(R.string.button_waste))
                    start()
                }
            }
        }
    }


    override fun onShown(position: Int) {

    }

}
