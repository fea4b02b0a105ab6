/*
 * Shows the partners of one city card type. onShown stores the card id, and onCreate then picks
 * the matching card from stored preferences, so onShown has to run before onCreate. onViewCreated
 * either fetches partners over the network (and caches them), shows the cached list when offline,
 * or shows the no-internet panel. initAdapter keeps only partners whose beneficiaries include the
 * card's partner value and binds them to a vertical RecyclerView.
 */
package pl.renbelio.torun.torunmiasto.fragments.cityCardModul

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.models.Card
import pl.renbelio.torun.torunmiasto.models.CardPartners
import pl.renbelio.torun.torunmiasto.models.CardPartnersList
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CityCardPartnersFragment: BaseFragment() {

    override val layout: Int = R.layout.fragment_city_card_partners
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var title: TextView
    private lateinit var back: ImageView
    private lateinit var adapter: CityCardPartnersAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var noInternet: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var card: Card
    private val client by lazy { RetrofitClient.create("https://www.city-portal.example/exports/mobile/") }
    /**
     * Stays -1 until onShown supplies the id that onCreate matches against each card type's id.
     */
    private var cardPosition = -1

    override fun onShown(position: Int) {
        cardPosition = position
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.cards_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every stored card type is checked, so if several share the id, the last match is kept.
        preferences.getCityCardTypeArray().forEach {
            if (it.id == cardPosition){
                card = it
            }
        }
        // Registered with this fragment as lifecycle owner, so back presses remove this fragment
        // only while it is active.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@CityCardPartnersFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noInternet = view.findViewById(R.id.partners_internet_wrap)
        recyclerView = view.findViewById(R.id.partners_web_rv)
        // initTopBar has to come first because it assigns progressBar and reads card, which the
        // branches below rely on.
        initTopBar(view)
        // Online always fetches fresh data; offline falls back to the cached list; with neither,
        // the no-internet panel replaces the spinner.
        if (AvailableNetwork().verifyAvailableNetwork(mainActivity!!)){
            getPartnerData()
        }else if (preferences.getCityCardsPartnersArray().isNotEmpty()){
            initAdapter(preferences.getCityCardsPartnersArray())
        }else{
            noInternet.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

    private fun initTopBar(view: View){
        background = view.findViewById(R.id.city_card_partners_background)
        // Empty listeners make these views clickable, so taps stop here instead of reaching views
        // underneath.
        background.setOnClickListener {  }
        topBar = view.findViewById(R.id.city_card_partners_top_bar)
        topBar.setOnClickListener {  }
        progressBar = view.findViewById(R.id.progressBarParnbers)
        title = view.findViewById(R.id.city_card_partners_title)
        title.text = card.name
        back = view.findViewById(R.id.city_card_partners_back)
        back.setOnClickListener {
            removeFragment(this)
        }
    }

    private fun getPartnerData(){
        client.getPartner("YOUR_API_USER", "YOUR_API_PASSWORD").enqueue(object : Callback<CardPartners>{
            override fun onResponse(call: Call<CardPartners>, response: Response<CardPartners>) {
                // Only status 200 counts as success; any other code, even another 2xx, shows the
                // no-internet panel.
                if (response.code() == 200){
                    val partners = response.body()!!
                    progressBar.visibility = View.GONE
                    // The list is cached before display, so later offline opens show the most
                    // recent successful result.
                    preferences.putCityCardsPartnersArray(partners.list!!)
                    initAdapter(partners.list!!)
                }else{
                    noInternet.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }

            // Reached on network errors or when the response cannot be processed, not on non-200
            // statuses.
            override fun onFailure(call: Call<CardPartners>, t: Throwable) {
                noInternet.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        })
    }

    private fun initAdapter(array: ArrayList<CardPartnersList>) {
        val listener = object : CityCardPartnersAdapter.Listener{
            // Selecting a partner does nothing here.
            override fun onSelected(position: Int) {

            }
        }
        val partnersArray = arrayListOf<CardPartnersList>()

        // For example, if the card's partner is A, a partner with beneficiaries [A, B] is shown;
        // one with [A, A] is added twice, once per match.
        for (i in 0 until array.size) {
            array[i].beneficiaries!!.forEach {
                if (it == card.partner) {
                    partnersArray.add(array[i])
                }
            }
        }

        adapter = CityCardPartnersAdapter(listener, partnersArray, requireContext())
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = manager
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

    }

}
