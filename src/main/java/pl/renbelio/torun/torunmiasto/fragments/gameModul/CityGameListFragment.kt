/*
 * Shows a searchable, filterable list of city games and lets the user either open a game's map
 * online or download the game's audio files first. Games are fetched with Retrofit when the
 * network is up and cached in preferences; offline, the cached list is shown instead. Search and
 * the slide-up category panel both filter the cached list, and both fall back to the full list
 * when nothing matches. Categories are built from the games' semicolon-separated category strings
 * and stored under one fixed key. Downloads run one file at a time, driven by a one-second poll
 * over shared top-level download state, and the saved flag "CityGame" + id + name marks a game as
 * fully downloaded.
 */
package pl.renbelio.torun.torunmiasto.fragments.gameModul

import android.annotation.SuppressLint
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
import pl.renbelio.torun.torunmiasto.mediaOffline
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeCategoryAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeVerticalAdapter
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.Game
import pl.renbelio.torun.torunmiasto.models.GamePoint
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork
import pl.renbelio.torun.torunmiasto.utils.DownloadManagerUtil
import pl.renbelio.torun.torunmiasto.utils.DownloadReceiver
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Views are bound in onViewCreated through initTopBar and initSlideUpView, and every later method
 * relies on those lateinit fields being set.
 */
class CityGameListFragment : BaseFragment() {

    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var filter: ImageButton

    private lateinit var recyclerView: RecyclerView
    private lateinit var categoryRecyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var empty: LinearLayout
    private lateinit var noInternet: LinearLayout
    private lateinit var progressBar: ProgressBar

    /**
     * Scratch list shared by search and category sorting; each of them clears it before refilling
     * it from the cached game list.
     */
    private var filterArrayList: ArrayList<Game> = ArrayList()

    override val layout: Int = R.layout.fragment_city_game_list

    /**
     * Panel open state. Each toggle passes it to ViewUtil.slideUpPanelHandler and stores the
     * returned value, so every toggling handler must assign the result back.
     */
    private var isSlideUpEnable: Boolean = false
    private lateinit var slideViewWrapBackground: FrameLayout
    private lateinit var slidePanelSettings: LinearLayout
    private lateinit var slideViewWrap: RelativeLayout
    private lateinit var slidePanelClearButton: Button
    private lateinit var slidePanelSortButton: Button
    /**
     * Same instance the category adapter receives in initCategoriesAdapter, so taps toggling
     * isSelect are what the sort button later reads.
     */
    private var arrayCategories: ArrayList<Categories> = ArrayList()

    private lateinit var adapter: HomeVerticalAdapter
    private lateinit var categoryAdapter: HomeCategoryAdapter

    /**
     * Registered on the activity when a download starts and unregistered once every file has
     * finished.
     */
    internal var downloadBroadcastReceiver: DownloadReceiver? = null
    /**
     * Points whose audio URL is valid; downloadCount indexes the next one to fetch.
     */
    internal var array: ArrayList<GamePoint> = ArrayList()
    /**
     * Total number of files for the counter text, for example "2 / 5".
     */
    internal var countAll = 0

