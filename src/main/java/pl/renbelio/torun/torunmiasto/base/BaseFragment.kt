/*
 * Base for the app's screens: a subclass names its layout, and onShown hands it an int, an id or a
 * position. addFragment and replaceFragment call onShown before committing, so the value is in
 * place when the fragment is created. The class also puts screens into nav_host_fragment, sets up
 * web views and an audio control that polls PlayAudioManager, and reads the lists saved in
 * Preferences.
 */
package pl.renbelio.torun.torunmiasto.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import pl.renbelio.torun.torunmiasto.MainActivity
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.MPO
import pl.renbelio.torun.torunmiasto.models.Menu
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.timeFormatter
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.Preferences

abstract class BaseFragment : Fragment() {

    abstract val layout: Int

    abstract fun onShown(position: Int)

    /**
     * Holds the audio progress ticker; initAudioControl clears it before adding a new one, so only
     * one ticker runs.
     */
    val disposable = CompositeDisposable()

    /**
     * A new Preferences is built on each read, and requireContext throws when the fragment isn't
     * attached.
     */
    val preferences: Preferences
        get() = Preferences(requireContext())

    /**
     * Null when the host activity is not a MainActivity or the fragment is detached.
     */
    val mainActivity: MainActivity?
        get() = activity as? MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layout, container, false)
    }

    /**
     * The new fragment goes over the current one, whose view stays, and the back stack entry lets
     * back remove it again.
     */
    fun addFragment(data: Int, fragment: BaseFragment) {
        fragment.onShown(data)
        requireActivity().supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .add(R.id.nav_host_fragment, fragment)
            .commit()
    }

    /**
     * Unlike addFragment, this replaces the current fragment in the container; popping the entry
     * brings it back.
     */
    fun replaceFragment(data: Int, fragment: BaseFragment) {
        fragment.onShown(data)
        requireActivity().supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .replace(R.id.nav_host_fragment, fragment)
            .commit()
    }

    /**
     * Pops only when a back stack exists and this fragment is the top of the container, as after
     * addFragment; otherwise the fragment is removed by a transaction that leaves the back stack
     * alone.
     */
    fun removeFragment(fragment: Fragment) {
        val manager = requireActivity().supportFragmentManager
        if (manager.backStackEntryCount > 0 && manager.findFragmentById(R.id.nav_host_fragment) == fragment) manager.popBackStack()
        else manager.beginTransaction().remove(fragment).commit()
    }

    fun hideKeyboard(fragment: Fragment) {
        // Uses the focused view, else the fragment's root view, and does nothing if neither
        // exists.
        val view = fragment.activity?.currentFocus ?: fragment.view ?: return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setStatusColor(color: Int) {
        requireActivity().window.statusBarColor = color
    }

    fun initWebView(webView: WebView, context: Context, html: String) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Every link opened from the page is sent to an ACTION_VIEW intent, and returning true
        // keeps the WebView from loading it itself.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        webView.loadDataWithBaseURL(serverUrl("http://203.0.113.10/"), html, "text/html", "UTF-8", null)
    }

    fun createWebView(webView: WebView, url: String) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
    }

    fun initAudioControl(url: String, playPause: ImageView, seekBar: SeekBar, currentTime: TextView, allTime: TextView) {
        playPause.setOnClickListener {
            if (PlayAudioManager.isPlay) {
                PlayAudioManager.pauseMediaPlayer()
                PlayAudioManager.isPlay = false
                playPause.setImageDrawable(resources.getDrawable(R.drawable.mc_play))
            } else {
                PlayAudioManager.playAudio(requireContext(), serverUrl("http://203.0.113.10/") + url)
                PlayAudioManager.isPlay = true
                playPause.setImageDrawable(resources.getDrawable(R.drawable.mc_pause))
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    // Seeking happens once, when the drag ends, not on every progress change.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        PlayAudioManager.seekTo(seekBar.progress)
                    }
                })
                disposable.clear()
                // Ticks every 50 ms from the start and is delivered on the main thread, so the
                // views are set directly.
                disposable.add(
                    Observable.interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            // Ticks keep coming after the view is destroyed; they are skipped
                            // until the subscription is cleared.
                            if (view == null) {
                                return@subscribe
                            }
                            // max is refreshed on each tick, so a change of trackLength reaches
                            // the bar within 50 ms.
                            seekBar.max = PlayAudioManager.trackLength
                            // While the user drags the thumb (the bar is pressed) progress is left to the drag.
                            if (!seekBar.isPressed) seekBar.progress = PlayAudioManager.position
                            currentTime.text = timeFormatter.format(PlayAudioManager.position)
                            allTime.text = timeFormatter.format(PlayAudioManager.trackLength)
                        }, {})
                )
            }
        }
    }

    fun getNews(): ArrayList<News> = preferences.getNews()

    /**
     * first throws NoSuchElementException when no news has this id, and the other lookups by id
     * behave the same way.
     */
    fun getNews(id: Int): News = getNews().first { it.id == id }

    fun getEvents(): ArrayList<Event> = preferences.getEventsArray("8D721SS6dYierplTafH5S1Lxk")

    /**
     * Event ids are strings, so the int is compared as its decimal text, 42 as "42".
     */
    fun getEvents(id: Int): Event = getEvents().first { it.id == id.toString() }

    fun getObject(): ArrayList<Object> = preferences.getObjectsArray("oGwHabs00Febibj1W26rOmMi3")

    fun getObject(id: Int): Object = getObject().first { it.id == id }

    fun getTorun(): ArrayList<TorunPosts> = preferences.getPostsArray()

    fun getParking(): ArrayList<Parking> = preferences.getParkingArray()

    fun getAudioGuide(): ArrayList<AudioGuide> = preferences.getAudioGuideArray()

    fun getMPO(): ArrayList<MPO> = preferences.getMPOArray("F8h1B4TFY4U5IjshQwD2hDCsj")

    fun getCategory(key: String): ArrayList<Categories> = preferences.getCategoryArray(key)

    val menu: ArrayList<Menu>
        get() = preferences.getNavigationArray()
}
