/*
 * Shows the objects of one guide category as a vertical, searchable list, with buttons to go back
 * or to open the category on a map. onShown stores the category id, and onViewCreated looks that
 * id up among the categories to take its name as the title. It then keeps each object whose
 * semicolon-separated category field contains that name, storing them in objectsArray. Each search
 * rebuilds the adapter from a filtered copy of that list, and taps on rows, the map button and
 * back hand control to the BaseFragment add and remove helpers.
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
import java.io.IOException
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.adapters.ObjectVerticalAdapter
import pl.renbelio.torun.torunmiasto.models.Object

class ObjectListFragment() : BaseFragment() {

    override val layout: Int = R.layout.fragment_object_list
    private lateinit var mapButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var searchView: SearchView
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: ObjectVerticalAdapter
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var title: TextView

    /**
     * Stays -1 until onShown runs; onViewCreated compares it with category ids, so the id has to
     * arrive before the view is built.
     */
    private var categoryID: Int = -1
    private var categoryTitle: String = ""
    private val filterArray = ArrayList<Object>()
    /**
     * Objects of the current category; searches filter from this list rather than from an earlier
     * result, so both narrowing and widening a query work.
     */
    private var objectsArray = ArrayList<Object>()

    override fun onShown(position: Int) {
        categoryID = position
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the status bar takes the top bar colour again when the fragment
        // returns to the foreground.
        setStatusColor(resources.getColor(R.color.guide_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed as lifecycle owner, so the callback acts only while the fragment
        // is started and is dropped when it is destroyed; back then closes this fragment.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@ObjectListFragment)
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Only a category with the matching id fills the title and the list; with no match the
            // title stays empty and no objects are loaded.
            getCategory("eoVxH4fdVqnp369ONDQnZdpur").forEach { category ->
                if (categoryID == category.id) {
                    categoryTitle = category.name
                    setObjectArray(view)
                }
            }
            initTopBar(view)
            initSearchView()
        } catch (e: IOException) {
            Log.e("ObjectListFragment", e.message.toString())
        } catch (e: Error) {
            Log.e("ObjectListFragment", e.message.toString())
        } catch (e: Exception) {
            Log.e("ObjectListFragment", e.message.toString())
        }

    }

    private fun setObjectArray(view: View) {
        getObject().forEach { obj ->
            if (obj.category.toString().split(";").any { it.equals(categoryTitle, ignoreCase = true) })
                objectsArray.add(obj)
        }
        recyclerView = view.findViewById(R.id.objects_list_rv)
        initAdapter(objectsArray)
    }

    /**
     * Each call builds a fresh adapter around the given list and swaps it in, so the shown rows
     * are exactly that list.
     */
    private fun initAdapter(array: List<Object>) {
        viewAdapter = ObjectVerticalAdapter(object : ObjectVerticalAdapter.ObjectListener {
            override fun onObjectSelected(id: Int) {
                hideKeyboard(this@ObjectListFragment)
                // The keyboard is hidden first so it does not stay over the detail screen, which
                // receives the tapped object's id.
                addFragment(id, ObjectDetailFragment())
            }
        }, array, requireContext(), mainActivity!!)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = viewAdapter
    }

    private fun initTopBar(view: View) {
        title = view.findViewById(R.id.object_list_title)
        title.text = categoryTitle
        // Empty listeners keep taps from reaching the views underneath
        background = view.findViewById(R.id.object_list_background)
        background.setOnClickListener {
        }
        topBar = view.findViewById(R.id.object_list_top_bar)
        topBar.setOnClickListener {}
        mapButton = view.findViewById(R.id.object_list_map)
        mapButton.setOnClickListener {
            // The map gets the category id rather than the filtered rows, so it covers the whole
            // category whatever the search.
            addFragment(categoryID, ObjectMapFragment())
        }
        backButton = view.findViewById(R.id.object_list_back)
        backButton.setOnClickListener {
            hideKeyboard(this)
            removeFragment(this)
        }
    }

    private fun initSearchView() {
        view!!.findViewById<SearchView>(R.id.objects_list_search).setOnClickListener {
            view!!.findViewById<SearchView>(R.id.objects_list_search).isIconified = false
        }
        view!!.findViewById<SearchView>(R.id.objects_list_search).queryHint = getString(R.string.search_bar_text)
        view!!.findViewById<SearchView>(R.id.objects_list_search).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    val filteredList = ArrayList<Object>()
                    objectsArray.forEach {
                        if (it.title.orEmpty().contains(query, ignoreCase = true)) {
                            filteredList.add(it)
                        }
                    }
                    initAdapter(filteredList)
                    hideKeyboard(this@ObjectListFragment)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    val filteredList = ArrayList<Object>()
                    objectsArray.forEach {
                        if (it.title.orEmpty().contains(newText, ignoreCase = true)) {
                            filteredList.add(it)
                        }
                    }
                    initAdapter(filteredList)
                    return false
                }
            }
        )
        searchView = view!!.findViewById(R.id.objects_list_search)
        searchView.queryHint = getString(R.string.search_bar_text)
        searchView.setOnCloseListener {
            hideKeyboard(this)
            false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the query only hides the keyboard and leaves the current rows as they
                // are.
                if (newText.isEmpty()) {
                    hideKeyboard(this@ObjectListFragment)
                } else {
                    searchEvent(newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                searchEvent(query)
                hideKeyboard(this@ObjectListFragment)
                return false
            }
        })
    }

    /**
     * Title match ignores case; when nothing matches, the full category list is shown instead of
     * an empty one, e.g. "zoo" with no matching title leaves every object visible.
     */
    private fun searchEvent(searchString: String) {
        // Clearing first keeps matches from an earlier query out of this result.
        filterArray.clear()
        for (item in objectsArray) {
            if (item.title.toString().contains(searchString, ignoreCase = true)) {
                filterArray.add(item)
            }
        }
        if (filterArray.isEmpty()) {
            initAdapter(objectsArray)
        } else
            initAdapter(filterArray)
    }

}
