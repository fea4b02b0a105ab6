/*
 * Shows the stats screen for the shared current city game: a top bar with a back button and a
 * vertical list of the game's points, reusing AudioGuidePointAdapter. Both the system back press
 * and the back button remove this fragment. initBody writes each point's index into it before the
 * adapter is built. Tapping a row opens CityGameDetailFragment through addFragment with that row's
 * position.
 */
package pl.renbelio.torun.torunmiasto.fragments.gameModul

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentGame
import pl.renbelio.torun.torunmiasto.fragments.audioguideModul.AudioGuidePointAdapter
import pl.renbelio.torun.torunmiasto.models.GamePoint

class CityGameStatsFragment: BaseFragment() {

    override val layout = R.layout.fragment_city_game_stats


    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var backButton: ImageButton

    private lateinit var recyclerView: RecyclerView

    override fun onStart() {
        super.onStart()
        // The status bar colour is set again each time the fragment starts, so it returns after
        // another screen has changed it.
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the callback is tied to this fragment's lifecycle, it only handles back presses
        // while the fragment is started and is removed when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@CityGameStatsFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        initBody(view)
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.city_game_stats_background)
        // The empty click listeners make these views clickable, so taps on them are consumed and
        // do not reach the views underneath.
        background.setOnClickListener { }

        topBar = view.findViewById(R.id.city_game_stats_top_bar)
        topBar.setOnClickListener { }

        backButton = view.findViewById(R.id.city_game_stats_back)
        backButton.setOnClickListener {
            removeFragment(this@CityGameStatsFragment)
        }
    }

    private fun initBody(view: View) {
        recyclerView = view.findViewById(R.id.city_game_stats_rv)

        // currentGame is global state, and its pointArray must not be null here or the !! throws.
        val pointArray = currentGame.pointArray!!
        // Each shared GamePoint gets its list index as its position, so the third point gets 2.
        for(i in pointArray.indices) {
            try {
                pointArray[i].position = i
            } catch(e: Error) {
                initAdapter(currentGame.pointArray!!)
                return
            } catch(e: Exception) {
                initAdapter(currentGame.pointArray!!)
                return
            }
        }

        initAdapter(pointArray)
    }

    private lateinit var adapter: AudioGuidePointAdapter

    private fun initAdapter(array: List<GamePoint>) {
        adapter = AudioGuidePointAdapter(object: AudioGuidePointAdapter.Listener {
            override fun onSelected(position: Int) {
                // The row position from the adapter is passed to addFragment together with a new
                // detail fragment.
                addFragment(position, CityGameDetailFragment())
            }
        }, arrayListOf(), array.toMutableList(), requireContext())

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // The RecyclerView's own size is treated as fixed, so changes to the adapter's items do
        // not trigger a new layout pass.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    override fun onShown(position: Int) { }
}
