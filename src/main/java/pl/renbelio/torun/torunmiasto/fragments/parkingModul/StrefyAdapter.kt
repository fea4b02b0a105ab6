/*
 * Shows a list of Strefy rows, each with a name and an HTML description rendered in a WebView, and
 * reports taps through Listener. onCreateViewHolder inflates a row and its holder wires the click
 * handler once. onBindViewHolder then fills the holder from items and stores the item's id in it,
 * so a tap always sends the id of the item most recently bound to that row.
 */
package pl.renbelio.torun.torunmiasto.fragments.parkingModul

import android.content.Context
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.models.Strefy

/**
 * The Listener receives the id of the tapped row; the adapter only reads items and context and
 * never changes them.
 */
class StrefyAdapter (private var listener: Listener, array: ArrayList<Strefy>, ctx: Context) : RecyclerView.Adapter<StrefyAdapter.VerticalRecyclerViewHolder>() {
    /**
     * getItemCount reads this list's size, so changes to it show only after the adapter is
     * notified.
     */
    var items: ArrayList<Strefy> = array
    var context: Context = ctx

    interface Listener {
        fun onSelect(id: Int)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        try {
            var strefa = items[position]

            // A Strefy with a null id gets -1; a null name or description shows empty.
            holder.id = strefa.id ?: -1
            holder.name.text = strefa.name
            initWebView(holder.desc, context, strefa.description ?: "")
        }catch (e: Error){

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Called on every bind, so a recycled WebView gets all its settings applied again before the
     * new description is shown.
     */
    fun initWebView(view: WebView, ctx: Context, data: String){
        view.settings.defaultFontSize = 40
        view.settings.javaScriptEnabled = true
        view.settings.loadWithOverviewMode = true
        view.settings.useWideViewPort = true
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        view.isScrollbarFadingEnabled = false

        // The description is rendered as HTML, not as plain text. It is passed as base64, as
        // otherwise a "#" or "%" in it would be read as part of a URL.
        view.loadData(Base64.encodeToString(data.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")

        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
        view.settings.blockNetworkImage = false
        view.settings.loadsImagesAutomatically = true
        // Safe browsing can only be set from API 26 (Android O) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.settings.safeBrowsingEnabled = true
        }
        view.settings.useWideViewPort = true
        view.settings.loadWithOverviewMode = true
        view.settings.javaScriptCanOpenWindowsAutomatically = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.settings.domStorageEnabled = true
        view.settings.setSupportMultipleWindows(true)
        view.settings.loadWithOverviewMode = true
        view.settings.allowContentAccess = true
        view.settings.setGeolocationEnabled(true)
        // File access and file-URL access are turned off for the loaded page.
        view.settings.allowUniversalAccessFromFileURLs = false
        view.settings.allowFileAccessFromFileURLs = false
        view.settings.allowFileAccess = false
        view.fitsSystemWindows = true
        // Returning true means the WebView does not open any link tapped in the description.
        view.setWebViewClient(object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return true
            }

        })
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        return VerticalRecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_strefy, parent, false))
    }

    /**
     * Inner class so the click handler can reach the adapter's listener.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.view_item_strefy_name)
        var desc: WebView = itemView.findViewById(R.id.view_item_strefy_desc)
        var image: ImageView = itemView.findViewById(R.id.view_item_strefy_image)
        /**
         * Stays -1 until the holder is bound.
         */
        var id: Int = -1

        /**
         * The handler reads id when the tap happens, not when the holder is created, so it sends
         * the current value.
         */
        init {
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    listener.onSelect(id)
                }

            })
        }
    }
}
