/*
 * Shows a scrollable list of news items with a search box and a slide-up panel for choosing sort
 * order and categories. Items come from getNews(). Search filters them by title, and the panel's
 * apply button filters them by category. Every path ends in initAdapter, which records the
 * unsorted list, orders it by the current sort mode and installs a new adapter. All state lives in
 * the companion object, so every instance of this fragment shares it and it outlives a view.
 * onShown resets that state. The init methods call requireView(), so they must run after the view
 * exists.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeCategoryAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.HomeVerticalAdapter
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class NewsListFragment:BaseFragment() {


    public override val layout: Int get() {
        return R.layout.fragment_news_list
    }

    /**
     * Companion fields are static, so a second instance or a recreated view starts with whatever
     * sort, selection and panel state the last one left behind.
     */
    companion object {
        private val TAG = NewsListFragment::class.java.simpleName!!

        private lateinit var adapter: HomeVerticalAdapter
        private lateinit var categoryAdapter: HomeCategoryAdapter

        /**
         * Holds whether the slide-up panel is open. Every toggle passes it to
         * ViewUtil.slideUpPanelHandler and stores the returned value, so it must not be changed
         * anywhere else.
         */
        private var isOpen = false
        /**
         * 1 sorts by created ascending, 2 by created descending, 3 by title. Any other value keeps
         * the input order.
         */
        private var sort = 2
        /**
         * This is the isSelect value every category gets when getNewsCategory rebuilds the list.
         * Only the select-all entry changes it; the clear button and onShown reset it.
         */
        private var select = true
        /**
         * Holds the last list passed to initAdapter, before sorting, so the sort buttons re-sort
         * the current search or filter result rather than all news.
         */
        private var currentNewsArray:ArrayList<News> = ArrayList()
        /**
         * Index 0 is the select-all entry; category filtering skips it.
         */
        private var arrayCategory:ArrayList<Categories> = ArrayList()
    }

    /**
     * Resets only the fields. It rebuilds no adapter and restyles no sort button, so the screen
     * keeps its look until those are refreshed.
     */
    override fun onShown(position: Int) {
        Log.i(TAG, "onShown")
        sort = 2
        select = true
        isOpen = false
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        setStatusColor(resources.getColor(R.color.news_top_bar_background))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This callback is only active while this fragment is at least started.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back removes this fragment through removeFragment instead of the default back
                // handling.
                removeFragment(this@NewsListFragment)
            }
        }
        activity?.onBackPressedDispatcher?.addCallback(this, callback)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initTopBar and initSlideUp only attach listeners. The news list is built first, with the
        // full list and whatever sort is stored, and then the category list from the current
        // select value.
        initTopBar()
        initSlideUp()
        initAdapter(getNews())
        initCategoriesAdapter()
        initSearchView()
    }

    private fun initTopBar() {
        // Empty listeners consume clicks on these views
        requireView().findViewById<ConstraintLayout>(R.id.news_list_background).setOnClickListener{}

        requireView().findViewById<FrameLayout>(R.id.news_list_top_bar).setOnClickListener {  }

        // Hides the keyboard before toggling the panel so it doesn't cover the panel.
        requireView().findViewById<ImageButton>(R.id.news_list_filter).setOnClickListener {
            hideKeyboard(this)
            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }
    }

    /**
     * Called again after every search, filter, sort and clear. Each call replaces the adapter
     * instead of updating the old one.
     */
    private fun initAdapter(array: ArrayList<News>) {
        currentNewsArray = array

        // sortedBy and sortedByDescending return new lists, so currentNewsArray stays unsorted.
        // Example: created values 3,1,2 become 3,2,1 with sort 2 and 1,2,3 with sort 1. The else
        // branch passes the same list object through.
        val newNewsArray = when(sort){
            1 -> {
                array.sortedBy { it.created }
            }
            2 -> {
                array.sortedByDescending { it.created }
            }
            3 -> {
                array.sortedBy { it.title }
            }
            else -> {
                array
            }
        }


        adapter = HomeVerticalAdapter(
            object : HomeVerticalAdapter.Listener {
                override fun onSelected(position: Int) {
                    // The position comes from the adapter, which holds the sorted list, not
                    // getNews().
                    hideKeyboard(this@NewsListFragment)
                    addFragment(position, NewsDetailFragment())
                }
            },
            newNewsArray,
            ArrayList(),
            ArrayList(),
            ArrayList(),
            ArrayList(),
            requireContext()
        )

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.news_list_rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.news_list_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.news_list_rv).adapter = adapter
        Log.e("size",currentNewsArray.size.toString())
    }

    private fun initSearchView() {
        // Tapping anywhere on the collapsed search view expands it for typing.
        requireView().findViewById<SearchView>(R.id.news_list_search).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.news_list_search).isIconified = false
        }
        requireView().findViewById<SearchView>(R.id.news_list_search).queryHint = getString(R.string.search_bar_text)
        requireView().findViewById<SearchView>(R.id.news_list_search).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Always searches the full getNews() list, so a search ignores any category filter but
            // keeps the current sort. The match is a case-insensitive substring test on the title.
            // An item with a null title throws from the !! check. Returning false lets SearchView
            // run its default submit handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                val collection: MutableCollection<News> = ArrayList()

                val newsSearched = arrayListOf<News>()

                getNews().forEach {item->
                    if (item.title!!.contains(query,ignoreCase = true)) {
                        collection.add(item)
                    }
                }
                newsSearched.addAll(collection)
                initAdapter(newsSearched)

                hideKeyboard(this@NewsListFragment)
                return false
            }

            // Runs the same filter on every keystroke without hiding the keyboard. An empty query
            // matches every title, so clearing the box brings back the full list.
            override fun onQueryTextChange(query: String): Boolean {
                val collection: MutableCollection<News> = ArrayList()

                val newsSearched = arrayListOf<News>()

                getNews().forEach {item->
                    if (item.title!!.contains(query,ignoreCase = true)) {
                        collection.add(item)
                    }
                }
                newsSearched.addAll(collection)
                initAdapter(newsSearched)

                return false
            }
        })
    }

    private fun initSlideUp(){


        // Applies the category filter. It starts from all news, skips index 0 and adds each item
        // whose category text contains the name of a selected category. The test is case-sensitive
        // and matches substrings, so a selected "Art" also matches "Arts;". If nothing is
        // selected, the list comes out empty.
        requireView().findViewById<Button>(R.id.news_list_slide_sort_button).setOnClickListener {

            val newsSelected = arrayListOf<News>()
            val allNews = getNews()

            arrayCategory.forEachIndexed { index, item ->
                if (index != 0)
                    if (item.isSelect){
                        allNews.forEach {news->
                            if (news.category.toString().contains(item.name,false)){
                                newsSelected.add(news)
                            }
                        }
                    }
            }

            // An item that matches several selected categories is added once per match. For
            // example, "A;B;" with both A and B selected is added twice, and distinctBy on id
            // keeps only the first copy.
            val newsFiltered = ArrayList(
                newsSelected.distinctBy{ it.id }
            )

            initAdapter(newsFiltered)

            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }

        requireView().findViewById<Button>(R.id.news_list_slide_clear_button).setOnClickListener {
            // Marks the newest-first button as active, which matches sort = 2 below.
            setUISortButtons(requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button))
            sort = 2
            select = true
            initAdapter(getNews())
            // Because select is true again, the rebuilt categories all start selected, which
            // discards any earlier toggles.
            initCategoriesAdapter()
            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }

        requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).setOnClickListener {
            setUISortButtons(it)
            sort  = 1
            // Re-sorts the current result, so an active search or category filter is kept.
            initAdapter(currentNewsArray)

            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }

        requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).setOnClickListener {
            setUISortButtons(it)
            sort  = 2
            initAdapter(currentNewsArray)

            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }

        requireView().findViewById<Button>(R.id.news_list_slide_name_button).setOnClickListener {
            setUISortButtons(it)
            sort  = 3
            initAdapter(currentNewsArray)

            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }

        // Tapping the dimmed background toggles the panel, which closes it while it is open.
        requireView().findViewById<FrameLayout>(R.id.news_list_slide_background).setOnClickListener {
            isOpen = ViewUtil.slideUpPanelHandler(isOpen, requireView().findViewById<LinearLayout>(R.id.news_list_slide_wrap_wrap),requireView().findViewById<RelativeLayout>(R.id.news_list_slide_wrap),requireView().findViewById<FrameLayout>(
                R.id.news_list_slide_background
            ))
        }
    }

    /**
     * Rebuilds the categories from getNews() each time, so every entry takes the current select
     * value and earlier per-category toggles are lost.
     */
    private fun initCategoriesAdapter(){
        arrayCategory = getNewsCategory()

        categoryAdapter = HomeCategoryAdapter(
            object : HomeCategoryAdapter.Listener{
                override fun onCategorySelected(position: Int) {
                    // Select-all flips its flag, copies it into select and rebuilds the list, so
                    // every category follows. Example: select true, tap 0, select becomes false
                    // and all entries come back unselected.
                    if (position == 0){
                        arrayCategory[0].isSelect = !arrayCategory[0].isSelect
                        select = arrayCategory[0].isSelect
                        initCategoriesAdapter()
                    }else{
                        // Other entries only flip their flag in arrayCategory, which the apply
                        // button reads later. The position is used as a list index, not matched
                        // against the ids from getNewsCategory, and the two can differ where ids
                        // have gaps.
                        arrayCategory[position].isSelect = !arrayCategory[position].isSelect
                    }
                }
            },
            arrayCategory,
            requireContext())

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.news_list_slide_rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.news_list_slide_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.news_list_slide_rv).adapter = categoryAdapter
    }

    /**
     * Builds the category entries by joining every news category string with no separator and
     * splitting on ";", so each category string must end with ";" or its last name fuses with the
     * next one's first. Split indices become the ids, so ids have gaps where blank pieces are
     * skipped. Example: "A;B;" and "C;" give "A;B;C;", split after the select-all label to
     * [label,"A","B","C",""], which yields select-all(0), A(1), B(2), C(3).
     */
    private fun getNewsCategory():ArrayList<Categories> {
        val array = arrayListOf<Categories>()
        var categoryName = ""
        getNews().forEach {
            categoryName += it.category
        }

        // distinct runs before indexing, so a name repeated across items appears only once.
        val listOfCategory = (getString(R.string.selectAll) + ";" + categoryName).split(";").distinct()

        for (i in listOfCategory.indices) {
            val text = listOfCategory[i]
            // Skips empty pieces and a single space. A piece with a leading space, such as " B"
            // from "A; B;", is kept with its space. After this test the length check always
            // passes.
            if (text != "" && text != " ") {
                if (text.length > 0) {
                    // The piece at split index 0 is the select-all label.
                    if (i == 0){
                        array.add(Categories(0, getString(R.string.selectAll),select, ""))
                    }else{
                        array.add(Categories((i), text, select, ""))
                    }

                }
            }
        }

        return array
    }

    /**
     * Styles the given button as active, with the enabled background and white text, and the other
     * two as outlined with the accent colour. Each button is matched by reference against
     * findViewById, so a view that isn't one of these three leaves every style unchanged.
     */
    private fun setUISortButtons(view:View?){

        if (view == requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button)){

            requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).background = resources.getDrawable(R.drawable.background_planer_enable)
            requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).setTextColor(resources.getColor(R.color.white))

            requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).background = resources.getDrawable(R.drawable.background_button_stroke)
            requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).setTextColor(resources.getColor(R.color.colorAccent))

            requireView().findViewById<Button>(R.id.news_list_slide_name_button).background = resources.getDrawable(R.drawable.background_button_stroke)
            requireView().findViewById<Button>(R.id.news_list_slide_name_button).setTextColor(resources.getColor(R.color.colorAccent))

        }else if (view == requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button)){

            requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).background = resources.getDrawable(R.drawable.background_button_stroke)
            requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).setTextColor(resources.getColor(R.color.colorAccent))

            requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).background = resources.getDrawable(R.drawable.background_planer_enable)
            requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).setTextColor(resources.getColor(R.color.white))

            requireView().findViewById<Button>(R.id.news_list_slide_name_button).background = resources.getDrawable(R.drawable.background_button_stroke)
            requireView().findViewById<Button>(R.id.news_list_slide_name_button).setTextColor(resources.getColor(R.color.colorAccent))
        }else if (view == requireView().findViewById<Button>(R.id.news_list_slide_name_button)){

            requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).background = resources.getDrawable(R.drawable.background_button_stroke)
            requireView().findViewById<Button>(R.id.news_list_slide_date_od_btn_button).setTextColor(resources.getColor(R.color.colorAccent))

            requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).background = resources.getDrawable(R.drawable.background_button_stroke)
            requireView().findViewById<Button>(R.id.news_list_slide_date_do_btn_button).setTextColor(resources.getColor(R.color.colorAccent))

            requireView().findViewById<Button>(R.id.news_list_slide_name_button).background = resources.getDrawable(R.drawable.background_planer_enable)
            requireView().findViewById<Button>(R.id.news_list_slide_name_button).setTextColor(resources.getColor(R.color.white))

        }
    }
}
