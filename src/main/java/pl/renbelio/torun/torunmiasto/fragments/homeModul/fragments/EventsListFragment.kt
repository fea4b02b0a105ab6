/*
 * Shows a scrollable list of events and lets the user narrow it by title search, by categories
 * picked in a panel that slides up, or by a day picked in a calendar panel that slides down. Each
 * filter starts again from getEvents() and rebuilds the list through initAdapter, so filters never
 * stack on one another. The panel flags, the select-all state, the category list and both adapters
 * live in the companion object, so every instance shares them and they outlive a single view.
 * onViewCreated wires every control once, and the sort button reads the category list that
 * initCategoriesAdapter builds.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeCategoryAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeVerticalAdapter
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class EventsListFragment : BaseFragment() {

    override val layout = R.layout.fragment_event_list

    /**
     * Sets select back to true so the next category rebuild marks every category as chosen, and
     * sets isOpen to false so the next filter tap takes the up panel's closed state as its input;
     * isOpenCalendar is left as it was.
     */
    override fun onShown(position: Int) {
        Log.e(TAG, "onShown")
        select = true
        isOpen = false
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        setStatusColor(resources.getColor(R.color.event_top_bar_background))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as the lifecycle owner, so the callback is active only
        // while the fragment is at least started; while active, every back press goes to
        // removeFragment.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@EventsListFragment)
            }
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Steps run in this order because each one looks up views with requireView(), which is
        // available only once the view exists; initAdapter(getEvents()) shows the full list before
        // any filter is applied.
        initTopBar()
        initSlideUp()
        initAdapter(getEvents())
        initCategoriesAdapter()
        initSearchView()
        initCalendar()
        initSlideDown()
    }

    private fun initTopBar() {

        // An empty listener makes this view clickable, so taps on it are consumed here and never
        // reach views stacked behind the fragment.
        requireView().findViewById<ConstraintLayout>(R.id.event_list_background).setOnClickListener {
            //Empty
        }

        requireView().findViewById<FrameLayout>(R.id.event_list_top_bar).setOnClickListener {
            //Empty
        }

        requireView().findViewById<ImageButton>(R.id.event_list_filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard(this@EventsListFragment)
                // The handler receives the current flag and the three panel views, and its
                // returned value replaces isOpen, so the flag follows whatever state the handler
                // reports.
                isOpen = ViewUtil.slideUpPanelHandler(
                    isOpen,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_up),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_up),
                    requireView().findViewById<FrameLayout>(R.id.event_list_view_background_up)
                )
            }
        })

        requireView().findViewById<ImageButton>(R.id.event_list_btn_calendar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard(this@EventsListFragment)
                isOpenCalendar = ViewUtil.slideDownPanelHandler(
                    isOpenCalendar,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_down),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_down),
                    requireView().findViewById<FrameLayout>(R.id.event_list_background_down)
                )
            }
        })
    }

    private fun initSearchView() {
        // Tapping anywhere on the collapsed search view expands it, instead of only the search
        // icon doing so.
        requireView().findViewById<SearchView>(R.id.event_list_search).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<SearchView>(R.id.event_list_search).isIconified = false
            }
        })
        //Search view
        requireView().findViewById<SearchView>(R.id.event_list_search).queryHint = getString(R.string.search_bar_text)
        requireView().findViewById<SearchView>(R.id.event_list_search).setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            // Filters the full event list on every keystroke by a case-insensitive title
            // substring, so any category or date filter is dropped. An empty query matches every
            // title, which brings back the whole list. Titles are taken as non-null. Returning
            // false leaves SearchView's own handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                val setTemp = ArrayList<Event>()
                val temp = getEvents().filter { it.title!!.contains(newText, ignoreCase = true) }
                setTemp.addAll(temp)
                initAdapter(setTemp)
                return false
            }
            // Same filter as onQueryTextChange, with the keyboard also hidden once the query is
            // submitted.
            override fun onQueryTextSubmit(query: String): Boolean {
                val setTemp = ArrayList<Event>()
                val temp = getEvents().filter { it.title!!.contains(query, ignoreCase = true) }
                setTemp.addAll(temp)
                initAdapter(setTemp)
                hideKeyboard(this@EventsListFragment)
                return false
            }
        })
    }

    private fun initSlideUp() {
        requireView().findViewById<Button>(R.id.event_list_sort_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val toFilter = ArrayList<Event>()
                val events = getEvents()
                // Index 0 is the select-all entry and is skipped, so only real categories add
                // events. If none is selected, the list comes out empty. Matching is a
                // case-sensitive substring test on the event's category string, so an event that
                // lists two selected categories is added twice.
                for (index in 0 until arrayCategory.size) {
                    if (index != 0) {
                        if (arrayCategory[index].isSelect) {
                            events.forEach {
                                if (it.category.toString().contains(arrayCategory[index].name, ignoreCase = false)) {
                                    toFilter.add(it)
                                }
                            }
                        }
                    }
                }
                val setTemp = ArrayList<Event>()
                // Removes those repeats by id. Example: with "a" and "b" selected, an event whose
                // category is "a;b;" is added once per category and kept once here.
                val temp = toFilter.distinctBy { it.id }
                setTemp.addAll(temp)
                initAdapter(setTemp)
                isOpen = ViewUtil.slideUpPanelHandler(
                    isOpen,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_up),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_up),
                    requireView().findViewById<FrameLayout>(R.id.event_list_view_background_up)
                )
            }
        })

        requireView().findViewById<Button>(R.id.event_list_clear_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // select must be true before initCategoriesAdapter, because getEventCategory
                // copies it into every new entry, so the rebuilt list comes back with every
                // category selected.
                select = true
                initAdapter(getEvents())
                initCategoriesAdapter()
                isOpen = ViewUtil.slideUpPanelHandler(
                    isOpen,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_up),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_up),
                    requireView().findViewById<FrameLayout>(R.id.event_list_view_background_up)
                )
            }
        })

        requireView().findViewById<FrameLayout>(R.id.event_list_view_background_up).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                isOpen = ViewUtil.slideUpPanelHandler(
                    isOpen,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_up),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_up),
                    requireView().findViewById<FrameLayout>(R.id.event_list_view_background_up)
                )
            }
        })
    }


    private fun initAdapter(array: ArrayList<Event>) {
        // Each call builds a new adapter and layout manager instead of updating the old ones, and
        // stores the shown list in currentEventArray. The listener passes the tapped position to
        // addFragment along with a new EventDetailFragment.
        currentEventArray = array
        adapter = HomeVerticalAdapter(
            object : HomeVerticalAdapter.Listener {
                override fun onSelected(position: Int) {
                    hideKeyboard(this@EventsListFragment)
                    addFragment(position, EventDetailFragment())
                }
            },
            ArrayList(),
            currentEventArray,
            ArrayList(),
            ArrayList(),
            ArrayList(),
            requireContext()
        )

        var layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.event_list_rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.event_list_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.event_list_rv).adapter = adapter
        Log.e("size", currentEventArray.size.toString())
    }

    private fun initCategoriesAdapter() {
        // Rebuilds the categories from the current events, then binds a new adapter that holds the
        // same list the click handler changes.
        arrayCategory = getEventCategory()
        categoryAdapter = HomeCategoryAdapter(object : HomeCategoryAdapter.Listener {
            override fun onCategorySelected(position: Int) {
                // A real category only flips its own flag, with no rebuild and no adapter
                // notification from here. Tapping select-all flips its flag, copies the result
                // into select, and rebuilds the whole list so every entry takes on that state.
                if (position != 0) {
                    arrayCategory[position].isSelect = !arrayCategory[position].isSelect
                } else {
                    arrayCategory[0].isSelect = !arrayCategory[0].isSelect
                    if (arrayCategory[0].isSelect) {
                        select = true
                    } else {
                        select = false
                    }
                    initCategoriesAdapter()
                }
            }
        }, arrayCategory, requireContext())
        var layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.event_list_cat_rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.event_list_cat_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.event_list_cat_rv).adapter = categoryAdapter
    }

    /**
     * Category strings are joined with no separator after the select-all label, split on ";", then
     * deduplicated. Example: "a;b;" and "b;c;" give "label;a;b;b;c;", which splits to label, a, b,
     * b, c and an empty string, and dedupes to label, a, b, c and the empty string. The empty token
     * is dropped.
     */
    private fun getEventCategory(): ArrayList<Categories> {
        var arrayCategory = ArrayList<Categories>()
        var categoryList = ""
        getEvents().forEach { categoryList += it.category }
        var category = (getString(R.string.selectAll) + ";" + categoryList).split(";").distinct()
        for (index in 0 until category.size) {
            // An entry's id is its position in the deduplicated token list, so dropped blank
            // tokens leave gaps in the ids.
            if (category[index] != "" && category[index] != " " && category[index].isNotEmpty()) {
                // The first distinct token is the select-all label.
                if (index == 0) {
                    // The label comes from the string resource again rather than from the token,
                    // so the select-all entry always shows that text.
                    arrayCategory.add(Categories(index, getString(R.string.selectAll), select, ""))
                } else {
                    arrayCategory.add(Categories(index, category[index], select, ""))
                }
            }
        }
        return arrayCategory
    }

    private fun initSlideDown() {
        requireView().findViewById<FrameLayout>(R.id.event_list_background_down).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                isOpenCalendar = ViewUtil.slideDownPanelHandler(
                    isOpenCalendar,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_down),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_down),
                    requireView().findViewById<FrameLayout>(R.id.event_list_background_down)
                )
            }
        })

        // An empty listener keeps taps on the panel itself from reaching the background behind it,
        // whose tap closes the panel.
        requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_down).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //Empty
            }
        })

        requireView().findViewById<TextView>(R.id.event_list_clear_calendar_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Resets the list, the category selection and the calendar listener, then hands
                // the down panel to its handler. select has to be set first for the same reason as
                // in the up panel's clear button.
                select = true
                initAdapter(getEvents())
                initCategoriesAdapter()
                initCalendar()
                isOpenCalendar = ViewUtil.slideDownPanelHandler(
                    isOpenCalendar,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_down),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_down),
                    requireView().findViewById<FrameLayout>(R.id.event_list_background_down)
                )
            }
        })
    }

    private fun initCalendar() {
        // The listener gets a zero-based month, so one is added and month and day are padded to
        // two digits. Example: month 2 and day 5 give year-03-05. Events count as matching when
        // their dataOd text contains that string.
        requireView().findViewById<CalendarView>(R.id.event_list_calendar).setOnDateChangeListener { calendarView, year, month, day ->
            var dateToSearch = "$year-${
            if ((month + 1) < 10) {
                "0" + (month + 1)
            } else {
                (month + 1).toString()
            }
            }-${
            if ((day) < 10) {
                "0" + (day)
            } else {
                (day).toString()
            }
            }"
            var toShow = getEvents().filter { it.dataOd.toString().contains(dateToSearch, ignoreCase = true) }
            // On a match, only the matching events are shown and the panel is handed to its
            // handler. With no match, the full list comes back, a toast is shown and the panel
            // flag is left unchanged.
            if (toShow.isNotEmpty()) {
                initAdapter(ArrayList(toShow))
                isOpenCalendar = ViewUtil.slideDownPanelHandler(
                    isOpenCalendar,
                    requireView().findViewById<LinearLayout>(R.id.event_list_setting_panel_down),
                    requireView().findViewById<RelativeLayout>(R.id.event_list_view_wrap_down),
                    requireView().findViewById<FrameLayout>(R.id.event_list_background_down)
                )
            } else {
                initAdapter(getEvents())
                Toast.makeText(requireContext(), getString(R.string.calendar_no), Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Companion fields are static, so every instance of this fragment shares them and they keep
     * their values when the view is rebuilt. Both lateinit adapters are set only by initAdapter
     * and initCategoriesAdapter.
     */
    companion object {
        private lateinit var categoryAdapter: HomeCategoryAdapter
        private val TAG = EventsListFragment::class.java.simpleName
        private var isOpen: Boolean = false
        private var isOpenCalendar: Boolean = false
        private var select = true
        private var currentEventArray = ArrayList<Event>()
        private var arrayCategory = ArrayList<Categories>()
        private lateinit var adapter: HomeVerticalAdapter
    }
}
