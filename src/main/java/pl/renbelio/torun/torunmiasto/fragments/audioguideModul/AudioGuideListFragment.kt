/*
 * Shows the audio guide list with text search, a slide-up category filter and a dialog to open a
 * guide online or download it first. onViewCreated binds the views, then fills the list from the
 * server through getData, from the list cached in preferences, or shows the empty view. Search,
 * sort and clear all rebuild the list from preferences.getAudioGuideArray() and swap in a new
 * HomeVerticalAdapter through initAdapter. For a download, buildDownloadDialog queues the valid
 * point files one at a time from a one-second polling loop that reads the package-level
 * downloadCount, downloadId and isDownloadFinished values. When the loop finishes it stores a
 * per-guide preference flag, and later taps on that guide open the map directly.
 */
package pl.renbelio.torun.torunmiasto.fragments.audioguideModul

import android.app.Dialog
import android.app.DownloadManager
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.downloadCount
import pl.renbelio.torun.torunmiasto.downloadId
import pl.renbelio.torun.torunmiasto.isDownloadFinished
import pl.renbelio.torun.torunmiasto.setMediaOffline
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeCategoryAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeVerticalAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.AudioGuidePoint
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork
import pl.renbelio.torun.torunmiasto.utils.DownloadManagerUtil
import pl.renbelio.torun.torunmiasto.utils.DownloadReceiver
import pl.renbelio.torun.torunmiasto.utils.ViewUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The guide list, the category panel and the dialog share select, filterArrayList, array and
 * countAll.
 */
class AudioGuideListFragment : BaseFragment() {
    override val layout = R.layout.fragment_audioguide

    /**
     * Reused buffer for both search and category results; it is cleared at the start of each pass,
     * so it only holds the latest result.
     */
    private var filterArrayList = ArrayList<AudioGuide>()
    /**
     * Starting selection state given to every category built by getAudioGuidesCategory; the
     * "select all" entry overwrites it.
     */
    private var select = true
    /**
     * Points of the guide being downloaded whose audio URL passed URLUtil.isValidUrl;
     * downloadCount indexes into it.
     */
    var array = ArrayList<AudioGuidePoint>()

    private lateinit var background: ConstraintLayout
    private lateinit var empty: LinearLayout
    private lateinit var noInternet: LinearLayout
    private lateinit var filter: ImageButton
    private lateinit var topBar: FrameLayout
    private lateinit var progressBar: ProgressBar

    private lateinit var arrayCategories: ArrayList<Categories>
    private lateinit var categoryRecyclerView: RecyclerView
    private lateinit var slidePanelSettings: LinearLayout
    /**
     * Holds the open/closed state that ViewUtil.slideUpPanelHandler returns; each toggle passes
     * the current value and stores the result.
     */
    private var isSlideUpEnable = false
    private lateinit var slideViewWrap: RelativeLayout
    private lateinit var slideViewWrapBackground: FrameLayout
    private lateinit var slidePanelClearButton: Button
    private lateinit var slidePanelSortButton: Button

    private lateinit var adapter: HomeVerticalAdapter
    private lateinit var categoryAdapter: HomeCategoryAdapter

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView

