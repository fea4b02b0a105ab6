/*
 * Makes a plain FragmentActivity behave like an AppCompat activity by handing lifecycle,
 * content-view, title, menu and configuration calls to an AppCompatDelegate that is created on
 * first use. onCreate wires the delegate before super.onCreate and only then creates Preferences,
 * so the lookup helpers work only after onCreate has run. Subclasses use those helpers to fetch
 * cached news, events, objects and posts, and use addFragmentFromMainActivity to stack a fragment
 * over MainActivity's navigation host.
 */
package pl.renbelio.torun.torunmiasto.base

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity

import io.reactivex.disposables.CompositeDisposable

import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.utils.Preferences

open class BaseActivity : FragmentActivity()  {

    protected lateinit var preferences: Preferences
    val colorDisposable= CompositeDisposable()
    private var appCompatDelegate: AppCompatDelegate? = null
    /**
     * JvmName gives this function its own JVM name so it does not clash with the getter generated
     * for the preferences property; Kotlin callers still write getPreferences().
     */
    @JvmName("getPreferencesStore") fun getPreferences(): Preferences = preferences

    override fun onCreate(savedInstanceState: Bundle?)  {
        // The view factory has to be installed before super.onCreate so that AppCompat's inflation
        // is in place before any layout is inflated.
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        preferences = Preferences(applicationContext)
    }

    /**
     * Linear search over the cached list; it returns null when nothing matches and the first hit
     * when ids repeat.
     */
    fun getNews(id: Int) : News? {
        return preferences.getNews().find{it.id == id}
    }

    fun getEvent(id: Int) : Event? {
        // Event ids are strings, so the Int is compared as text: 12 matches "12" but not "012".
        return preferences.getEventsArray("8D721SS6dYierplTafH5S1Lxk").find{ it.id == id.toString()  }
    }

    fun getObject(id: Int) : Object? {
        return preferences.getObjectsArray("oGwHabs00Febibj1W26rOmMi3").find{it.id == id }
    }

    fun getPosts(position: Int) : TorunPosts {
        // Direct indexing: a position outside the list throws IndexOutOfBoundsException instead of
        // returning null.
        return preferences.getPostsArray()[position]
    }

    override fun onPostCreate(savedInstanceState: Bundle?)  {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }

    override fun onPostResume()  {
        super.onPostResume();
        delegate.onPostResume();
    }

    override fun setContentView(layoutResID: Int)  {
        // Content is routed through the delegate so that AppCompat's decor, such as the action
        // bar, wraps the layout.
        delegate.setContentView(layoutResID);
    }


    override fun setContentView(view: View)  {
        delegate.setContentView(view);
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams)  {
        delegate.setContentView(view, params);
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams)  {
        delegate.addContentView(view, params);
    }

    override fun onTitleChanged(title: CharSequence, color: Int)  {
        super.onTitleChanged(title, color);
        // Keeps the delegate's action bar title in step with the activity title.
        delegate.setTitle(title);
    }

    val supportActionBar: ActionBar?
        get() {
            return delegate.supportActionBar
        }

    override fun onConfigurationChanged(newConfig: Configuration)  {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

    override fun getMenuInflater(): MenuInflater {
        return delegate.menuInflater
    }

    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onStop()  {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    // Lazily created AppCompat delegate backing this plain FragmentActivity
    private val delegate: AppCompatDelegate
        get() {
            if (appCompatDelegate == null) {
                // No callback is passed; after this branch the field is non-null, which the !!
                // below relies on.
                appCompatDelegate = AppCompatDelegate.create(this, null)
            }
            return appCompatDelegate!!
        }

    fun addFragmentFromMainActivity(fragment: BaseFragment, activity: MainActivity, position : Int){
        activity.killSlideUpAndPlayer()

        // Called before the transaction is committed, and commit is asynchronous, so the fragment
        // is not yet attached at this point.
        fragment.onShown(position)
        val transaction = activity.supportFragmentManager.beginTransaction()
        // add rather than replace keeps the previous fragment underneath, and the back-stack entry
        // lets Back remove the new one.
        transaction.addToBackStack(null)
        transaction.add(R.id.nav_host_fragment, fragment)
        transaction.commit()
    }
}
