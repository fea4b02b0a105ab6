/*
 * Shows a weather screen that, when online, fetches a commentary text and then a multi-day
 * forecast from one Retrofit client, and current conditions from a second client, and otherwise
 * falls back to the cached forecast and commentary in preferences. The commentary and forecast
 * calls are chained: getInfoData caches the commentary, then calls getDataWeather with it or with
 * an empty string on any failure. getDataWeather parses the forecast, caches it and passes the
 * cached list plus commentary to WeatherAdapter. getCurrentWeather runs independently and only
 * fills the header. Views looked up in initTopBar, above all progressBar, must exist before initUI
 * runs, because both the offline path and the callbacks hide the spinner.
 */
package pl.renbelio.torun.torunmiasto.fragments.weathersModul

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import org.json.JSONArray

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.models.CurrentWeather
import pl.renbelio.torun.torunmiasto.models.Weather
import pl.renbelio.torun.torunmiasto.models.WeatherInfo
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WeatherFragment : BaseFragment() {

    private lateinit var topBar: FrameLayout
    private lateinit var background: ConstraintLayout
    private lateinit var weatherRecyclerView: RecyclerView
    private lateinit var weatherAdapter: WeatherAdapter
    /**
     * Rebuilt inside the callbacks; the adapter is fed the list read back from preferences, not
     * this instance.
     */
    private lateinit var weatherArrayList: ArrayList<Weather>
    private lateinit var internetWrap: LinearLayout
    private lateinit var smog: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Layout resource the base fragment is given for this screen.
     */
    override val layout = R.layout.fragment_weather
    /**
     * Shared by the commentary and forecast requests and created on first use in initUI.
     */
    private val retrofitClient: RetrofitClient by lazy {
        RetrofitClient.create("http://pogodawtoruniu.pl/json/")
    }

    /**
     * Separate client with its own base URL, used only for the current-conditions header.
     */
    private val retrofitClientCurrentWeather: RetrofitClient by lazy {
        RetrofitClient.create("https://www.pogodawtoruniu.pl/")
    }

    /**
     * Intentionally empty; nothing is refreshed when this position is shown.
     */
    override fun onShown(position: Int) {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to this fragment's lifecycle and enabled from the start, so while the fragment is
        // active, back removes this fragment instead of running the activity's default back
        // handling.
        activity?.onBackPressedDispatcher?.addCallback(this, object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                removeFragment(this@WeatherFragment)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Re-applied on every start so the status bar matches the top bar colour whenever the
        // screen becomes visible again.
        setStatusColor(resources.getColor(R.color.weather_top_bar_background))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initTopBar must run first because initUI and its callbacks use progressBar, which is
        // lateinit; any throw is only logged and leaves the screen partly set up.
        try {
            initTopBar(view)
            initUI(view)
        } catch (e: IOException) {
            Log.e("WeatherListFragment", e.toString());
        } catch (e: Error) {
            Log.e("WeatherListFragment", e.toString());
        } catch (e: Exception) {
            Log.e("WeatherListFragment", e.toString());
        }
    }

    private fun initUI(view: View) {
        internetWrap =
            view.findViewById(R.id.fragment_weather_no_internet)
        // The `!!` throws if the fragment is no longer attached to an activity; that exception is
        // caught and logged in onViewCreated.
        if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
            // Both calls only enqueue requests and return at once; their results arrive later in
            // the Retrofit callbacks.
            try {
                getInfoData(view)
                getCurrentWeather()
            } catch (e: IOException) {
            }
        } else {
            // Offline: fall back to the cached forecast and commentary
            if (preferences.getWeatherArray().isNotEmpty() && preferences.has("8OPTZzm9BwUyZGOQ1myyw1d2r")) {
                // The cache is used only when both the forecast list is non-empty and a commentary
                // is stored, so a cached list without commentary still leads to the no-internet
                // panel.
                initWeatherAdapter(view, preferences.getWeatherArray(), preferences.getString("8OPTZzm9BwUyZGOQ1myyw1d2r"))
            } else {
                internetWrap.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun getCurrentWeather() {

        retrofitClientCurrentWeather.getCurrentWeather().enqueue(
            object : Callback<CurrentWeather> {
                override fun onResponse(call: Call<CurrentWeather?>, response: Response<CurrentWeather?>) {

                    // Only an exact 200 fills the header; any other code, and onFailure, leave the
                    // header hidden.
                    if (response.code() == 200) {
                        try {
                            // requireView throws if the view is gone when the response arrives,
                            // for example after back was pressed; the generic Exception catch
                            // below absorbs this.
                            val layout = requireView().findViewById<FrameLayout>(R.id.weather_header)
                            // The header becomes visible before the fields are read, so a null
                            // field that fails one of the `!!` checks below leaves it shown with
                            // only the earlier values filled.
                            layout.visibility = View.VISIBLE

                            val currentTemperature: TextView = requireView().findViewById(R.id.weather_current_temperature)
                            val temperature = response.body()!!.temperature!!
                            // All spaces are removed before the unit is appended, so " 21" becomes
                            // "21 °C".
                            currentTemperature.text = "${temperature.replace(" ", "")} °C"

                            val currentHumidity: TextView = requireView().findViewById(R.id.weather_current_humidity)
                            val humidity = response.body()!!.humidity!!
                            currentHumidity.text = "${humidity.replace(" ", "")} %"

                            val currentPressure: TextView = requireView().findViewById(R.id.weather_current_pressure)
                            val pressure = response.body()!!.pressure!!
                            currentPressure.text = "${pressure.replace(" ", "")} hPa"

                            val currentWindSpeed: TextView = requireView().findViewById(R.id.weather_current_wind_speed)
                            currentWindSpeed.text = "${response.body()!!.windSpeed} km/h"
                        } catch (e: IOException) {
                            Log.e("getCurrentWeather", e.toString())
                        } catch (e: Error) {
                            Log.e("getCurrentWeather", e.toString())
                        } catch (e: Exception) {
                            Log.e("getCurrentWeather", e.toString())
                        }
                    } else {
                        Log.e("getCurrentWeather", "error")
                    }
                }

                // A network failure is only logged and the header stays hidden.
                override fun onFailure(call: Call<CurrentWeather?>, t: Throwable) {
                    Log.e("getCurrentWeather:", t.message.toString())
                }
            }
        )
    }

    private fun getInfoData(view: View) {
        retrofitClient.getWeatherInfo().enqueue(
            object : Callback<String> {
                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    // A non-200 answer does not block the forecast; it is still loaded, with an
                    // empty commentary.
                    if (response.code() == 200) {
                        try {
                            val body = response.body()!!
                            // The body is turned from HTML into plain text, which decodes entities
                            // and drops tags, before it is parsed as JSON; API 24 and above use
                            // the flags overload.
                            val res: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(body, Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV)
                                    .toString()
                            } else {
                                Html.fromHtml(body).toString()
                            }
                            val jsonArray = JSONArray(res)
                            // Reset here but replaced again in getDataWeather; only the commentary
                            // comes from this response.
                            weatherArrayList = ArrayList()
                            weatherArrayList.clear()
                            val weatherInfo = WeatherInfo()
                            val length = jsonArray.length()
                            // Each pass overwrites the commentary, so only the last element's
                            // value is kept; an empty array leaves WeatherInfo's initial
                            // commentary.
                            for (i in 0 until length) {

                                weatherInfo.commentary =
                                    jsonArray.getJSONObject(i).getString("commentary")
                            }
                            // Stored under the same key that the offline branch of initUI checks
                            // and reads.
                            preferences.putString(
                                "8OPTZzm9BwUyZGOQ1myyw1d2r",
                                weatherInfo.commentary
                            )
                            getDataWeather(view, weatherInfo.commentary)
                        } catch (e: IOException) {
                            Log.e("getInfoDataError", e.toString())
                            getDataWeather(view, "")
                        } catch (e: Error) {
                            Log.e("getInfoDataError", e.toString())
                            getDataWeather(view, "")
                        } catch (e: Exception) {
                            Log.e("getInfoDataError", e.toString())
                            getDataWeather(view, "")
                        }
                    }else{
                        getDataWeather(view, "")
                    }
                }

                // A failed commentary request still goes on to load the forecast, with no
                // commentary.
                override fun onFailure(call: Call<String?>, t: Throwable) {
                    Log.e("getInfoDataError:", t.message.toString())
                    getDataWeather(view, "")
                }
            }
        )
    }

    private fun getDataWeather(view: View, info: String) {
        retrofitClient.getWeather().enqueue(
            object : Callback<String> {
                override fun onResponse(call: Call<String?>?, response: Response<String?>?) {
                    // Unlike the exact 200 check in getInfoData, this accepts any 2xx status.
                    if (response!!.isSuccessful) {
                        try {
                            // A null body becomes the text "null", which then fails JSON parsing
                            // and ends up in the catch blocks below.
                            val responseString = response.body().toString()
                            // Skip the 3-character prefix before the JSON array
                            val cut = responseString.substring(3)
                            // A body shorter than three characters makes substring throw, and that
                            // is caught below like a parse error.
                            val jsonArray = JSONArray(cut)

                            weatherArrayList = ArrayList()
                            weatherArrayList.clear()
                            val length = jsonArray.length()
                            for (i in 0 until length) {
                                val weather = Weather()

                                weather.data = jsonArray.getJSONObject(i).getString("Data")
                                weather.nid = jsonArray.getJSONObject(i).getString("nid")
                                weather.tmin = jsonArray.getJSONObject(i).getString("Tmin")
                                weather.tmax = jsonArray.getJSONObject(i).getString("Tmax")
                                weather.opady = jsonArray.getJSONObject(i).getString("Opady")
                                weather.rodzajZjawiska =
                                    jsonArray.getJSONObject(i).getString("Rodzaj_zjawiska")
                                weather.cisnienie =
                                    jsonArray.getJSONObject(i).getString("Cisnienie")
                                weather.kierunekWiatru =
                                    jsonArray.getJSONObject(i).getString("Kierunek_wiatru")
                                weather.predkoscWiatru =
                                    jsonArray.getJSONObject(i).getString("Predkosc_wiatru")
                                weather.pogodaIkona =
                                    jsonArray.getJSONObject(i).getString("Pogoda ikona")
                                weatherArrayList.add(weather)
                                // The cache is rewritten after each add, so the last write holds
                                // the whole list that getWeatherArray returns below.
                                preferences.putWeatherArray(weatherArrayList)
                            }
                            // With zero or one entry, no adapter is set up and the progress bar
                            // stays visible.
                            if (weatherArrayList.size > 1) {
                                // The adapter gets the list read back from preferences, the same
                                // source used by the offline path.
                                initWeatherAdapter(view, preferences.getWeatherArray(), info)
                            }
                        } catch (e: IOException) {
                            Log.e("getDataWeather(): Error", e.toString());
                        } catch (e: Error) {
                            Log.e("getDataWeather(): Error", e.toString());
                        } catch (e: Exception) {
                            Log.e("getDataWeather(): Error", e.toString());
                        }
                    } else {
                        Log.e("getDataWeather", "Error");
                        // An HTTP error on the forecast shows the no-internet panel directly; the
                        // cached forecast is not tried here.
                        progressBar.visibility = View.GONE
                        internetWrap.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<String?>, t: Throwable) {
                    Log.e("getDataWeather(): Error", t.message.toString());
                    progressBar.visibility = View.GONE
                    internetWrap.visibility = View.VISIBLE
                }
            }
        )
    }

    private fun initTopBar(view: View) {
        progressBar = view.findViewById(R.id.weatherProgressBar)
        background = view.findViewById(R.id.weather_background)
        // An empty listener makes the view clickable, so taps on it are consumed rather than
        // passed to views underneath.
        background.setOnClickListener {}

        topBar = view.findViewById(R.id.weather_top_bar)
        topBar.setOnClickListener {}

        smog = view.findViewById(R.id.weather_smog)
        // Tapping the smog label opens SmogFragment through the base class's addFragment.
        smog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                addFragment(0, SmogFragment())
            }
        })
    }

    private fun initWeatherAdapter(
        view: View,
        array: ArrayList<Weather>,
        info: String
    ) {
        // Reached from both the offline branch and the forecast callback, and each call builds a
        // new adapter.
        weatherRecyclerView = view.findViewById(R.id.verticalWeatherRV)
        progressBar.visibility = View.GONE
        weatherAdapter = WeatherAdapter(array, mainActivity!!, info)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        weatherRecyclerView.layoutManager = layoutManager
        // Fixed size is set because item changes are not expected to resize the list itself.
        weatherRecyclerView.setHasFixedSize(true)
        weatherRecyclerView.adapter = weatherAdapter
    }

}