    /**
     * Number of files the current download expects; the polling loop finishes once downloadCount
     * is no longer below it.
     */
    var countAll = 0
    /**
     * Registered on the activity when a download starts and unregistered when the polling loop
     * reaches the end.
     */
    var downloadBroadcastReceiver: DownloadReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is bound to this fragment's lifecycle, so Back goes to HomeFragment only
        // while this fragment is alive.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                replaceFragment(0, HomeFragment())
            }
        })
    }

    override fun onShown(position: Int) {
        Log.e("Open", "AudioGuideFragment")
        // Resets the starting selection so the next category rebuild starts with every entry
        // selected.
        select = true
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        initSlideUpView(view)

        recyclerView = view.findViewById(R.id.audio_guide_list_rv)
        searchView = view.findViewById(R.id.audio_guide_list_search)
        initSearchView()

        searchView.setOnClickListener { searchView.isIconified = false }

        // Three outcomes: with a network the server is asked, without one the cached list is shown
        // if it has entries, otherwise the progress bar is swapped for the empty view.
        if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            getData()
        } else if (preferences.getAudioGuideArray().isNotEmpty()) {
            initAdapter(getAudioGuide())
            initCategoriesAdapter()
        } else {
            progressBar.visibility = View.GONE
            empty.visibility = View.VISIBLE
        }
    }

    private val client: RetrofitClient by lazy {
        RetrofitClient.create("http://203.0.113.10:8000/")
    }

    private fun initTopBar(view: View) {
        progressBar = view.findViewById(R.id.audio_guide_list_progress_bar)
        background = view.findViewById(R.id.audio_guide_list_background)
        // Empty click listeners here and on topBar consume taps so they do not reach views
        // underneath.
        background.setOnClickListener { }

        topBar = view.findViewById(R.id.audio_guide_list_top_bar)
        topBar.setOnClickListener { }

        filter = view.findViewById(R.id.audio_guide_list_filter)
        filter.setOnClickListener {
            // The same toggle is used by the filter button, the sort and clear buttons and the dim
            // background, so all four keep isSlideUpEnable in step with the panel.
            isSlideUpEnable = ViewUtil.slideUpPanelHandler(
                isSlideUpEnable,
                slidePanelSettings,
                slideViewWrap,
                slideViewWrapBackground
            )
            hideKeyboard(this)
        }

        empty = view.findViewById(R.id.audio_guide_list_empty)
        noInternet = view.findViewById(R.id.audio_guide_list_internet)
        searchView = view.findViewById(R.id.audio_guide_list_search)
    }

    private fun initSlideUpView(view: View) {
        categoryRecyclerView = view.findViewById(R.id.audio_guide_list_cat_rv)
        slidePanelSettings = view.findViewById(R.id.audio_guide_list_setting_panel_up)
        slideViewWrap = view.findViewById(R.id.audio_guide_list_view_wrap_up)
        slideViewWrapBackground = view.findViewById(R.id.audio_guide_list_background_down)
        slidePanelClearButton = view.findViewById(R.id.audio_guide_list_clear_button)
        slidePanelSortButton = view.findViewById(R.id.audio_guide_list_sort_btn)

        // Builds the category list once now; getData and the cache branch build it again after the
        // guides are loaded.
        initCategoriesAdapter()

        slidePanelSortButton.setOnClickListener {
            // Sort rebuilds the result from the full cached list each time, not from what is
            // currently shown.
            filterArrayList.clear()
            val list = preferences.getAudioGuideArray()

            for (category in arrayCategories) {
                if (category.isSelect) {
                    for (i in list.indices) {
                        // Case-sensitive substring match against the guide's category text, so a
                        // selected "Park" also matches "Parks". The contains check stops a guide
                        // matching two selected categories from being added twice.
                        if (list[i].category.toString().contains(category.name, false) && !filterArrayList.contains(list[i])) {
                            filterArrayList.add(list[i])
                        }
                    }
                }
            }

            // If no selected category matches any guide, the full list is shown instead of an
            // empty one.
            if (filterArrayList.isNotEmpty()) {
                initAdapter(filterArrayList)
            } else {
                initAdapter(list)
            }

            isSlideUpEnable = ViewUtil.slideUpPanelHandler(
                isSlideUpEnable,
                slidePanelSettings,
                slideViewWrap,
                slideViewWrapBackground
            )
        }

        // Clear shows the full list again and rebuilds the categories, each with the current value
        // of select.
        slidePanelClearButton.setOnClickListener {
            initAdapter(preferences.getAudioGuideArray())
            arrayCategories.clear()
            arrayCategories = getAudioGuidesCategory()
            initCategoriesAdapter()
            isSlideUpEnable = ViewUtil.slideUpPanelHandler(
                isSlideUpEnable,
                slidePanelSettings,
                slideViewWrap,
                slideViewWrapBackground
            )
        }

        // Tapping the dimmed area outside the panel closes it the same way the filter button does.
        slideViewWrapBackground.setOnClickListener {
            isSlideUpEnable = ViewUtil.slideUpPanelHandler(
                isSlideUpEnable,
                slidePanelSettings,
                slideViewWrap,
                slideViewWrapBackground
            )
            hideKeyboard(this)
        }

        // Consumes taps on the panel itself so they do not reach slideViewWrapBackground and close
        // it.
        slidePanelSettings.setOnClickListener {}
    }

    private fun initSearchView() {

        searchView.apply {
            queryHint = getString(R.string.search_bar_text)
            // Returning false keeps the SearchView's default close behaviour after the keyboard is
            // hidden.
            setOnCloseListener {
                hideKeyboard(this@AudioGuideListFragment)
                false
            }
            setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchEvent(query)
                    hideKeyboard(this@AudioGuideListFragment)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // An empty query shows the whole list, because every name contains "", and
                    // also hides the keyboard, as when the field is cleared.
                    if (newText.isEmpty()){
                        searchEvent(newText)
                        hideKeyboard(this@AudioGuideListFragment)
                    }else{
                        searchEvent(newText)
                    }
                    return false
                }
            })
        }
    }

    /**
     * Filters the cached guides by name, ignoring case; a query with no match shows the full list,
     * so the list is never left empty by search.
     */
    private fun searchEvent(searchString: String){
        filterArrayList.clear()
        val list = preferences.getAudioGuideArray()

        for (audioGuide in list) {
            if (audioGuide.name.toString().contains(searchString, true)){
                filterArrayList.add(audioGuide)
            }
        }

        if (filterArrayList.isEmpty()){
            initAdapter(list)
        }else{
            initAdapter(filterArrayList)
        }
    }

    private fun getData() {
        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they may touch views.
        client.getAudioguides().enqueue(object : Callback<ArrayList<AudioGuide>> {

            override fun onResponse(
                call: Call<ArrayList<AudioGuide>>,
                response: Response<ArrayList<AudioGuide>>
            ) {
                // The response can arrive after the fragment is detached; without this check
                // requireContext in initAdapter would throw.
                if (!isAdded) return
                if (response.isSuccessful) {
                    // Stored before the adapters are built so the search, sort and clear handlers,
                    // which read preferences.getAudioGuideArray(), work on this response.
                    preferences.putAudioGuideArray(response.body()!!)
                    initAdapter(response.body()!!)
                    initCategoriesAdapter()
                } else {
                    progressBar.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                }

            }

            // On a network failure the cached list is not used; only the empty view is shown.
            override fun onFailure(call: Call<ArrayList<AudioGuide>>, t: Throwable) {
                Log.e("Load Audio Guide Error", t.message.toString())
                progressBar.visibility = View.GONE
                empty.visibility = View.VISIBLE
            }

        })

    }

    /**
     * Joins the ';'-separated category texts of all guides, puts the "select all" label in front,
     * splits and removes duplicates. For example, "Parks;Museums;" and "Museums;Churches;" give
     * [selectAll, Parks, Museums, Churches, ""]; the trailing "" is skipped.
     */
    private fun getAudioGuidesCategory(): ArrayList<Categories> {
        val arrayCategories: ArrayList<Categories> = ArrayList()
        var listOfCategory = ""

        for (audio in getAudioGuide()) {
            // Texts are joined with no separator added, so each guide's category text must end
            // with ';' to stay apart from the next one.
            listOfCategory += audio.category
        }

        // distinct keeps the first occurrence, so the "select all" label always stays at index 0.
        val listCat = (getString(R.string.selectAll) + ";" + listOfCategory).split(";").distinct()

        for (i in listCat.indices) {
            // Blank pieces are skipped but i still counts them, so an entry's id is its index in
            // the distinct list, not in arrayCategories.
            if (!listCat[i].equals("") && !listCat[i].equals(" ") && listCat[i].isNotEmpty()) {
                // Index 0 is always the "select all" entry, because it was placed first before
                // splitting.
                if (i == 0) {
                    arrayCategories.add(
                        Categories(
                            i,
                            getString(R.string.selectAll),
                            select,
                            ""
                        )
                    )
                } else {
                    arrayCategories.add(
                        Categories(
                            i,
                            listCat[i],
                            select,
                            ""
                        )
                    )
                }

            }
        }

        return arrayCategories
    }

    /**
     * Builds a new adapter on every call, so the listener captures the list shown at that moment
     * and matches taps against it.
     */
    private fun initAdapter(arrayListAudioGuide: ArrayList<AudioGuide>) {
        progressBar.visibility = View.GONE
        adapter =
            HomeVerticalAdapter(
                object : HomeVerticalAdapter.Listener {
                    // The value passed by the adapter is compared with each guide's id, not used
                    // as an index, so any order or subset of the list works.
                    override fun onSelected(position: Int) {
                        arrayListAudioGuide.forEach {
                            if (position == it.id) {
                                // The flag "AudioGuide<id><name>" is set true only after a full
                                // download finishes. Until then the dialog is shown; after that
                                // the map opens straight away.
                                if (!preferences.getBoolean("AudioGuide${it.id}${it.name}")) {
                                    val dialog = buildDownloadDialog(it)
                                    dialog.show()
                                    // setMediaOffline is always given the negated download flag:
                                    // true here because the guide is not downloaded, false below
                                    // because it is.
                                    setMediaOffline(true)
                                } else {
                                    addFragment(position, AudioGuideMapFragment())
                                    setMediaOffline(false)
                                }
                            }
                        }
                    }
                },
                ArrayList(),
                ArrayList(),
                ArrayList(),
                arrayListAudioGuide,
                ArrayList(),
                requireContext()
            )
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun initCategoriesAdapter() {
        // Rebuilding from getAudioGuidesCategory gives every entry the current value of select,
        // which discards single toggles made before.
        arrayCategories = getAudioGuidesCategory()
        categoryAdapter =
            HomeCategoryAdapter(
                object : HomeCategoryAdapter.Listener {
                    // Toggling "select all" copies its new state to select and rebuilds the list
                    // so every category follows it. Any other position only flips that entry's
                    // isSelect, which the sort button reads later.
                    override fun onCategorySelected(position: Int) {
                        if (position == 0) {
                            arrayCategories[0].isSelect = !arrayCategories[0].isSelect
                            select = arrayCategories[0].isSelect
                            initCategoriesAdapter()
                        } else arrayCategories[position].isSelect = !arrayCategories[position].isSelect
                    }
                },
                arrayCategories,
                requireContext()
            )
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        categoryRecyclerView.layoutManager = manager
        categoryRecyclerView.setHasFixedSize(true)
        categoryRecyclerView.adapter = categoryAdapter
    }

    /**
     * The dialog switches between three sections (select, download progress, no internet) by
     * changing their visibility. If a view lookup throws, the catch blocks log it and the
     * half-built dialog is still returned.
     */
    private fun buildDownloadDialog(audioGuide: AudioGuide): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_download)
        dialog.setCancelable(true)

        try {
            val textViewTitle = dialog.findViewById(R.id.downloader_name) as TextView
            textViewTitle.text = audioGuide.name

            val textViewQuestion = dialog.findViewById(R.id.downloader_question) as TextView
            textViewQuestion.text = requireContext().getString(R.string.download_select_audio_guide)

            val buttonOnline = dialog.findViewById(R.id.downloader_button_online) as Button
            buttonOnline.text = requireContext().getString(R.string.download_select_online)
            // The online path opens the map without downloading, after checking the network again
            // at tap time.
            buttonOnline.setOnClickListener {
                if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                    // Not downloaded gives true, downloaded gives false, the same rule as in
                    // initAdapter.
                    setMediaOffline(!preferences.getBoolean("AudioGuide${audioGuide.id}${audioGuide.name}"))
                    addFragment(audioGuide.id!!, AudioGuideMapFragment())
                    dialog.dismiss()
                }else{
                    // Without a network only the no-internet section stays visible, including the
                    // title, and the dialog can be dismissed.
                    dialog.setCancelable(true)
                    val noInternet = dialog.findViewById(R.id.downloader_internet_wrap) as LinearLayout
                    noInternet.visibility = View.VISIBLE

                    val selectWrap = dialog.findViewById(R.id.downloader_select_wrap) as LinearLayout
                    selectWrap.visibility = View.GONE

                    val downloadWrap = dialog.findViewById(R.id.downloader_wrap) as LinearLayout
                    downloadWrap.visibility = View.GONE

                    val title = dialog.findViewById(R.id.downloader_name) as TextView
                    title.visibility = View.GONE
                }
            }

            val buttonDownload = dialog.findViewById(R.id.downloader_button_download) as Button
            buttonDownload.text = requireContext().getString(R.string.download_select_download)
            // The download view is shown before the network check, so the no-internet branch below
            // hides it again.
            buttonDownload.setOnClickListener {
                val selectWrap = dialog.findViewById(R.id.downloader_select_wrap) as LinearLayout
                selectWrap.visibility = View.GONE

                val downloadWrap = dialog.findViewById(R.id.downloader_wrap) as LinearLayout
                downloadWrap.visibility = View.VISIBLE

                if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {

                    // The dialog cannot be dismissed while files download; the last polling step
                    // makes it cancellable again.
                    dialog.setCancelable(false)

                    try {
                        // Earlier files for this guide, in external files "AudioGuide<id>", are
                        // removed before downloading again. If deleting throws, the handler logs
                        // the error and returns without starting the download.
                        val dir =
                            File(mainActivity!!
                                .getExternalFilesDir(null).toString() + File.separator + "AudioGuide" + audioGuide.id
                            )
                        deleteDirectory(dir)
                    } catch (e: Exception) {
                        Log.e("Error Delete File", e.message.toString())
                        return@setOnClickListener
                    }

                    // A receiver for DownloadManager.ACTION_DOWNLOAD_COMPLETE is registered on the
                    // activity; it is unregistered only in the final polling step.
                    downloadBroadcastReceiver = DownloadReceiver()
                    val filter = IntentFilter()
                    filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    mainActivity!!.registerReceiver(downloadBroadcastReceiver, filter)

                    val downloadManager = DownloadManagerUtil(requireContext())

                    if (downloadManager.checkDownloadManagerEnable()) {
                        array.clear()
                        // Only points whose full server URL passes URLUtil.isValidUrl are queued;
                        // with none, countAll is 0 and the first step goes straight to finishing.
                        for (point in audioGuide.pointArray!!) {
                            if (URLUtil.isValidUrl(serverUrl("http://203.0.113.10") + point.audioInstruction)) {
                                array.add(point)
                            }
                        }

                        countAll = array.size

                        // A non-zero downloadId left from an earlier task is passed to
                        // clearCurrentTask before new files are queued.
                        if (downloadId != 0L)
                            downloadManager.clearCurrentTask(downloadId)

                        // Ticks at once and then every second. Because the scheduler is given to
                        // interval, ticks run on the main thread whatever subscribeOn says. The
                        // disposable.clear in the final step stops them, and the empty second
                        // lambda receives any error.
                        disposable.add(Observable.interval(
                            0,
                            1,
                            TimeUnit.SECONDS,
                            AndroidSchedulers.mainThread()
                        )
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                {

                                    // A tick does nothing while isDownloadFinished is false.
                                    // Within this class it is set false when a file is queued, and
                                    // true only in the final step.
                                    if (isDownloadFinished) {
                                        val textView = dialog.findViewById(R.id.downloader_counter) as TextView
                                        textView.text =
                                            "${downloadCount} / $countAll ${requireContext().getString(R.string.download_files)}"
                                        // sprawdzenie czy zakończono pobieranie plików

                                        if (downloadCount < countAll) {
                                            isDownloadFinished = false
                                            // Queues the file at index downloadCount. With three
                                            // valid points and downloadCount at 0, 1 and 2 it
                                            // queues array[0], array[1] and array[2], named from
                                            // the app name, idTrack and idPoint with ".mp3", in
                                            // the folder "AudioGuide<id>".
                                            downloadId = downloadManager.downloadFile(
                                                requireContext(),
                                                "${requireContext().getString(R.string.app_name)}${array[downloadCount].idTrack}.${array[downloadCount].idPoint}",
                                                ".mp3",
                                                "AudioGuide${audioGuide.id}",
                                                serverUrl("http://203.0.113.10") + array[downloadCount].audioInstruction
                                            )

                                        } else {
                                            // Marks the guide as downloaded, so later taps in
                                            // initAdapter skip this dialog.
                                            preferences.putBoolean("AudioGuide${audioGuide.id}${audioGuide.name}", true)
                                            setMediaOffline(false)
                                            dialog.setCancelable(true)
                                            // Stops the interval before the shared state is reset,
                                            // so no further tick sees the reset values.
                                            disposable.clear()
                                            // Sets the shared values back to their start state so
                                            // the next download, for this or another guide, begins
                                            // at index 0 and passes the first check.
                                            isDownloadFinished = true
                                            downloadCount = 0
                                            mainActivity!!.unregisterReceiver(downloadBroadcastReceiver)

                                            dialog.dismiss()
                                            // The flag was just stored as true, so this passes
                                            // false before the map opens.
                                            setMediaOffline(!preferences.getBoolean("AudioGuide${audioGuide.id}${audioGuide.name}"))
                                            addFragment(audioGuide.id!!, AudioGuideMapFragment())
                                        }
                                    }
                                },
                                {

                                })
                        )
                    } else {
                        Toast.makeText(requireContext(), "Error Download", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    dialog.setCancelable(true)
                    val noInternet = dialog.findViewById(R.id.downloader_internet_wrap) as LinearLayout
                    noInternet.visibility = View.VISIBLE

                    val selectWrap = dialog.findViewById(R.id.downloader_select_wrap) as LinearLayout
                    selectWrap.visibility = View.GONE

                    val downloadWrap = dialog.findViewById(R.id.downloader_wrap) as LinearLayout
                    downloadWrap.visibility = View.GONE

                    val title = dialog.findViewById(R.id.downloader_name) as TextView
                    title.visibility = View.GONE
                }

            }

            val cancelButton = dialog.findViewById(R.id.downloader_button_cancel) as Button
            cancelButton.text = requireContext().getString(R.string.need_permission_cancel)
            cancelButton.setOnClickListener {
                dialog.dismiss()
            }

        } catch (e: IOException) {
            // Handlers for IOException, Error and any other Exception all only log the message.
            Log.e("buildDownloadDialog", e.message.toString())
        } catch (e: Error) {
            Log.e("buildDownloadDialog", e.message.toString())
        } catch (e: Exception) {
            Log.e("buildDownloadDialog", e.message.toString())
        }

        return dialog
    }

    /**
     * Deletes a folder tree depth-first: files and subfolders are removed before their parent. A
     * path that is not a directory, or does not exist, is left alone.
     */
    fun deleteDirectory(dir: File) {
        if (dir.isDirectory) {
            // list() can return null, for example on an I/O error, and then !! throws; the
            // download handler catches that and does not start the download.
            val children = dir.list()!!
            for (i in children.indices) {
                val childFile = File(dir, children[i])
                if (childFile.isDirectory) {
                    // Recursion empties and removes the subfolder before the loop moves on to the
                    // next child.
                    deleteDirectory(childFile)
                    childFile.delete()
                } else {
                    childFile.delete()
                }
            }
            dir.delete()
        }
    }
}
