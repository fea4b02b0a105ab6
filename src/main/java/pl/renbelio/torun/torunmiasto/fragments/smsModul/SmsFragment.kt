/*
 * Shows SMS messages as a two-level list: categories first, then the messages of one chosen
 * category. When the view is created it fetches messages over the network if one is available, and
 * otherwise uses a list cached in preferences. Every successful path ends in getSMSCategory, which
 * removes deleted ids, caches the result, builds categories from the comma-separated category text
 * and shows them. Choosing a category sets openDetail and lists its messages. The on-screen back
 * button or a confirmed delete rebuilds the category list from the cache.
 */
package pl.renbelio.torun.torunmiasto.fragments.smsModul

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.fragments.CategoryAdapter
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.Sms
import pl.renbelio.torun.torunmiasto.models.SmsBody
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork
import pl.renbelio.torun.torunmiasto.utils.Events
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SmsFragment: BaseFragment() {
    private val client by lazy { RetrofitClient.create("https://www.city-portal.example/exports/mobile/") }

    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var back: ImageButton
    private lateinit var topTitle: TextView

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var connectionWrap: LinearLayout
    private lateinit var sizeArrayWrap: LinearLayout

    private lateinit var smsAdapter: SmsAdapter
    private lateinit var catAdapter: CategoryAdapter
    /**
     * True while one category's messages are shown. setTopBar reads it to decide whether the back
     * button is visible, so it must be changed before setTopBar is called.
     */
    internal var openDetail = false

    override val layout: Int get() =
        R.layout.fragment_sms

    override fun onShown(position: Int) {
        Log.e("SmsFragment", "Open")
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.sms_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the fragment's lifecycle, so it is active only while the fragment lives. Any
        // system back press removes the whole fragment, even in detail mode, unlike the on-screen
        // back button.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@SmsFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        initBody(view)
        val network = AvailableNetwork()
        // Three outcomes: with a network, a remote fetch; without one but with the cached key
        // present, a rebuild from the cache; with neither, the spinner hides and the connection
        // message shows.
        if(network.verifyAvailableNetwork(mainActivity!!)){
            getSmsData()
        }else{
            if(preferences.has("6GYRp9O87yQeUbM6p4NgprWxe")){
                getSMSCategory(preferences.getSMSArray())
            }else{
                progressBar.visibility = View.GONE
                connectionWrap.visibility = View.VISIBLE
            }
        }
    }

    private fun initTopBar(view: View){
        topTitle = view.findViewById(R.id.sms_title)
        back = view.findViewById(R.id.sms_back)
        // The on-screen back only acts in detail mode. It clears the flag before setTopBar so the
        // button hides again, then rebuilds the categories from the cached messages.
        back.setOnClickListener {
            if(openDetail){
                openDetail = !openDetail
                setTopBar(getString(R.string.setting_title_sms))
                getSMSCategory(preferences.getSMSArray())
            }
        }
        background = view.findViewById(R.id.sms_background)
        // The empty listeners make these views clickable, so taps on them are consumed here.
        background.setOnClickListener {}
        topBar = view.findViewById(R.id.sms_top_bar)
        topBar.setOnClickListener {}
        setTopBar(getString(R.string.setting_title_sms))
    }

    internal fun setTopBar(name: String){
        topTitle.text = name
        if(openDetail) back.visibility = View.VISIBLE else back.visibility = View.GONE
    }

    private fun initBody(view: View){
        progressBar = view.findViewById(R.id.fragment_sms_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_sms_rv)
        connectionWrap = view.findViewById(R.id.fragment_sms_connection_wrap)
        sizeArrayWrap = view.findViewById(R.id.fragment_sms_size_array_wrap)
    }

    private fun initCatAdapter(array: ArrayList<Categories>) {
        progressBar.visibility = View.GONE
        // The value passed to onSelected is matched against each category's id, which
        // getSMSCategory set to the category's index in its distinct list. A match enters detail
        // mode, shows the category name as the title and lists its messages.
        catAdapter = CategoryAdapter(object : CategoryAdapter.Listener {
            override fun onSelected(position: Int) {
                array.forEach {
                    if(position == it.id){
                        openDetail = true
                        setTopBar(it.name)
                        getSMS(it.name)
                    }
                }
            }
        }, array, mainActivity!!)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = catAdapter
    }

    /**
     * Picks cached messages whose category text contains the name as a case-sensitive substring,
     * so a name inside a longer category name also matches.
     */
    private fun getSMS(name: String) {
        val array: ArrayList<SmsBody> = ArrayList()
        preferences.getSMSArray().forEach {
            if(it.category!!.contains(name)) array.add(it)
        }
        // Newest first by id, e.g. ids 3, 9, 5 become 9, 5, 3.
        if(array.size > 1) array.sortByDescending {
            it.id
        }
        initSMSAdapter(array)
    }

    private fun getSmsData() {
        // The call is asynchronous. Both callbacks return early if the fragment is no longer
        // added, so views and preferences are not touched after it is detached.
        client.getSms("sms", "API_KEY_PLACEHOLDER").enqueue(object : Callback<Sms> {
            override fun onFailure(call: Call<Sms>, t: Throwable) {
                if (!isAdded) return
                // Failure falls back to the cache. With no cache it shows the empty-list message,
                // not the connection message.
                if(preferences.has("6GYRp9O87yQeUbM6p4NgprWxe")){
                    getSMSCategory(preferences.getSMSArray())
                }else{
                    sizeArrayWrap.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }

            override fun onResponse(call: Call<Sms>, response: Response<Sms>) {
                if (!isAdded) return
                when (response.code()) {
                    200 -> {
                        // A 200 response with a message list processes the fresh data. A null list
                        // takes the same fallback as a failure.
                        response.body()!!.sms?.let {
                            getSMSCategory(it)
                        } ?: run {
                            // no fresh data: fall back to the cached list if there is one
                            if(preferences.has("6GYRp9O87yQeUbM6p4NgprWxe")){
                                getSMSCategory(preferences.getSMSArray())
                            }else{
                                sizeArrayWrap.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            }
                        }
                    }
                    else -> {
                        // Any other status falls back as a failed request does.
                        onFailure(call, Throwable("HTTP ${response.code()}"))
                    }
                }
            }
        })
    }

    /**
     * Converts each stored deleted value with toInt and then toString, and compares it to the id
     * text. It returns at the first match, e.g. id 42 matches a stored 42.
     */
    private fun isDelete(string: String): Boolean{
        val deleteList = preferences.getDeletedSMSArray()
        deleteList.forEach {
            if(string == it.toInt().toString()){
                Log.e("deleteSms", deleteList.toString())
                return true
            }
        }
        return false
    }

    internal fun getSMSCategory(array: ArrayList<SmsBody>) {
        var allSMSArray: ArrayList<SmsBody> = array
        // Filtering runs only when something has been deleted. Otherwise the passed list is used
        // as it is.
        if(preferences.getDeletedSMSArray().size > 0){
            val tempArray: ArrayList<SmsBody> = ArrayList()
            allSMSArray.forEach {
                if(!isDelete(it.id.toString())) tempArray.add(it)
            }
            allSMSArray = tempArray
        }

        // When nothing is left, the empty message shows. The cache is not rewritten in this
        // branch.
        if(allSMSArray.isEmpty()){
            recyclerView.visibility = View.GONE
            sizeArrayWrap.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }else{
            recyclerView.visibility = View.VISIBLE
            // The filtered list replaces the cached messages, so later cache reads already exclude
            // deleted ids.
            preferences.putSMSArray(allSMSArray)
            val smsCategoryArray: ArrayList<Categories> = ArrayList()
            var category = ""
            // The category strings are joined and then split on commas with duplicates removed.
            // E.g. "News," and "Roads," give "News,Roads,", which splits into News, Roads and an
            // empty entry that the next check skips.
            allSMSArray.forEach { sms ->
                category += sms.category
            }
            val categoryArray = category.split(",").distinct()
            // Each category's id is its index in the distinct list, so skipped blank entries leave
            // gaps in the ids.
            for (i in categoryArray.indices){
                if(categoryArray[i] != "" && categoryArray[i] != " ") smsCategoryArray.add(
                    Categories(i, categoryArray[i], false, getSmsCount(allSMSArray, categoryArray[i])))
            }
            // The presence of this key is what onViewCreated and the fallbacks check to decide
            // whether a cache exists.
            preferences.putCategoryArray("6GYRp9O87yQeUbM6p4NgprWxe", smsCategoryArray)
            initCatAdapter(smsCategoryArray)
        }
    }

    /**
     * Counts case-insensitively, unlike the case-sensitive match in getSMS. It returns the
     * localized label followed by the count, e.g. label plus " 3".
     */
    private fun getSmsCount(array: ArrayList<SmsBody>, name: String): String{
        var count = 0
        array.forEach {
            if(it.category.toString().contains(name, ignoreCase = true)) count++
        }
        return "${getString(R.string.count_sms)} $count"
    }

    private fun initSMSAdapter(array: ArrayList<SmsBody>) {
        smsAdapter = SmsAdapter(object : SmsAdapter.DeleteListener{
            // A delete tap only opens a confirmation dialog. Nothing is removed until it is
            // confirmed.
            override fun onDelete(id: Int) {
                buildDeleteDialog(id).show()
            }
        }, object : SmsAdapter.UriListener {
            override fun onOpen(url: String) {
                if(url != "" ){
                    if(url.startsWith("h")){
                        Events.openURL(url, context!!)
                    }else{
                        Events.openURL("https://${url}", context!!)
                    }
                }
            }
        }, array)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = smsAdapter
    }

    /**
     * Reuses the dialog_update layout and swaps in delete texts and button backgrounds. Any error
     * during the view lookups or casts is logged, and the dialog is still returned.
     */
    private fun buildDeleteDialog(id: Int): Dialog {
        val dialog = Dialog(mainActivity!!)
        dialog.setContentView(R.layout.dialog_update)
        dialog.setCancelable(true)
        try {
            val btnOK = dialog.findViewById<View>(R.id.positive_button) as Button
            btnOK.background = btnOK.context.resources.getDrawable(R.drawable.button_no)
            btnOK.setOnClickListener {
                // Confirming appends the id to the stored deleted list and saves it. It then
                // leaves detail mode and rebuilds the categories, which now filters that id out.
                val array: ArrayList<Int> = preferences.getDeletedSMSArray()
                array.add(id)
                preferences.putDeletedSMSArray(array)
                dialog.dismiss()
                // The flag is toggled rather than set. The dialog is only reachable from detail
                // mode, where it is true, so the toggle turns it off.
                openDetail = !openDetail
                setTopBar(getString(R.string.setting_title_sms))
                getSMSCategory(preferences.getSMSArray())
            }
            btnOK.text = getString(R.string.sms_delete_alert_yes)
            val btnNo = dialog.findViewById<View>(R.id.negative_button) as Button
            btnNo.background = btnNo.context.resources.getDrawable(R.drawable.button_ok)
            btnNo.setOnClickListener { dialog.dismiss() }
            btnNo.text = getString(R.string.sms_delete_alert_no)

            val title = dialog.findViewById<View>(R.id.titleCloseDialog) as TextView
            title.text = getString(R.string.sms_delete_alert_title)
        } catch (e: IOException) {
            Log.e("Close", e.message.toString())
        } catch (e: Error) {
            Log.e("Close", e.message.toString())
        } catch (e: Exception){
            Log.e("Close", e.message.toString())
        }
        return dialog
    }

}
