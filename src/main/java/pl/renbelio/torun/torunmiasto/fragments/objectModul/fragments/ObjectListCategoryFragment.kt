/*
 * Shows a two-level category browser: the first level lists top categories gathered from the
 * objects returned by getObject, and choosing one replaces the list with the categories whose
 * top-category text contains that name. Both levels rebuild the RecyclerView through initAdapter.
 * Each list builder saves its list to preferences and to the shared filterArray, which the search
 * view filters by a case-insensitive name match. isOpen records which level is shown: the back
 * callback and the back button return to the top level, and a back press at the top level replaces
 * this screen with HomeFragment.
 */
package pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.CategoryAdapter
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.utils.StringUtil

class ObjectListCategoryFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_object_category_list
    /**
     * False while the top-category list is shown, true while the subcategories of one top category
     * are shown; onSelected, setTopBar and the back handling all branch on it.
     */
    private var isOpen = false

    companion object {
        private val TAG: String = ObjectListCategoryFragment::class.java.simpleName

        /**
         * These live in the companion object, so every instance shares them and they outlive the
         * view.
         */
        var filterArray: List<Categories> = arrayListOf()
        /**
         * Replaced by a new CategoryAdapter on every initAdapter call.
         */
        private lateinit var adapter: CategoryAdapter
    }

    override fun onShown(position: Int) {
        Log.i(TAG, "onShown")
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        setStatusColor(resources.getColor(R.color.guide_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { a ->
            a.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // At the second level a back press restores the top list and title, as the
                    // back button does in setTopBar.
                    if (isOpen) {
                        initAdapter(getTopCategory())
                        requireView().findViewById<TextView>(R.id.object_category_list_title)
                            .text = getString(R.string.nav_title_guide)
                        isOpen = false
                        setTopBar()
                    } else {
                        replaceFragment(0, HomeFragment())
                    }
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar()
        // getTopCategory also sets filterArray, so a search run before any selection matches top
        // categories.
        initAdapter(getTopCategory())
        setTopBar()
        initSearchView()
        getTopCategory()
    }

    private fun initSearchView() {
        requireView().findViewById<SearchView>(R.id.object_category_list_search)
            .setOnClickListener {
                requireView().findViewById<SearchView>(R.id.object_category_list_search).isIconified =
                    false
            }
        requireView().findViewById<SearchView>(R.id.object_category_list_search).queryHint =
            getString(R.string.search_bar_text)
        requireView().findViewById<SearchView>(R.id.object_category_list_search)
            .setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
                // filterArray holds the list of the level being shown, so a query only matches
                // within that level. An empty query keeps every entry, because contains("") is
                // true.
                override fun onQueryTextSubmit(str: String): Boolean {
                    initAdapter(filterArray.filter {
                        it.name.contains(
                            str,
                            true
                        )
                    })
                    hideKeyboard(this@ObjectListCategoryFragment)
                    // Returning false leaves the default handling to the SearchView.
                    return false
                }

                override fun onQueryTextChange(str: String): Boolean {
                    initAdapter(filterArray.filter {
                        it.name.contains(
                            str,
                            true
                        )
                    })
                    return false
                }
            })
    }

    private fun initTopBar() {
        // Swallow clicks so they do not reach views underneath
        requireView().findViewById<ConstraintLayout>(R.id.object_category_list_background)
            .setOnClickListener {}
        requireView().findViewById<FrameLayout>(R.id.object_category_list_top_bar)
            .setOnClickListener {}
        requireView().findViewById<ImageButton>(R.id.object_category_list_map)
            .setOnClickListener {
                addFragment(-1, ObjectMapFragment())
            }
    }

    private fun setTopBar() {
        // The back button is shown only at the second level.
        requireView().findViewById<ImageButton>(R.id.object_category_list_back).visibility =
            if (isOpen) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.object_category_list_back)
            .setOnClickListener {
                initAdapter(getTopCategory())
                requireView().findViewById<TextView>(R.id.object_category_list_title).text =
                    getString(R.string.nav_title_guide)
                isOpen = false
                setTopBar()
            }
    }

    private fun initAdapter(array: List<Categories>) {
        adapter = CategoryAdapter(object : CategoryAdapter.Listener {
            override fun onSelected(position: Int) {
                // At the top level the selected id is looked up in the list that getTopCategory
                // saved. The !! throws if no saved entry has that id.
                if (!isOpen) {
                    val category =
                        getCategory("eoVxH4fdgrtg369ONDQnZdpur").firstOrNull { position == it.id }!!
                            .name
                    requireView().findViewById<TextView>(R.id.object_category_list_title).text =
                        if (category.length > 18) category.substring(0, 18) + "..." else category
                    initAdapter(getCategories(category))
                    isOpen = true
                    setTopBar()
                } else {
                    // Only the second level opens the object list, passing on the value the
                    // adapter gave to onSelected.
                    addFragment(position, ObjectListFragment())
                }
                // The keyboard is hidden after a selection at either level.
                hideKeyboard(this@ObjectListCategoryFragment)
            }
        }, array, requireContext())

        val layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )
        requireView().findViewById<RecyclerView>(R.id.object_category_list_rv).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.object_category_list_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.object_category_list_rv).adapter = adapter
    }

    private fun getCategories(name: String): List<Categories> {
        val objectsList = getObject()
        val itemList = arrayListOf<Categories>()
        // Every object's category string is joined with no separator and split on ';'. For example
        // "a;b;" and "b;c;" give "a;b;b;c;", which distinct turns into [a, b, c, ""].
        val array = objectsList.joinToString(separator = "") { it.category.orEmpty() }.split(";").distinct()
        var topCategories = ""


        itemList.clear()
        // Each id is the index i in the distinct list, so blank entries that are skipped leave
        // gaps in the ids.
        for (i in array.indices) {
            // "[]" stands for no top category, so a category without one is in no group
            topCategories = "[]"
            // Takes the top categories of the last object that has this category
            for (item in objectsList) {
                if (item.category.toString().split(";").contains(array[i])) {
                    if(item.topcategory != null) {
                        item.topcategory!!.replace(";", " #")
                        // topCategories becomes the string form of the list, such as "[x, y]".
                        // StringUtil.normalizeStringChar is applied to it before it is stored on
                        // the Categories entry.
                        topCategories = item.topcategory!!.split(";").distinct().toString()
                    }
                }

            }
            // Entries that are empty or a single space are not added.
            if (array[i] == "" || array[i] == " ") {

            } else itemList.add(
                Categories(
                i, array[i], false, StringUtil.normalizeStringChar(topCategories)
            )
            )
        }

        // The full subcategory list is saved before it is narrowed to the chosen top category.
        preferences.putCategoryArray("eoVxH4fdVqnp369ONDQnZdpur", itemList)
        // This is a substring match ignoring case, so the chosen name also matches any
        // top-category text that contains it.
        filterArray = itemList.filter { it.topCategory.contains(name, true)}
        return filterArray
    }

    private fun getTopCategory(): ArrayList<Categories> {
        val objectsList = getObject()
        val itemList = arrayListOf<Categories>()
        // Top categories are collected the same way as in getCategories, but from each object's
        // topcategory string.
        val array =
            objectsList.joinToString(separator = "") { it.topcategory.orEmpty() }.split(";").distinct()
        for (i in array.indices) {
            // Entries that are empty or a single space are skipped, so their indices are not used
            // as ids.
            if (array[i] == "" || array[i] == " ") {

            } else if (array[i].isNotEmpty()) {
                itemList.add(Categories(i, array[i], false, ""))
            }
        }
        // onSelected reads this saved list to turn a selected id back into a top-category name.
        preferences.putCategoryArray("eoVxH4fdgrtg369ONDQnZdpur", itemList)
        // The unfiltered top list becomes the search source again whenever the top level is
        // rebuilt.
        filterArray = itemList
        return itemList
    }
}
