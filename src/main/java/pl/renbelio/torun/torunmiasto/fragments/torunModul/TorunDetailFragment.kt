/*
 * Shows one TorunPosts entry in full: a shortened title in the top bar, the banner image, the full
 * title, an HTML body in a WebView, and optional gallery, audio and link controls. onShown must
 * set torunId before onCreate runs, because onCreate reads the post at that index from getTorun(),
 * and every later step uses that post. onViewCreated then binds the views and shows or hides each
 * optional control based on the post's fields. A system back press and the back button both leave
 * through removeFragment.
 */
package pl.renbelio.torun.torunmiasto.fragments.torunModul

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.NewsDetailFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class TorunDetailFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_torun_detail

    override fun onShown(position: Int) {
        torunId = position
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the status bar color is applied again when the user returns
        // to this fragment.
        setStatusColor(resources.getColor(R.color.torun_top_bar_background))
    }

    private lateinit var topBar: FrameLayout
    private lateinit var backButton: ImageButton
    private lateinit var title: TextView
    private lateinit var background: ConstraintLayout
    private lateinit var image: ImageView
    private lateinit var name: TextView
    private lateinit var webView: WebView
    private lateinit var link: ConstraintLayout

    private lateinit var torun: TorunPosts

    /**
     * Index into getTorun(); it is -1 until onShown sets it.
     */
    private var torunId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The post is fetched once and kept for the fragment's life, so view setup and all click
        // handlers read this same object.
        torun = getTorun()[torunId]

        // Because addCallback gets this fragment as the lifecycle owner, the callback is active
        // only while the fragment is started and is removed when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@TorunDetailFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTopBar(view)

        image = view.findViewById(R.id.fragment_torun_detail_image)
        name = view.findViewById(R.id.fragment_torun_detail_name)
        webView = view.findViewById(R.id.fragment_torun_detail_web_view)
        link = view.findViewById(R.id.fragment_torun_detail_link)

        // Relative banner paths are prefixed with the server address
        val imageURL =
            if (torun.banner!!.startsWith("/"))
                serverUrl("http://203.0.113.10") + torun.banner!! else torun.banner!!
        try {
            Glide.with(requireContext()).load(imageURL).centerCrop().into(image)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The gallery button appears only when the post has gallery entries; its intent passes
        // "posts" under "array" and torunId under "position".
        if (torun.gallery.isNotEmpty()) {
            requireView().findViewById<ImageButton>(R.id.fragment_torun_detail_gallery_button).visibility =
                View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.fragment_torun_detail_gallery_button)
                .setOnClickListener {
                    val intent = Intent(requireContext(), GalleryActivity::class.java).apply {
                        putExtra("array", "posts")
                        putExtra("position", torunId)
                    }
                    startActivity(intent)
                }
        } else {
            requireView().findViewById<ImageButton>(R.id.fragment_torun_detail_gallery_button).visibility = View.GONE
        }

        // Audio is offered only for a non-null, non-empty value. The first tap hands the player
        // views to initAudioControl and grows the audio wrapper by 140 through ViewUtil. It then
        // disables the button, so later taps cannot set up the controls again.
        if (torun.audio != "" && torun.audio != null) {
            requireView().findViewById<ImageButton>(R.id.fragment_torun_detail_audio_button).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    initAudioControl(
                        torun.audio!!,
                        requireView().findViewById<ImageView>(R.id.fragment_torun_detail_play_pause),
                        requireView().findViewById<SeekBar>(R.id.fragment_torun_detail_seek_bar),
                        requireView().findViewById<TextView>(R.id.fragment_torun_detail_current_time),
                        requireView().findViewById<TextView>(R.id.fragment_torun_detail_all_time),
                    )
                    ViewUtil.increaseViewSize(
                        requireView().findViewById<LinearLayout>(R.id.fragment_torun_detail_audio_wrap),
                        140
                    )
                    it.isEnabled = false
                }
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.fragment_torun_detail_audio_button).visibility = View.GONE
        }


        name.text = torun.title

        // htmlBody must be non-null here, because !! throws otherwise.
        initWebView(webView, requireContext(), torun.htmlBody!!)

        // The link row is hidden when the post has no objectId, galleryId or newsId. Otherwise
        // objectId is checked before newsId, so a post with both opens the object. A post with
        // only galleryId shows the row, but tapping it opens nothing.
        if (torun.objectId == null && torun.galleryId == null && torun.newsId == null) {
            link.visibility = View.GONE
        } else {
            link.setOnClickListener {

                if (torun.objectId != null) {
                    // IDs are compared as strings, so idObject must equal objectId.toString(); if
                    // nothing matches, or the match has a null id, no fragment is added.
                    val obj = getObject().find { it.idObject == torun.objectId.toString() }
                    obj?.id?.let { addFragment(it, ObjectDetailFragment()) }
                } else if (torun.newsId != null) {
                    val news = getNews().find { it.idNews == torun.newsId.toString() }
                    news?.id?.let { addFragment(it, NewsDetailFragment()) }
                }

            }
        }
    }

    private fun initTopBar(vw: View) {
        title = vw.findViewById(R.id.fragment_torun_detail_title)
        // Titles longer than 22 characters are cut to their first 22 plus "...", so a 30-character
        // title shows as 25 characters. A null title throws here through !!.
        title.text =
            if (torun.title!!.length > 22) torun.title!!.substring(0, 22) + "..." else torun.title

        // Empty listeners keep clicks from reaching views underneath
        background = vw.findViewById(R.id.fragment_torun_detail_background)
        // The no-op listener makes the background consume taps.
        background.setOnClickListener { }

        topBar = vw.findViewById(R.id.fragment_torun_detail_top_bar)
        topBar.setOnClickListener { }

        backButton = vw.findViewById(R.id.fragment_torun_detail_back)
        // This uses the same removal as the back-press callback, so both exits behave alike.
        backButton.setOnClickListener { removeFragment(this) }
    }
}
