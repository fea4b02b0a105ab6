/*
 * Lists the points of the shared currentAudioGuide, each with its distance from
 * currentLat/currentLon, plus two buttons that re-sort the list. onViewCreated numbers each
 * point's position by its index in pointArray and then builds the list. Each sort builds a sorted
 * copy and calls initAdapter again, which refreshes the distances and replaces the whole adapter.
 * Selecting a row opens AudioGuideDetailFragment through addFragment.
 */
package pl.renbelio.torun.torunmiasto.fragments.audioguideModul

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentAudioGuide
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon
import pl.renbelio.torun.torunmiasto.models.AudioGuidePoint
import pl.renbelio.torun.torunmiasto.utils.Location

class AudioGuideListPointFragment : BaseFragment() {
    override val layout = R.layout.fragment_audio_point_list

    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var title: TextView
    private lateinit var backButton: ImageButton
    private lateinit var sortNumberButton: ImageButton
    private lateinit var sortDistanceButton: ImageButton

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AudioGuidePointAdapter

    private var audioGuidePointID = -1
    private var audioGuidePoint: AudioGuidePoint? = null

    override fun onShown(position: Int) {
        audioGuidePointID = position
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The last point with a matching idPoint wins. With no match, audioGuidePoint stays null.
        for (point in currentAudioGuide.pointArray!!) {
            if (audioGuidePointID == point.idPoint) {
                audioGuidePoint = point
            }
        }

        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@AudioGuideListPointFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)

        // Init RecyclerView
        recyclerView = view.findViewById(R.id.fragment_audio_point_list_rv)

        try {
            // Positions follow pointArray's stored order and are set only here, so they keep these
            // values after the sort buttons reorder the displayed copy.
            for (i in currentAudioGuide.pointArray!!.indices) {
                currentAudioGuide.pointArray!![i].position = i
            }
        } catch (error: Error) {
        } catch (exception: Exception) {
        }

        initAdapter(currentAudioGuide.pointArray!!)
    }

    /*************** TOP BAR *************/
    private fun initTopBar(v: View) {
        background = v.findViewById(R.id.fragment_audio_point_list_background)
        topBar = v.findViewById(R.id.fragment_audio_point_list_top_bar)
        title = v.findViewById(R.id.fragment_audio_point_list_title)

        backButton = v.findViewById(R.id.fragment_audio_point_list_back)
        backButton.setOnClickListener { removeFragment(this) }

        sortNumberButton = v.findViewById(R.id.fragment_audio_point_list_sort_number)
        sortNumberButton.setOnClickListener {
            try {
                // sortedBy returns a new list, so pointArray keeps its own order while the rows
                // are shown by ascending idPoint.
                initAdapter(currentAudioGuide.pointArray!!.sortedBy { it.idPoint })
            } catch (error: Error) {
            } catch (exception: Exception) {
            }
        }

        sortDistanceButton = v.findViewById(R.id.fragment_audio_point_list_sort_distance)
        sortDistanceButton.setOnClickListener {
            // Points whose distance is null or does not parse get a null key, which sortedBy
            // places first. A stored "0" parses to 0.0 and sorts as nearest.
            try {
                // Sorts on the distance values from the previous initAdapter call, by their number
                // of kilometres ("1.23 km" or "1,23 km"). initAdapter then recomputes them for this
                // sorted list.
                initAdapter(currentAudioGuide.pointArray!!.sortedBy { it.distance?.substringBefore(" ")?.replace(',', '.')?.toDoubleOrNull() })
            } catch (error: Error) {
            } catch (exception: Exception) {
            }
        }
    }

    /*************** ADAPTER *************/
    private fun initAdapter(array: List<AudioGuidePoint>) {
        // DISTANCE
        if (currentLat != 0.0 && currentLon != 0.0)
            // This runs only when neither current coordinate is 0.0. Otherwise every item keeps
            // the distance it already had, or null if none was ever set.
            for (item in array) {
                try {
                    item.distance = when {
                        // Checking the toString form turns a null latitude or longitude into
                        // "null". isDouble rejects that, so such points get "0".
                        isDouble(item.latitude.toString()) && isDouble(item.longitude.toString()) -> {
                            // Dividing by 1000 and labelling the result km treats
                            // measureDistance's result as metres: 1534.0 gives 1.534, formatted as
                            // "1.53 km". String.format uses the default locale, which may instead
                            // write "1,53 km".
                            val distance = Location.measureDistance(
                                currentLat, currentLon, item.latitude!!, item.longitude!!
                            ) / 1000
                            "${String.format("%.2f", distance)} km"
                        }
                        else -> "0"
                    }
                } catch (error: Error) {
                    item.distance = "0"
                } catch (exception: Exception) {
                    item.distance = "0"
                }
            }

        // RECYCLER
        val listener = object : AudioGuidePointAdapter.Listener {
            override fun onSelected(position: Int) {
                addFragment(position, AudioGuideDetailFragment())
            }
        }

        // Every call makes a fresh adapter over a mutable copy of the given list and swaps it in,
        // so sorting rebuilds the whole list rather than updating rows.
        adapter = AudioGuidePointAdapter(listener, array.toMutableList(), mutableListOf(), requireContext())
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /*************** UTILITIES *************/
    /**
     * Is Double
     *
     * @param str String
     * @return Boolean
     */
    fun isDouble(str: String): Boolean {
        return try {
            str.toDouble()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }
}
