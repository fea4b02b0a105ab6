/*
 * Lets this device subscribe to or unsubscribe from notifications for streets, keyed by the
 * OneSignal user id read in onCreate. Every mode switch goes through setTopBar, which refetches
 * the street list; getStreets stores it in streetArray and passes it through checkMyUUID, and
 * initAdapter then shows the result. The fragment has two modes: the subscribed list, with an add
 * button, and the add mode, with search over unsubscribed streets. Adapter taps reach
 * savedHandler, which posts the change and then returns to the subscribed list, refreshing it.
 */
package pl.renbelio.torun.torunmiasto.fragments.mpoModul

import android.os.Bundle
import android.util.Log
import android.view.View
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

import com.google.gson.JsonObject
import com.onesignal.OneSignal

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.models.Street
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MPONotificationFragment : BaseFragment() {
    /**
     * OneSignal user id of this device, compared with each street's client uuid and sent in add
     * and delete requests.
     */
    private var UUID = ""
    private lateinit var adapter: MPOAdapter
    /**
     * Last list fetched by getStreets, which search filters locally without a new request.
     */
    private var streetArray = ArrayList<Street>()
    override val layout: Int = R.layout.fragment_mpo_notification
    private val client: RetrofitClient by lazy {
        RetrofitClient.create("http://203.0.113.1:8000/")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = OneSignal.getPermissionSubscriptionState()
        val status = device.subscriptionStatus

        // Falls back to an empty string when OneSignal has no user id yet.
        UUID = status.userId ?: ""

        // Passing the fragment as lifecycle owner removes the callback once the fragment is
        // destroyed, so back presses are intercepted only while it lives.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MPONotificationFragment)
            }
        })
    }


    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.waste_top_bar_background))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
    }

    private lateinit var background: ConstraintLayout
    private lateinit var back: ImageButton
    private lateinit var add: ImageButton
    private lateinit var topBar: FrameLayout
    private lateinit var title: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var internet: LinearLayout
    private lateinit var empty: LinearLayout
    private lateinit var search: SearchView
    private lateinit var clear: LinearLayout
    private lateinit var recycler: RecyclerView
    private fun initUI(view: View) {
        background = view.findViewById(R.id.mpo_notification_background)
        // An attached click listener makes the root clickable, so taps are consumed here instead
        // of reaching views behind the fragment.
        background.setOnClickListener { }

        back = view.findViewById(R.id.mpo_notification_back)

        add = view.findViewById(R.id.mpo_notification_add)
        add.setOnClickListener {
            setTopBar(true, requireContext().getString(R.string.mpo_select))
        }

        topBar = view.findViewById(R.id.mpo_notification_top_bar)
        back.setOnClickListener { }
        title = view.findViewById(R.id.mpo_notification_title)
        progressBar = view.findViewById(R.id.mpo_notification_progress_bar)
        internet = view.findViewById(R.id.mpo_notification_internet)
        empty = view.findViewById(R.id.mpo_notification_empty)
        clear = view.findViewById(R.id.mpo_notification_clear_block)
        search = view.findViewById(R.id.mpo_notification_search)
        search.setOnClickListener {
            search.isIconified = false
        }

        recycler = view.findViewById(R.id.mpo_notification_rv)

        // Starts in the subscribed-list mode, which also triggers the first fetch.
        setTopBar(false, requireContext().getString(R.string.mpo_notification))

        search.queryHint = getString(R.string.search_bar_text)
        // Both submit and every text change rerun the filter, so the list updates while typing;
        // returning false leaves default handling to the SearchView.
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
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
     * Matches the name as a case-insensitive substring and keeps only streets not yet subscribed,
     * since search is visible only in add mode; an empty query keeps every unsubscribed street.
     */
    private fun search(searchString: String) {
        val tempList = ArrayList<Street>()

        streetArray.let {
            for (i in it) {
                if (i.name.toString().contains(searchString, true)) {
                    tempList.add(i)
                }
            }

            initAdapter(checkMyUUID(tempList, false), true)
        }
    }

    /**
     * activeAdded true enters add mode, where back returns to the subscribed list; false shows the
     * subscribed list, where back closes the fragment. Both branches hide the content views and
     * refetch, so the data is fresh after each switch.
     */
    private fun setTopBar(activeAdded: Boolean, name: String) {
        title.text = name
        recycler.visibility = View.GONE
        internet.visibility = View.GONE
        empty.visibility = View.GONE

        if (activeAdded) {
            search.visibility = View.VISIBLE
            add.visibility = View.GONE
            back.setOnClickListener {
                setTopBar(false, requireContext().getString(R.string.mpo_notification))
            }
            getStreets(true)
        } else {
            search.visibility = View.GONE
            add.visibility = View.VISIBLE
            back.setOnClickListener {
                removeFragment(this@MPONotificationFragment)
            }
            getStreets(false)
        }
    }

    /**
     * all selects the filter: true keeps unsubscribed streets for add mode, false keeps subscribed
     * ones. Without a network the request is skipped and only the no-internet block is shown.
     */
    private fun getStreets(all: Boolean) {
        progressBar.visibility = View.VISIBLE

        if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            client.getStreets().enqueue(object : Callback<ArrayList<Street>> {
                override fun onResponse(
                    call: Call<ArrayList<Street>>,
                    response: Response<ArrayList<Street>>
                ) {
                    if (response.isSuccessful) {
                        // Saved before filtering so that later searches work on the full list, not
                        // the filtered one.
                        streetArray = response.body()!!

                        if (all) {
                            initAdapter(checkMyUUID(response.body()!!, false), all)
                        } else {
                            initAdapter(checkMyUUID(response.body()!!, true), all)
                        }
                    } else {
                        progressBar.visibility = View.GONE
                        empty.visibility = View.VISIBLE
                        add.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<ArrayList<Street>>, t: Throwable) {
                    Log.e("getStreetsError", t.message.toString())
                    progressBar.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    internet.visibility = View.GONE
                    recycler.visibility = View.GONE
                    add.visibility = View.GONE
                }

            })
        } else {
            progressBar.visibility = View.GONE
            recycler.visibility = View.GONE
            internet.visibility = View.VISIBLE
            empty.visibility = View.GONE
        }

    }

    // has = true: streets this device is subscribed to; has = false: streets it is not subscribed to
    private fun checkMyUUID(array: ArrayList<Street>, has: Boolean): ArrayList<Street> {
        val tempArray = ArrayList<Street>()
        if (has) {
            for (i in array) {
                for (j in i.clients.orEmpty().indices) {
                    if (i.clients!![j].uuid == UUID) {
                        tempArray.add(i)
                    }
                }
            }
        } else if (!has) {
            for (i in array) {
                if (i.clients.isNullOrEmpty()) {
                    tempArray.add(i)
                } else {
                    for (j in i.clients!!.indices) {
                        if (i.clients!![j].uuid == UUID) {
                            break
                        } else {
                            if (j == i.clients!!.size - 1) {
                                tempArray.add(i)
                            }
                        }
                    }
                }
            }
        }

        return tempArray
    }

    /**
     * Resets every state view first, so only the branch below decides what is visible.
     */
    private fun initAdapter(array: ArrayList<Street>, activeAdded: Boolean) {
        progressBar.visibility = View.GONE
        recycler.visibility = View.VISIBLE
        internet.visibility = View.GONE
        empty.visibility = View.GONE
        clear.visibility = View.GONE

        if (array.isEmpty()) {
            // In add mode an empty result keeps the search box and shows the clear block, so the
            // user can change the query; in the subscribed list it shows the empty state instead.
            if (activeAdded) {
                clear.visibility = View.VISIBLE
                recycler.visibility = View.GONE
                search.visibility = View.VISIBLE
            } else {
                recycler.visibility = View.GONE
                search.visibility = View.GONE
                empty.visibility = View.VISIBLE
            }

            return
        }

        // A new adapter is built on every call; add taps subscribe and delete taps unsubscribe,
        // both through savedHandler with the street id.
        adapter = MPOAdapter(object : MPOAdapter.AddListener {
            override fun onSelected(id: Int) {
                savedHandler(id, false)
            }

        }, object : MPOAdapter.DeleteListener {
            override fun onSelected(id: Int) {
                savedHandler(id, true)
            }
        }, array, activeAdded)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recycler.layoutManager = layoutManager
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
    }

    /**
     * Both requests take the same JSON body, street_id and uuid; delete only picks which endpoint
     * receives it.
     */
    private fun savedHandler(id: Int, delete: Boolean) {
        val data = JsonObject()
        data.addProperty("street_id", id)
        data.addProperty("uuid", UUID)

        var request = client.addUUID(data)

        if (delete) {
            request = client.deleteUUID(data)
        }

        request.enqueue(object : Callback<String> {
            override fun onResponse(
                call: Call<String>,
                response: Response<String>
            ) {
                // The reply can arrive after the fragment is detached, when context would be null
                // and setTopBar would touch views that are gone.
                if (!isAdded) return
                if (response.isSuccessful) {
                    // Going back to the subscribed list refetches it, so the change just made is
                    // shown.
                    setTopBar(false, context!!.getString(R.string.mpo_notification))
                }
            }

            // Failure is only logged; the screen stays in its current mode with no message.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("savedHandler", t.message.toString())
            }

        })
    }

    override fun onShown(position: Int) {
    }

}
