/*
 * Shows a list of posts in a RecyclerView and opens a detail screen when one is tapped. When a
 * network is available it fetches the posts through Retrofit, fills in each post's missing parts
 * from linked objects or news, saves the result to preferences and shows it. Without a network it
 * shows the saved posts, or a connection message if nothing is saved. The back button removes this
 * fragment.
 */
package pl.renbelio.torun.torunmiasto.fragments.torunModul

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TorunListFragment : BaseFragment() {

    private lateinit var adapter: TorunAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var connectionWrap: LinearLayout
    private lateinit var sizeArrayWrap: LinearLayout

    override val layout = R.layout.fragment_torun

    /**
     * The client is built on first use, which happens only on the path that fetches posts.
     */
    private val client by lazy { RetrofitClient.create("http://203.0.113.1:8000/") }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.torun_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the fragment as the lifecycle owner means the callback is removed with the
        // fragment. Because it is enabled from the start, back presses remove this fragment
        // instead of doing the default action.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@TorunListFragment)
            }
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        recyclerView = view.findViewById(R.id.fragment_torun_rv)
        progressBar = view.findViewById(R.id.fragment_torun_progress_bar)
        // The network check decides the source. If it passes, posts are fetched. Otherwise saved
        // posts are shown if there are any, and the connection message is shown if there are none.
        // This throws if mainActivity is null.
        if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            getTorunArray()
        } else if (preferences.getPostsArray().isNotEmpty()) {
            initAdapter(getTorun())
        } else {
            progressBar.visibility = View.GONE
            connectionWrap.visibility = View.VISIBLE
        }
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.torun_background)
        // The empty listener makes the view clickable, so taps on it do not reach views
        // underneath.
        background.setOnClickListener { }
        topBar = view.findViewById(R.id.torun_top_bar)
        topBar.setOnClickListener {  }
        connectionWrap = view.findViewById(R.id.fragment_torun_connection_wrap)
        sizeArrayWrap = view.findViewById(R.id.fragment_torun_size_array_wrap)
    }

    private fun getTorunArray() {
        client.getTorun().enqueue(object : Callback<ArrayList<TorunPosts>> {
            override fun onResponse(call: Call<ArrayList<TorunPosts>>, response: Response<ArrayList<TorunPosts>>) {
                // The reply can arrive after the fragment is detached, and then its views and
                // preferences should not be touched.
                if (!isAdded) return
                val array = response.body()
                if (array != null) {
                    // setUpArray changes and returns the same list, so initAdapter(array) shows
                    // the filled and sorted posts that were just saved.
                    val newArray = setUpArray(array)
                    preferences.putPostsArray(newArray)
                    initAdapter(array)
                } else {
                    // Retrofit gives a null body for unsuccessful responses and for empty bodies,
                    // and both show the size message.
                    sizeArrayWrap.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<ArrayList<TorunPosts>>, t: Throwable) {
                Log.e("getTorunArray", t.message ?: "")
                progressBar.visibility = View.GONE
                connectionWrap.visibility = View.VISIBLE
            }
        })
    }

    // Fills missing banner, body, audio and gallery from the linked object or news, then sorts by weight; a link to an
    // item not stored here leaves the post's own parts
    private fun setUpArray(array: ArrayList<TorunPosts>): ArrayList<TorunPosts> {
        val news = getNews()
        val objects = getObject()
        for (i in 0 until array.size) {
            // Only an empty banner is replaced, not a null one. objectId is checked before newsId.
            // For example, objectId 7 is matched against an item whose idObject is "7".
            if (array[i].banner == "") array[i].banner = when {
                array[i].objectId != null -> objects.firstOrNull { it.idObject == array[i].objectId.toString() }?.image ?: array[i].banner
                array[i].newsId != null -> news.firstOrNull { it.idNews == array[i].newsId.toString() }?.image ?: array[i].banner
                else -> array[i].banner
            }
            // Blank here means null, empty, or a single space.
            if (array[i].htmlBody == "" || array[i].htmlBody == " " || array[i].htmlBody == null) array[i].htmlBody = when {
                array[i].objectId != null -> objects.firstOrNull { it.idObject == array[i].objectId.toString() }?.bodyVal ?: array[i].htmlBody
                array[i].newsId != null -> news.firstOrNull { it.idNews == array[i].newsId.toString() }?.bodyVal ?: array[i].htmlBody
                else -> array[i].htmlBody
            }
            // Unlike banner and body, audio and gallery are always replaced. With no matching link
            // they become an empty string and an empty list.
            array[i].audio = when {
                array[i].objectId != null -> objects.firstOrNull { it.idObject == array[i].objectId.toString() }?.audio_instruction ?: ""
                array[i].newsId != null -> news.firstOrNull { it.idNews == array[i].newsId.toString() }?.audioUrl ?: ""
                else -> ""
            }
            array[i].gallery = when {
                array[i].objectId != null -> objects.firstOrNull { it.idObject == array[i].objectId.toString() }?.gallery ?: ArrayList()
                array[i].newsId != null -> news.firstOrNull { it.idNews == array[i].newsId.toString() }?.gallery ?: ArrayList()
                else -> ArrayList()
            }
        }
        // sortBy is stable, so posts with equal weight keep their order.
        if (array.size > 1) array.sortBy { it.weight }
        return array
    }

    private fun initAdapter(array: ArrayList<TorunPosts>) {
        progressBar.visibility = View.GONE
        adapter = TorunAdapter(object : TorunAdapter.Listener {
            override fun onSelected(position: Int) {
                // The tapped adapter position is passed to addFragment along with a new detail
                // fragment.
                addFragment(position, TorunDetailFragment())
            } }, array, mainActivity!!, mainActivity!!)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /**
     * Nothing happens when this fragment is shown again.
     */
    override fun onShown(position: Int) {}

}
