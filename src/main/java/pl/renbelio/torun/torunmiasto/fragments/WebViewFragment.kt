/*
 * Shows a web page picked from the shared menu entries, under a coloured top bar titled with the
 * entry's name. onShown stores the entry id, and onCreate looks that id up to fill in the name,
 * URL and colour, so onShown must run before onCreate for a match. onViewCreated checks
 * connectivity: when online it passes the URL to createWebView, and when offline it shows the
 * no-internet panel. A back-press callback removes the fragment.
 */
package pl.renbelio.torun.torunmiasto.fragments

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.IOException
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork

class WebViewFragment : BaseFragment() {
    override val layout = R.layout.fragment_web_view

    private lateinit var webView: WebView
    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var title: TextView
    private lateinit var internet: LinearLayout

    private var webViewName: String = ""
    private var webViewID: Int = -1
    private var webViewURL: String = ""
    private var webViewColor: String = ""

    override fun onShown(position: Int) {
        webViewID = position
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.white))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If several entries share the id, the last one wins. With no match, the fields keep their
        // empty defaults and an empty URL is passed on.
        for (menu in menu) {
            if (webViewID == menu.id) {
                webViewName = menu.name!!
                webViewURL = menu.url!!
                webViewColor = menu.color!!
            }
        }
        Log.e("url", webViewURL)

        // The callback is registered with this fragment as lifecycle owner, so the dispatcher
        // calls it only while the fragment is started and drops it on destroy.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@WebViewFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Initialize Views
            val connectionAvailable = AvailableNetwork()
            // initTopBar has to run first because it assigns internet, which the offline branch
            // below reads. The offline flag is the negation of the same connectivity check.
            initTopBar(view, !connectionAvailable.verifyAvailableNetwork(mainActivity!!))
            if (connectionAvailable.verifyAvailableNetwork(mainActivity!!)) {
                webView = view.findViewById(R.id.fragment_web_view)
                createWebView(webView, webViewURL)
            } else
                internet.visibility = View.VISIBLE
        } catch (e: IOException) {
            Log.e("QueueFragment", e.message.toString())
        } catch (error: Error) {
            Log.e("QueueFragment", error.message.toString())
        } catch (exception: Exception) {
            Log.e("QueueFragment", exception.message.toString())
        }
    }

    /*************** TOP BAR *************/
    private fun initTopBar(v: View, offline: Boolean) {
        try {
            title = v.findViewById(R.id.web_view_title)
            title.text = webViewName

            background = v.findViewById(R.id.web_view_background)
            background.setOnClickListener { }

            topBar = v.findViewById(R.id.web_view_top_bar)
            // The stored colour has no leading hash, so "1A2B3C" becomes "#1A2B3C". If parseColor
            // rejects it, the catch below skips the remaining lookups.
            topBar.setBackgroundColor(Color.parseColor("#" + webViewColor))
            topBar.setOnClickListener { }

            internet = v.findViewById(R.id.fragment_web_view_internet_wrap)
            if (offline)
                topBar.visibility = View.VISIBLE
        } catch (e: IOException) {
            Log.e("QueueFragment", e.message.toString())
        } catch (error: Error) {
            Log.e("QueueFragment", error.message.toString())
        } catch (exception: Exception) {
            Log.e("QueueFragment", exception.message.toString())
        }
    }
}
