/*
 * Shows either the user's saved city cards or the card types they can add, both in one
 * RecyclerView. initRV is the single switch between the two modes. In saved mode it reads cards
 * from preferences and shows them through initAdapter, or shows the empty view when none are
 * stored. In add mode, setCardList parses the raw "card_map" JSON into Card types and
 * initCardAdapter shows them. Both modes replace the shared adapter field, and selecting a row
 * adds a different fragment in each mode. The top bar's add and back buttons move between the
 * modes.
 */
package pl.renbelio.torun.torunmiasto.fragments.cityCardModul

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.models.Card
import pl.renbelio.torun.torunmiasto.models.CityCard

class CityCardListFragment : BaseFragment() {
    override val layout = R.layout.fragment_city_card_list

    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var addButton: ImageButton
    private lateinit var backButton: ImageView

    private lateinit var emptyWrap: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CityCardAdapter



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tying the callback to this fragment as lifecycle owner drops it with the fragment. A
        // system back press always removes the fragment, in either mode.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@CityCardListFragment)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.cards_top_bar_background))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTopBar(view)
        emptyWrap = view.findViewById(R.id.city_card_list_empty)
        recyclerView = view.findViewById(R.id.fragment_city_card_list_rv)

        initRV(false)
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.city_card_list_background)
        // An empty listener still makes the view clickable, so taps on the background and top bar
        // are consumed instead of reaching views behind them.
        background.setOnClickListener {}

        topBar = view.findViewById(R.id.city_card_list_top_bar)
        topBar.setOnClickListener {}

        addButton = view.findViewById(R.id.city_card_list_add)
        addButton.setOnClickListener {
            initRV(true)
        }
        backButton = view.findViewById(R.id.city_card_list_back)
        backButton.setOnClickListener {
            initRV(false)
        }
    }

    /**
     * true selects add mode and false selects saved mode. In saved mode with no stored cards, no
     * adapter is built and the list stays hidden behind emptyWrap.
     */
    private fun initRV(handler: Boolean) {
        when (handler) {
            true -> {
                recyclerView.visibility = View.VISIBLE
                backButton.visibility = View.VISIBLE
                addButton.visibility = View.GONE
                emptyWrap.visibility = View.GONE
                setCardList()
            }
            false -> {
                backButton.visibility = View.GONE
                addButton.visibility = View.VISIBLE
                // Preferences are read twice, once for the emptiness check and again for the list
                // handed to the adapter.
                when (preferences.getCityCardArray().isNotEmpty()) {
                    true -> {
                        emptyWrap.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        initAdapter(preferences.getCityCardArray())
                    }
                    false -> {
                        emptyWrap.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun initAdapter(array: ArrayList<CityCard>) {
        // Saved cards go in the first list and the card-type list is empty. A selection passes the
        // row position to addFragment with a new CityCardDetailFragment.
        adapter = CityCardAdapter(object : CityCardAdapter.CityCardListener {
            override fun onCardSelected(position: Int) {
                addFragment(position, CityCardDetailFragment())
            }

        }, array, arrayListOf(), mainActivity!!, mainActivity!!)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    override fun onShown(position: Int) {}

    /**
     * Each JSON object must have every key used below. "id" is read as a string and parsed to Int,
     * and the five field flags are booleans. A missing key throws a JSONException, and a
     * non-numeric id throws a NumberFormatException.
     */
    fun setCardList() {
        val items = arrayListOf<Card>()
        val jsonArray = JSONArray(readJson())

        for (i in 0 until jsonArray.length()) {
            val id = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"))

            val card = Card()
            card.id = id
            card.name = jsonArray.getJSONObject(i).getString("name")
            card.first_name_last_name = jsonArray.getJSONObject(i).getBoolean("first_name_last_name")
            card.number = jsonArray.getJSONObject(i).getBoolean("number")
            card.pesel = jsonArray.getJSONObject(i).getBoolean("pesel")
            card.date_of_birth = jsonArray.getJSONObject(i).getBoolean("date_of_birth")
            card.expiration_date = jsonArray.getJSONObject(i).getBoolean("expiration_date")
            card.partner = jsonArray.getJSONObject(i).getString("partner")
            card.icon = jsonArray.getJSONObject(i).getString("icon")

            items.add(card)
        }
        // Each card is stored at the index given by its id
        val sortedArray: ArrayList<Card> = arrayListOf()
        // The placeholders let each card be written at index id. For example, ids 2, 0, 1 end up
        // at positions 0, 1, 2. Ids must cover 0 to size-1: a repeated id leaves an empty Card()
        // in some slot, and an id at or above size throws IndexOutOfBoundsException.
        for (i in 0 until items.size) {
            sortedArray.add(Card())
        }
        for (i in 0 until items.size) {
            sortedArray[items[i].id] = items[i]
        }
        // The ordered types are saved before display, so stored positions match the adapter
        // positions reported on selection.
        preferences.putCityCardTypeArray(sortedArray)
        initCardAdapter(sortedArray)
    }

    private fun initCardAdapter(array: ArrayList<Card>) {
        // Here the saved-card list is empty and the types fill the second list. A selection opens
        // CityCardAddFragment for that position.
        adapter = CityCardAdapter(object : CityCardAdapter.CityCardListener {
            override fun onCardSelected(position: Int) {
                addFragment(position, CityCardAddFragment())
            }

        }, arrayListOf(), array, mainActivity!!, mainActivity!!)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /**
     * The resource is looked up by name at runtime. If no raw "card_map" exists, getIdentifier
     * returns 0 and openRawResource throws Resources.NotFoundException.
     */
    private fun readJson(): String =
            resources.openRawResource(resources.getIdentifier(
                    "card_map", "raw", mainActivity!!.packageName)).bufferedReader().use { it.readText() }

}
