/*
 * Shows air-quality readings for a list of places. When the view is created, it downloads a raw
 * string if a network is available; otherwise it reuses the text saved under "SMOG", and if there
 * is none it shows the no-internet panel. Downloaded text is passed through decode, saved, and
 * then parsed into Smog rows by stripping its markup, and initSmogAdapter hands those rows to a
 * vertical list. Every failure path hides the progress bar and shows the no-internet panel.
 * initTopBar must run before any fetch or parse, because those paths use the internet view that it
 * assigns.
 */
package pl.renbelio.torun.torunmiasto.fragments.weathersModul

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.models.Smog
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SmogFragment : BaseFragment() {

    override val layout = R.layout.fragment_smog

    override fun onStart() {
        super.onStart()
        // This runs on each start, so the status bar colour is restored whenever the fragment
        // becomes visible again.
        setStatusColor(resources.getColor(R.color.weather_top_bar_background))
    }

    private lateinit var smogAdapter: SmogAdapter
    private lateinit var smogRecyclerView: RecyclerView

    /**
     * The client is built on first use, so it is only created once a fetch actually happens.
     */
    private val client by lazy { RetrofitClient.create("https://pogodawtoruniu.pl/") }

    private lateinit var progressBar: ProgressBar

    private lateinit var back: ImageButton
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var internet: LinearLayout
    private lateinit var refresh: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is tied to this fragment's lifecycle, so back presses remove this fragment
        // only while it exists.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@SmogFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress bar is assigned first because every later path, including error paths,
        // changes its visibility.
        progressBar = view.findViewById<View>(R.id.fragment_smog_progress_bar) as ProgressBar

        try {
            initTopBar(view)

            if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                getSmogString(view)
            } else {
                // The saved copy was decoded before it was stored, so it goes straight to the
                // parser.
                if (preferences.has("SMOG")) {
                    parseSmogString(preferences.getString("SMOG"), view)
                } else {
                    progressBar.visibility = View.GONE
                    internet.visibility = View.VISIBLE
                }
            }
        } catch (e: IOException) {
            Log.e("SmogFragment", e.toString())
        } catch (e: Error) {
            Log.e("SmogFragment", e.toString())
        } catch (e: Exception) {
            Log.e("SmogFragment", e.toString())
        }
    }

    private fun getSmogString(view: View) {
        try {
            progressBar.visibility = View.VISIBLE
            // The request runs asynchronously, so the result arrives in these callbacks after
            // onViewCreated has returned.
            client.getSmogInfo().enqueue(object : Callback<String> {

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // Results that arrive after the fragment has been detached are dropped, so no
                    // views are touched.
                    if (!isAdded) return
                    // Only code 200 counts as success; any other status shows the no-internet
                    // panel.
                    if (response.code() == 200) {
                        // The decoded body is stored so that later offline openings can show the
                        // last readings.
                        preferences.putString("SMOG", decode(response.body()!!))
                        parseSmogString(decode(response.body()!!), view)
                    } else {
                        progressBar.visibility = View.GONE
                        internet.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Log.e("getSmogString:", t.message.toString())
                    progressBar.visibility = View.GONE
                    internet.visibility = View.VISIBLE
                }
            })
        } catch (e: IOException) {
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        } catch (e: Error) {
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        }
    }

    private fun initTopBar(view: View) {

        background = view.findViewById(R.id.smog_background)
        // These listeners only log, but a listener makes the view clickable, so taps on it do not
        // reach views underneath.
        background.setOnClickListener {
            Log.e("SmogFragment", "event")
        }

        topBar = view.findViewById(R.id.fragment_smog_top_bar)
        topBar.setOnClickListener {
            Log.e("SmogFragment", "event")
        }

        back = view.findViewById(R.id.fragment_smog_back_btn)
        back.setOnClickListener {
            removeFragment(this)
        }

        internet = view.findViewById(R.id.fragment_smog_no_internet)
        refresh = view.findViewById(R.id.fragment_smog_refresh)
        // Unlike the first load, refresh does not fall back to the saved copy when offline.
        refresh.setOnClickListener {
            if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                getSmogString(view)
            } else {
                progressBar.visibility = View.GONE
                internet.visibility = View.VISIBLE
            }
        }
    }

    // Strips the JSON-like markup and turns each "name: PM10, PM25, O3" entry into a Smog row.
    private fun parseSmogString(string: String, view: View) {
        // Example entry: "Station":{"PM10":"12","PM25":null,"O3":"40" becomes
        // Station:PM10:12,PM25:null,O3:40 once braces, quotes and brackets are removed. It becomes
        // Station::12,:null,:40 once the key names are removed, and finally Station:12:null:40
        // after the two colon fixes below.
        var entries = string.split("],")

        var cleanedEntries = ArrayList<String>()
        try {

            for (item: String in entries) {
                var entry: String = item
                entry = entry.replace("{", "")
                entry = entry.replace("}", "")
                entry = entry.replace("\\n", "")
                entry = entry.replace("\"", "")
                entry = entry.replace("]", "")
                entry = entry.replace("[", "")
                entry = entry.replace("PM10", "")
                entry = entry.replace("PM25", "")
                entry = entry.replace("O3", "")

                // The order matters here. ",:" must collapse first; otherwise "::" would leave an
                // extra colon and shift the readings.
                entry = entry.replace(",:", ":")
                entry = entry.replace("::", ":")

                cleanedEntries.add(entry)
            }

            val smog = ArrayList<Smog>()

            for (item in cleanedEntries) {

                // An entry with fewer than four fields throws here, which aborts the whole list
                // rather than skipping that entry.
                val array = item.split(":")

                // Spaces are removed from the readings but kept in the place name.
                var pm10 = array[1].replace(" ", "")
                var pm25 = array[2].replace(" ", "")
                var o3 = array[3].replace(" ", "")

                // A reading that is the text null, or empty, is shown as "-".
                pm10 = if (pm10 == "null" || pm10 == "") "-" else pm10
                pm25 = if (pm25 == "null" || pm25 == "") "-" else pm25
                o3 = if (o3 == "null" || o3 == "") "-" else o3

                smog.add(Smog(array[0], pm10, pm25, o3))
            }

            initSmogAdapter(view, smog)

        } catch (e: IOException) {
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        } catch (e: Error) {
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            internet.visibility = View.VISIBLE
        }
    }

    private fun initSmogAdapter(view: View, smog: ArrayList<Smog>) {
        // Each parse creates a new adapter, so a refresh replaces the whole list.
        smogRecyclerView = view.findViewById<View>(R.id.verticalSmogRV) as RecyclerView

        progressBar.visibility = View.GONE

        smogAdapter = SmogAdapter(smog, mainActivity!!)
        var manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)

        smogRecyclerView.layoutManager = manager
        // This tells the list that changes to its items do not change its own size.
        smogRecyclerView.setHasFixedSize(true)
        smogRecyclerView.adapter = smogAdapter
    }

    // Replaces literal "\\uXXXX" escape sequences with the characters they stand for.
    private fun decode(input: String): String {
        var output: String = input
        var i = output.indexOf("\\u")
        var j = 0
        var unicode = ""

        // This bound stops the loop when fewer than four characters follow the last backslash-u.
        while (i > -1 && i <= output.length - 6) {
            unicode = output.substring(i + 2, i + 6)
            j = unicode.toInt(16)
            output = output.substring(0, i) + j.toChar() + output.substring(i + 6)
            i = output.indexOf("\\u")
        }
        return output
    }

    override fun onShown(position: Int) {
    }
}