    /**
     * Built on first use, which is the first getGame call.
     */
    private val client: RetrofitClient by lazy {
        RetrofitClient.create("http://203.0.113.10:8000/")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to this fragment's lifecycle, so back presses remove this fragment only while it
        // exists.
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@CityGameListFragment)
                }
            })
    }

    override fun onShown(position: Int) {
        Log.e("Open", "AudioGuideFragment")
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onStart() {
        super.onStart()
        // Set in onStart so the colour is applied again each time the fragment becomes visible.
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the branches below, which use progressBar and empty bound here;
        // initSlideUpView binds categoryRecyclerView, which initCategoriesAdapter needs.
        initTopBar(view)
        initSlideUpView(view)

        recyclerView = view.findViewById(R.id.city_game_list_rv)
        searchView = view.findViewById(R.id.city_game_list_search)
        initSearchView()
        // Tapping anywhere on the collapsed search view expands it, not only its icon.
        searchView.setOnClickListener {
            searchView.isIconified = false
        }

        // Three start cases: online fetches fresh data (the cache is refreshed on success),
        // offline with a cache shows the cached games and categories, offline without a cache
        // shows the empty state.
        val network = AvailableNetwork()
        if (network.verifyAvailableNetwork(mainActivity!!)) {
            getGame()
        } else if (preferences.getCityGameArray().isNotEmpty()) {
            initAdapter(preferences.getCityGameArray())
            initCategoriesAdapter(getCategory("0tmBQgbt1ntKG7b3LtoWXCtaY"))
        } else {
            progressBar.visibility = View.GONE
            empty.visibility = View.VISIBLE
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initTopBar(view: View) {
        progressBar = view.findViewById(R.id.city_game_list_progress_bar)

        background = view.findViewById(R.id.city_game_list_background)
        // An empty listener makes the view clickable, so taps on it are consumed instead of
        // reaching views beneath.
        background.setOnClickListener {}

        topBar = view.findViewById(R.id.city_game_list_top_bar)
        topBar.setOnClickListener {}

        filter = view.findViewById(R.id.city_game_list_filter)
        // Toggles the category panel and hides the keyboard so it does not cover the panel.
        filter.setOnClickListener {
            isSlideUpEnable =
                ViewUtil.slideUpPanelHandler(
                    isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground
                )
            hideKeyboard(this)
        }

        empty = view.findViewById(R.id.city_game_list_empty)
        noInternet = view.findViewById(R.id.city_game_list_internet)

        searchView = view.findViewById(R.id.city_game_list_search)
    }

    private fun initSlideUpView(view: View) {
        categoryRecyclerView = view.findViewById(R.id.city_game_list_cat_rv)
        slidePanelSettings = view.findViewById(R.id.city_game_list_setting_panel_up)
        slideViewWrap = view.findViewById(R.id.city_game_list_view_wrap_up)
        slideViewWrapBackground = view.findViewById(R.id.city_game_list_background_down)
        slidePanelClearButton = view.findViewById(R.id.city_game_list_clear_button)
        slidePanelSortButton = view.findViewById(R.id.city_game_list_sort_btn)

        // Keeps a game if its category string contains any selected category name, as a
        // case-sensitive substring. A name contained in a longer category also matches. The
        // contains check adds a game only once even when several selected names match it, for
        // example a game with "A;B;" while both A and B are selected.
        slidePanelSortButton.setOnClickListener {
            filterArrayList.clear()
            val list = preferences.getCityGameArray()
            for (category: Categories in arrayCategories) {
                if (category.isSelect) {
                    for (i: Int in list.indices) {
                        if (list[i].category.toString().contains(category.name, ignoreCase = false) && !filterArrayList.contains(list[i])) {
                            filterArrayList.add(list[i])
                        }
                    }
                }
            }
            // With no selection or no match, the full cached list is shown rather than an empty
            // one.
            if (filterArrayList.isNotEmpty()) {
                initAdapter(filterArrayList)
            } else {
                initAdapter(list)
            }

            // Applying the sort also toggles the panel, which closes it.
            isSlideUpEnable =
                ViewUtil.slideUpPanelHandler(
                    isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground
                )
        }

        // Restores the full cached list and rebuilds the category adapter from the stored category
        // list.
        slidePanelClearButton.setOnClickListener {
            initAdapter(preferences.getCityGameArray())
            arrayCategories.clear()
            arrayCategories = preferences.getCategoryArray("0tmBQgbt1ntKG7b3LtoWXCtaY")
            initCategoriesAdapter(arrayCategories)
            isSlideUpEnable =
                ViewUtil.slideUpPanelHandler(
                    isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground
                )
        }

        // Tapping the dimmed background toggles the panel closed and hides the keyboard.
        slideViewWrapBackground.setOnClickListener {
            isSlideUpEnable =
                ViewUtil.slideUpPanelHandler(
                    isSlideUpEnable, slidePanelSettings, slideViewWrap, slideViewWrapBackground
                )
            hideKeyboard(this)
        }

        // Consumes taps on the panel itself so they do not fall through to the background behind
        // it.
        slidePanelSettings.setOnClickListener {
        }

    }

    private fun initSearchView() {
        searchView.queryHint = getString(R.string.search_bar_text)
        // Returning false keeps SearchView's default close behaviour, which clears and collapses
        // the field.
        searchView.setOnCloseListener {
            hideKeyboard(this)
            false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filters on every keystroke. Empty text matches every name, since contains("") is
            // true, so clearing the field restores the full list and also hides the keyboard.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) {
                    searchEvent(newText)
                    hideKeyboard(this@CityGameListFragment)
                } else {
                    searchEvent(newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                searchEvent(query)
                hideKeyboard(this@CityGameListFragment)
                // Returning false lets SearchView perform its default submit action after the list
                // has been filtered.
                return false
            }
        })
    }

    /**
     * Matches names case-insensitively as substrings of the cached list, not of whatever list is
     * currently shown. A query matching no game, such as "ABC" when no name contains it, shows the
     * full list, so "no hits" looks the same as "no filter".
     */
    private fun searchEvent(searchString: String) {
        filterArrayList.clear()

        val list = preferences.getCityGameArray()
        for (game in list) {
            if (game.name.toString().contains(searchString, ignoreCase = true)) {
                filterArrayList.add(game)
            }
        }

        if (filterArrayList.isEmpty()) {
            initAdapter(list)
        } else {
            initAdapter(filterArrayList)
        }
    }

    private fun getGame() {
        // Asynchronous. The UI is only touched inside the callbacks below.
        client.getGame().enqueue(object : Callback<ArrayList<Game>> {
            override fun onResponse(
                call: Call<ArrayList<Game>>,
                response: Response<ArrayList<Game>>
            ) {
                // The response can arrive after the fragment is detached, and the work below needs
                // its views and context.
                if (!isAdded) return
                if (response.isSuccessful) {
                    // Caches the games first, so search, sort and offline starts read this
                    // response.
                    preferences.putCityGameArray(response.body()!!)
                    initAdapter(response.body()!!)
                    getObjectsCategory(response.body()!!)
                } else {
                    // A non-success status shows the empty state, the same as a network failure.
                    progressBar.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<ArrayList<Game>>, t: Throwable) {
                Log.e("Load Game Error", t.message.toString())
                progressBar.visibility = View.GONE
                empty.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Concatenates every game's category string, splits it on ";" and removes duplicates. Example:
     * "A;B;" and "B;C;" give "A;B;B;C;", which splits into A, B, B, C and "", then de-duplicates
     * to A, B, C and "". The blank entry is dropped further down.
     */
    private fun getObjectsCategory(array: ArrayList<Game>) {
        val list = ArrayList<Game>()
        list.addAll(array)

        var listOfCategory = ""
        for (game: Game in list) {
            listOfCategory += game.category
        }
        val categoryNames = listOfCategory.split(";").distinct()

        val categoryList = ArrayList<Categories>()
        categoryList.clear()
        // Keeps the last matched text when a category has no matching game
        var windowText = ""
        // The id is the index in the de-duplicated list, so skipped blank entries leave gaps. For
        // example, "" then "A" gives A the id 1.
        for ((j, categoryName) in categoryNames.withIndex()) {
            for (game: Game in list) {
                if (game.category.toString().contains(categoryName.toString(), ignoreCase = false)) {
                    if (game.category != null) {
                        windowText = game.category.toString().plus(" ").replace(";", " #")
                        // Ends as the list text of the last game whose category contains the name.
                        // For example, "A;B;" becomes "[A, B, ]" before
                        // StringUtil.normalizeStringChar runs.
                        windowText = game.category.toString().split(";").distinct().toString()
                    }
                }
            }

            // Drops the empty and single-space names produced by trailing or doubled separators.
            if (categoryName != "" && categoryName != " ") {
                categoryList.add(Categories(j, categoryName, false, StringUtil.normalizeStringChar(windowText)))
            }
        }

        // Categories are saved with isSelect false and then read back, so the panel shows the
        // stored form.
        preferences.putCategoryArray("0tmBQgbt1ntKG7b3LtoWXCtaY", categoryList)
        arrayCategories = ArrayList()
        arrayCategories.clear()
        arrayCategories = preferences.getCategoryArray("0tmBQgbt1ntKG7b3LtoWXCtaY")
        initCategoriesAdapter(arrayCategories)
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. The listener captures
     * this particular games list, so taps resolve against the list that is currently displayed.
     */
    private fun initAdapter(games: ArrayList<Game>) {
        progressBar.visibility = View.GONE
        val listener: HomeVerticalAdapter.Listener = object : HomeVerticalAdapter.Listener {
            override fun onSelected(position: Int) {
                for (c: Game in games) {
                    // The value the adapter reports as position is matched against each game's id,
                    // not used as an index.
                    if (position == c.id) {
                        // If the downloaded flag is not set, the dialog offers online or download.
                        // If it is set, the map opens directly. Either way mediaOffline is set to
                        // match.
                        if (!preferences.getBoolean("CityGame" + c.id + c.name)) {
                            val dialog: Dialog = buildDownloadDialog(c)
                            dialog.show()
                            mediaOffline = true
                        } else {
                            addFragment(position, CityGameMapFragment())
                            mediaOffline = false
                        }
                    }
                }
            }
        }
        // Only the games slot is filled; the adapter's other lists are passed empty.
        adapter = HomeVerticalAdapter(
            listener, ArrayList(), ArrayList(),
            ArrayList(), ArrayList(), games, requireContext()
        )
        recyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /**
     * Stores the very list given to the adapter, so the listener's toggles and the sort button
     * work on one shared instance.
     */
    private fun initCategoriesAdapter(array: ArrayList<Categories>) {
        arrayCategories = array
        val listener: HomeCategoryAdapter.Listener = object : HomeCategoryAdapter.Listener {
            override fun onCategorySelected(position: Int) {
                // The position indexes arrayCategories directly, which lines up because the
                // adapter holds the same list.
                arrayCategories[position].isSelect = !arrayCategories[position].isSelect
            }
        }
        categoryAdapter = HomeCategoryAdapter(listener, array, requireContext())
        categoryRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        categoryRecyclerView.setHasFixedSize(true)
        categoryRecyclerView.adapter = categoryAdapter
    }

    @SuppressLint("Range")
    private fun buildDownloadDialog(game: Game): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_download)
        dialog.setCancelable(true)
        try {
            val downloaderName = dialog.findViewById<View>(R.id.downloader_name) as TextView
            downloaderName.text = game.name

            val downloaderTitle = dialog.findViewById<View>(R.id.downloader_question) as TextView
            downloaderTitle.text = requireContext().getString(R.string.download_select_audio_guide)

            val buttonOnline =
                dialog.findViewById<View>(R.id.downloader_button_online) as Button
            buttonOnline.text = requireContext().getString(R.string.download_select_online)
            buttonOnline.setOnClickListener {
                val network = AvailableNetwork()
                if (network.verifyAvailableNetwork(mainActivity!!)) {
                    // Here the flag is false, so mediaOffline becomes true before the map fragment
                    // is added.
                    mediaOffline =
                        !preferences.getBoolean("CityGame" + game.id + game.name)
                    addFragment(game.id!!, CityGameMapFragment())
                    dialog.dismiss()
                } else {
                    // Without a network, only the internet warning is shown: the selection,
                    // progress and name views are hidden.
                    dialog.setCancelable(true)
                    val linearLayoutWrapInternet =
                        dialog.findViewById<LinearLayout>(R.id.downloader_internet_wrap)
                    linearLayoutWrapInternet.visibility = View.VISIBLE
                    val linearLayoutWrapSelect =
                        dialog.findViewById<LinearLayout>(R.id.downloader_select_wrap)
                    linearLayoutWrapSelect.visibility = View.GONE
                    val linearLayoutWrapDownloader =
                        dialog.findViewById<LinearLayout>(R.id.downloader_wrap)
                    linearLayoutWrapDownloader.visibility = View.GONE
                    val downloaderName = dialog.findViewById<View>(R.id.downloader_name) as TextView
                    downloaderName.visibility = View.GONE
                }
            }
            val buttonDownload =
                dialog.findViewById<View>(R.id.downloader_button_download) as Button
            buttonDownload.text =
                requireContext().getString(R.string.download_select_download)
            // Switches the dialog to its progress view before checking the network, so the offline
            // branch below must hide that view again.
            buttonDownload.setOnClickListener {
                val linearLayoutWrapSelect =
                    dialog.findViewById<LinearLayout>(R.id.downloader_select_wrap)
                linearLayoutWrapSelect.visibility = View.GONE
                val linearLayoutWrapDownloader =
                    dialog.findViewById<LinearLayout>(R.id.downloader_wrap)
                linearLayoutWrapDownloader.visibility = View.VISIBLE

                val network = AvailableNetwork()
                if (network.verifyAvailableNetwork(mainActivity!!)) {

                    // Keeps the dialog open while the poll below still writes into its counter
                    // view; cancelling is allowed again on completion.
                    dialog.setCancelable(false)

                    try {
                        // Clears the game's app-specific folder so a repeat download starts empty.
                        // If deletion throws, nothing is registered or started.
                        val path =
                            mainActivity!!.getExternalFilesDir(null)
                                .toString() + File.separator
                        val deleteDir = File(path, "CityGame" + game.id)
                        deleteDirectory(deleteDir)
                    } catch (e: Exception) {
                        Log.e("Error Delete File", e.message.toString())
                        return@setOnClickListener
                    }

                    // Listens for DownloadManager's completion broadcast for as long as this
                    // game's files are being downloaded.
                    downloadBroadcastReceiver = DownloadReceiver()
                    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    mainActivity!!.registerReceiver(downloadBroadcastReceiver, filter)

                    val downloadManagerUtil = DownloadManagerUtil(requireContext())
                    val avaibleDownload: Boolean = downloadManagerUtil.checkDownloadManagerEnable()

                    if (avaibleDownload) {
                        array.clear()
                        // Only points whose full audio URL is valid are queued, so countAll can be
                        // smaller than the number of points.
                        for (c: GamePoint in game.pointArray!!) {
                            if (URLUtil.isValidUrl(serverUrl("http://203.0.113.10") + c.audioInstruction)) {
                                array.add(c)
                            }
                        }
                        countAll = array.size

                        // Cancel a previously started download
                        if (downloadId != 0L) {
                            downloadManagerUtil.clearCurrentTask(downloadId)
                        }

                        // Poll the download progress every second
                        disposable
                            .add(
                                Observable.interval(
                                    0, 1, TimeUnit.SECONDS,
                                    AndroidSchedulers.mainThread()
                                ).subscribeOn(Schedulers.io())
                                    .subscribe(
                                        {
                                            // isDownloadFinished true means no file is in flight.
                                            // On such a tick the counter is updated, then either
                                            // the next file starts (the flag flips to false) or
                                            // completion runs. Example: with countAll 3, files 0,
                                            // 1 and 2 start on separate ticks, each waiting for
                                            // the flag to become true and downloadCount to advance
                                            // outside this lambda. With countAll 0, the first tick
                                            // completes at once.
                                            if (isDownloadFinished) {
                                                val counter =
                                                    dialog.findViewById<View>(R.id.downloader_counter) as TextView
                                                counter.text = "$downloadCount / $countAll " +
                                                        requireContext().getString(R.string.download_files)
                                                if (downloadCount < countAll) {
                                                    isDownloadFinished = !isDownloadFinished
                                                    // The file is named app_name + idGame + "." +
                                                    // idPoint with ".mp3" and saved in "CityGame" + id,
                                                    // the same folder cleared above. The returned id is
                                                    // kept so a later run can cancel this download.
                                                    downloadId = downloadManagerUtil.downloadFile(
                                                        requireContext(), requireContext().getString(
                                                            R.string.app_name
                                                        ) + array[downloadCount].idGame + "." + array[downloadCount].idPoint,
                                                        ".mp3", "CityGame" + game.id,
                                                        serverUrl("http://203.0.113.10") + array[downloadCount].audioInstruction
                                                    )

                                                } else {
                                                    // Marks the game as downloaded and resets the shared
                                                    // state (flag true, count 0) so the next download
                                                    // starts from the first file. disposable.clear()
                                                    // stops this poll along with anything else the
                                                    // fragment added to the same composite.
                                                    preferences.putBoolean(
                                                        "CityGame" + game.id + game.name,
                                                        true
                                                    )
                                                    mediaOffline = false
                                                    dialog.setCancelable(true)
                                                    disposable.clear()
                                                    isDownloadFinished = true
                                                    downloadCount = 0
                                                    mainActivity!!.unregisterReceiver(
                                                        downloadBroadcastReceiver
                                                    )
                                                    dialog.dismiss()

                                                    // The flag was just saved as true, so this sets
                                                    // mediaOffline to false before the map opens.
                                                    mediaOffline =
                                                        !preferences.getBoolean("CityGame" + game.id + game.name)
                                                    addFragment(
                                                        game.id!!,
                                                        CityGameMapFragment()
                                                    )
                                                }
                                            }
                                        }, {

                                        })
                            )

                    } else {
                        // The download manager is unavailable, so no files are queued.
                        Toast.makeText(requireContext(), "Error Download", Toast.LENGTH_SHORT)
                            .show()
                    }

                } else {
                    // Same offline layout as the online button: the warning is shown and the
                    // progress view opened above is hidden again.
                    dialog.setCancelable(true)
                    val linearLayoutWrapInternet =
                        dialog.findViewById<LinearLayout>(R.id.downloader_internet_wrap)
                    linearLayoutWrapInternet.visibility = View.VISIBLE
                    val linearLayoutWrapSelect =
                        dialog.findViewById<LinearLayout>(R.id.downloader_select_wrap)
                    linearLayoutWrapSelect.visibility = View.GONE
                    val linearLayoutWrapDownloader =
                        dialog.findViewById<LinearLayout>(R.id.downloader_wrap)
                    linearLayoutWrapDownloader.visibility = View.GONE
                    val downloaderName = dialog.findViewById<View>(R.id.downloader_name) as TextView
                    downloaderName.visibility = View.GONE
                }
            }
            val buttonCancel = dialog.findViewById<View>(R.id.downloader_button_cancel) as Button
            buttonCancel.text = requireContext().getString(R.string.need_permission_cancel)
            // Cancel only closes the dialog; no download has started at this point.
            buttonCancel.setOnClickListener { dialog.dismiss() }
        } catch (e: IOException) {
            Log.e("buildDownloadDialog", e.message.toString())
        } catch (e: Error) {
            Log.e("buildDownloadDialog", e.message.toString())
        } catch (e: Exception) {
            Log.e("buildDownloadDialog", e.message.toString())
        }
        return dialog
    }


    /**
     * Deletes depth-first: children go before their parent because File.delete fails on a
     * non-empty directory. A missing path or a plain file is left untouched, and failed deletes
     * are not reported.
     */
    private fun deleteDirectory(dir: File) {
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children!!.indices) {
                val childFile = File(dir, children[i])
                if (childFile.isDirectory) {
                    deleteDirectory(childFile)
                    childFile.delete()
                } else {
                    childFile.delete()
                }
            }

            // Runs after the loop, once the directory should be empty.
            dir.delete()
        }
    }
}
