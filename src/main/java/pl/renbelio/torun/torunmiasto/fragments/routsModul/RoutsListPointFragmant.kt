/*
 * Shows the route points held in currentAddPoint as a vertical list and lets the user reorder them
 * by id or by distance. Every reorder builds a fresh RoutsPointAdapter from a sorted copy, so the
 * shared list keeps its own order and sorts never stack. Tapping a point with a linked object
 * opens ObjectDetailFragment, and both the back button and the system back press remove this
 * fragment.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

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
import pl.renbelio.torun.torunmiasto.currentAddPoint
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.models.RoutePoint

class RoutsListPointFragmant : BaseFragment() {
    override val layout: Int = R.layout.fragmant_route_list_point
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RoutsPointAdapter
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var title: TextView
    private lateinit var backButton: ImageButton
    private lateinit var sortNumberButton: ImageButton
    private lateinit var sortDistanceButton: ImageButton

    /**
     * Runs on every start, so the status bar color is set again whenever the fragment comes back
     * to the foreground.
     */
    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.settings_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is bound to this fragment's lifecycle, so it intercepts back presses only
        // while the fragment is started and is dropped when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@RoutsListPointFragmant)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize ui elements
        initTopBar(view)

        // recyclerView must be assigned before initAdapter, which sets its layout manager and
        // adapter; the sort listeners set up in initTopBar only run on a click, after this point.
        recyclerView = view.findViewById(R.id.fragmant_route_list_point_rv)
        initAdapter(currentAddPoint)
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.fragmant_route_list_point_background)
        topBar = view.findViewById(R.id.fragmant_route_list_point_top_bar)
        title = view.findViewById(R.id.fragmant_route_list_point_title)
        backButton = view.findViewById(R.id.fragmant_route_list_point_back)
        backButton.setOnClickListener { removeFragment(this) }

        sortNumberButton = view.findViewById(R.id.ffragmant_route_list_point_sort_number)
        sortNumberButton.setOnClickListener {
            try {
                // sortedBy returns a new, stable-sorted list, so currentAddPoint is left untouched
                // and points with equal ids keep their original relative order.
                initAdapter(currentAddPoint.sortedBy { it.id })
            } catch (e: Throwable) {
            }
        }

        sortDistanceButton = view.findViewById(R.id.fragmant_route_list_point_sort_distance)
        sortDistanceButton.setOnClickListener {
            try {
                // The sort always starts from the original order of currentAddPoint, not from the
                // list now shown; for example, distances 3.1, 0.8 and 1.5 are shown as 0.8, 1.5,
                // 3.1.
                initAdapter(currentAddPoint.sortedBy { it.distance })
            } catch (e: Throwable) {

            }
        }
    }

    override fun onShown(position: Int) {
    }

    /**
     * Replaces both the adapter and the layout manager on each call, so the list redraws from the
     * top in the given order; the listener passes a tapped object id on to addFragment.
     */
    private fun initAdapter(array: List<RoutePoint>) {
        adapter = RoutsPointAdapter(object : RoutsPointAdapter.Listener {
            override fun onSelected(objectID: Int) {
                // -1 marks a point with no linked object, or a holder not yet bound.
                if (objectID != -1) {
                    addFragment(objectID, ObjectDetailFragment())
                }
            }
        }, array, requireContext())
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // Fixed size tells RecyclerView that changes to the items do not resize the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }
}
