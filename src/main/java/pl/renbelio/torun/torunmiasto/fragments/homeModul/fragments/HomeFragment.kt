/*
 * Home screen with a news pager and an events list, both read from preferences; a selection opens
 * its detail or list screen on top through addFragment.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeHorizontalAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeVerticalAdapter
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class HomeFragment : BaseFragment() {

    override val layout = R.layout.fragment_home

    companion object {
        private val TAG = HomeFragment::class.java.simpleName
    }

    override fun onShown(position: Int) {
        Log.i(TAG, "onShown")
    }

    /**
     * The status colour is set again each time this fragment starts, because the map screens set
     * their own colour.
     */
    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.colorPrimary))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initNewsPager()
        initEventsAdapter()
    }

    private fun initNewsPager() {
        val news = getNews()
        val pager = requireView().findViewById<ViewPager>(R.id.home_news_pager)
        // mainActivity!! throws if the host isn't MainActivity.
        ViewUtil.setPagerHeight(pager, requireContext(), mainActivity!!)
        // The pager gets all stored news and an empty second list.
        pager.adapter = HomeHorizontalAdapter(object : HomeHorizontalAdapter.Listener {
            // Any other page index picks news in list order, so 2 opens news[2] by its id; an
            // index past the list does nothing, and a null id throws.
            override fun onSelected(id: Int) {
                // The adapter reports the page; page 5 is the "more" tile.
                if (id == 5) addFragment(0, NewsListFragment())
                else news.getOrNull(id)?.let { addFragment(it.id!!, NewsDetailFragment()) }
            }
        }, news, ArrayList(), requireContext())
    }

    private fun initEventsAdapter() {
        requireView().findViewById<TextView>(R.id.home_events_more).setOnClickListener {
            addFragment(0, EventsListFragment())
        }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.home_events_rv)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Only the events list is filled; the other four lists passed are empty.
        recyclerView.adapter = HomeVerticalAdapter(object : HomeVerticalAdapter.Listener {
            override fun onSelected(position: Int) {
                // The adapter reports the event's id.
                addFragment(position, EventDetailFragment())
            }
        }, ArrayList(), getEvents(), ArrayList(), ArrayList(), ArrayList(), requireContext())
    }
}
