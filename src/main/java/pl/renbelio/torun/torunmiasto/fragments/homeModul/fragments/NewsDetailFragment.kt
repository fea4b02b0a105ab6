/*
 * Shows one news item in full: a shortened title bar, hashtag categories, date, image, web body,
 * and optional audio and gallery controls. The news id comes from onShown or from saved state, and
 * onViewCreated loads the item before any init step reads it. A slide-down menu holds link and
 * share buttons, and a bottom strip lists other news to open. Audio playback goes through the
 * shared PlayAudioManager, and a 50 ms ticker in the inherited disposable keeps the seek bar and
 * time labels in step with it.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_news_detail.view.*
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.fragments.galleryModul.GalleryActivity
import pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters.BottomAdapter
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.timeFormatter
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.StringUtil
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class NewsDetailFragment : BaseFragment() {

    companion object {
        private val TAG: String = NewsDetailFragment::class.java.simpleName
    }

    /**
     * Each NewsDetailFragment keeps its own fields, so a screen left under another one still acts
     * on its own news.
     */
    private lateinit var adapter: ButtonsAdapter
    private lateinit var bottomAdapter: BottomAdapter
    private lateinit var news: News
    /**
     * Stays -1 until onShown or saved state supplies an id; onSaveInstanceState writes it back
     * under "newsID".
     */
    private var newsID = -1
    /**
     * Whether the slide-down menu is open; every toggle stores the value returned by
     * ViewUtil.slideDownPanelHandler, so the menu button and the dimmed background stay in
     * agreement.
     */
    private var isOpen = false

    override val layout: Int
        get() = R.layout.fragment_news_detail

    /**
     * The position handed in is used as the news id passed to getNews in onViewCreated.
     */
    override fun onShown(position: Int) {
        Log.i(TAG, "onShown")
        newsID = position
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
        // Runs on every start, so the status bar colour is restored when this screen comes back
        // into view.
        setStatusColor(resources.getColor(R.color.news_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen the system rebuilds (for example on rotation) gets its own news back.
        newsID = savedInstanceState?.getInt("newsID", newsID) ?: newsID
        // The callback is bound to this fragment's lifecycle and is enabled from the start, so
        // system back removes only this detail screen while it is active.
        activity?.onBackPressedDispatcher?.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@NewsDetailFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first: every init step below reads news.
        news = getNews(newsID)
        initTopBar()
        initBody()
        initSlideDownView()
        initBottomAdapter()
    }

    private fun initTopBar() {
        // Empty listeners make these views clickable, so taps on them are consumed here.
        requireView().news_detail_background.setOnClickListener {}
        requireView().news_detail_top_bar.setOnClickListener {}
        // Titles longer than 22 characters are cut: a 30-character title shows its first 22
        // characters plus "...", 25 in all; shorter titles show unchanged.
        requireView().news_detail_title.text = news.title!!.run {
            if (this.length > 22) this.substring(0, 22) + "..."
            else
                news.title
        }
        requireView().news_detail_back.setOnClickListener {
            removeFragment(this)
        }
        requireView().news_detail_menu.setOnClickListener {
            isOpen = ViewUtil.slideDownPanelHandler(
                isOpen,
                requireView().news_detail_slide_wrap_wrap,
                requireView().news_detail_slide_wrap,
                requireView().news_detail_slide_background
            )
        }
    }

    private fun initSlideDownView() {
        requireView().news_detail_slide_background.setOnClickListener {
            isOpen = ViewUtil.slideDownPanelHandler(
                isOpen,
                requireView().news_detail_slide_wrap_wrap,
                requireView().news_detail_slide_wrap,
                requireView().news_detail_slide_background
            )
        }
        initButtonsAdapter()
    }

    private fun initBody() {
        requireView().news_detail_text_2.text = news.title
        // Semicolon-separated categories become hashtags, e.g. "sport;culture" becomes "#sport
        // #culture"; a "##" formed when a part already starts with "#" is collapsed, and the
        // result goes through StringUtil.removeLastChar.
        requireView().news_detail_text_1.text =
            StringUtil.removeLastChar(
                "#${news.category!!.replace(";", " #")}".replace(
                    "##",
                    "#"
                )
            )
        requireView().news_detail_text_3.text =
            getString(R.string.news_view_date) + " " + news.created
        Glide.with(requireContext())
            .load(if(news.image!!.startsWith("/")) serverUrl("http://203.0.113.10") + news.image!! else news.image!!.replace("http://", "https://"))
            .centerCrop()
            .into(requireView().news_detail_image)
        // The audio button is only shown when the news has an audio address.
        if (!news.audioUrl.isNullOrEmpty()) {
            requireView().news_detail_audio_button.visibility = View.VISIBLE
            requireView().news_detail_audio_button.setOnClickListener {

                initAudioControl()
                ViewUtil.increaseViewSize(requireView().news_detail_audio_wrap, 140)
                // Disabling the button makes the controls set up and the panel grow only on the
                // first tap.
                it.isEnabled = false
            }
        }

        // The gallery button is only shown for news with at least one gallery entry;
        // GalleryActivity gets the list name "news" and this news id.
        if (news.gallery.size > 0) {
            requireView().news_detail_gallery_button.visibility = View.VISIBLE
            requireView().news_detail_gallery_button.setOnClickListener {
                val intent = Intent(requireContext(), GalleryActivity::class.java)
                intent.putExtra("array", "news")
                intent.putExtra("position", news.id as Serializable)
                startActivity(intent)
            }

        }
        initWebView(requireView().news_detail_web_view, mainActivity!!, news.bodyVal!!)
    }

    private fun initAudioControl() {
        // PlayAudioManager.isPlay is shared state; each tap flips it after the call, and the icon
        // shows the action the next tap will take.
        requireView().news_detail_play_pause.setOnClickListener {
            if (PlayAudioManager.isPlay) {
                PlayAudioManager.pauseMediaPlayer()
                PlayAudioManager.isPlay = false
                requireView().news_detail_play_pause.setImageDrawable(resources.getDrawable(R.drawable.mc_play))
            } else {
                playAudioFile()
                PlayAudioManager.isPlay = true
                requireView().news_detail_play_pause.setImageDrawable(resources.getDrawable(R.drawable.mc_pause))
            }
        }
    }

    private fun playAudioFile() {
        PlayAudioManager.playAudio(requireContext(), serverUrl("http://203.0.113.10/") + news.audioUrl!!)
        requireView().news_detail_seek_bar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking happens once, on release, using the position the drag left.
                PlayAudioManager.seekTo(seekBar.progress)
            }
        })
        // Clearing first leaves one ticker running even if play is tapped again.
        disposable.clear()
        disposable.add(
            Observable.interval(
                0,
                50,
                TimeUnit.MILLISECONDS,
                AndroidSchedulers.mainThread()
            )
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // After the view is destroyed requireView would throw, so ticks do nothing
                    // until the subscription is cleared.
                    if (view == null) {
                        return@subscribe
                    }
                    // max is set before progress because SeekBar clamps progress to the current
                    // max. While the user drags the thumb (the bar is pressed) progress is left to
                    // the drag, so the release seeks to the chosen place.
                    requireView().news_detail_seek_bar.max = PlayAudioManager.trackLength
                    if (!requireView().news_detail_seek_bar.isPressed) requireView().news_detail_seek_bar.progress = PlayAudioManager.position
                    requireView().news_detail_current_time.text =
                        timeFormatter.format(PlayAudioManager.position)
                    requireView().news_detail_all_time.text =
                        timeFormatter.format(PlayAudioManager.trackLength)
                }, {})
        )
    }

    private fun initButtonsAdapter() {
        val listener = object : ButtonsAdapter.LangListener {
            override fun onButtonClick(type: String, link: String) {
                // Each button's type and link go to Events.checkEvent with this fragment's
                // context.
                Events.checkEvent(type, link, context!!)
            }
        }
        adapter = ButtonsAdapter(listener, getButtonsArray(), requireContext())
        // The buttons are laid out four per row, spaced by an 8 dp decoration.
        val manager = GridLayoutManager(context, 4)
        requireView().news_detail_slide_rv.layoutManager = manager
        requireView().news_detail_slide_rv.setHasFixedSize(true)
        requireView().news_detail_slide_rv.adapter = adapter
        requireView().news_detail_slide_rv.addItemDecoration(GreedDecoration(ViewUtil.dp2px(8f)))
    }

    private fun getButtonsArray(): ArrayList<Buttons> {
        val list = ArrayList<Buttons>()
        // The "www" button is added only when the news has a link; "share" is always added.
        if (!news.url.isNullOrEmpty()) list.add(Buttons("www", news.url))
        // Share text is the title, summary and link separated by blank lines.
        list.add(Buttons("share", "${news.title}\n\n${news.bodySummary}\n\n${news.url}"))
        return list
    }

    private fun initBottomAdapter() {
        val listener = object : BottomAdapter.Listener {
            override fun onSelected(id: Int) {
                // Picking the news already shown does nothing; any other one opens a new detail
                // fragment. The rows are the first five items of getNews().
                if (id != newsID){
                    addFragment(id, NewsDetailFragment())
                }
            }
        }
        // The event and object lists are empty, so the strip holds only news rows.
        bottomAdapter = BottomAdapter(
            listener,
            getNews().take(5),
            ArrayList<Event>(),
            ArrayList<pl.renbelio.torun.torunmiasto.models.Object>(),
            requireContext()
        )
        val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().news_detail_rv.layoutManager = manager
        requireView().news_detail_rv.setHasFixedSize(true)
        requireView().news_detail_rv.adapter = bottomAdapter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate when the system rebuilds this fragment.
        outState.putInt("newsID", newsID)
    }

}
