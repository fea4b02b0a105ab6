/*
 * Shows one point of the current audio guide and plays its audio clip. The point is chosen in
 * onCreate by matching the id stored in onShown against the points of currentAudioGuide.
 * onViewCreated then builds, in order, the share and link buttons, the body with banner,
 * description and player, the top bar, and the slide-down panel. Playback state lives in the
 * shared PlayAudioManager, whose isPlay flag drives the play and pause icon. A 50 ms timer on the
 * fragment's disposable copies position and length into the seek bar and time labels.
 */
package pl.renbelio.torun.torunmiasto.fragments.audioguideModul

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentAudioGuide
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.mediaOffline
import pl.renbelio.torun.torunmiasto.models.AudioGuidePoint
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.timeFormatter
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class AudioGuideDetailFragment : BaseFragment() {

    override val layout: Int = R.layout.fragment_audio_guide_detail

    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout
    private lateinit var moreButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var title: TextView
    private lateinit var image: ImageView
    private lateinit var name: TextView
    private lateinit var category: TextView
    private lateinit var webView: WebView
    private lateinit var audioWrap: LinearLayout
    private lateinit var audioHandler: ImageView
    private lateinit var audioBar: SeekBar
    private lateinit var currentTimeView: TextView
    private lateinit var allTimeView: TextView
    private lateinit var audioName: TextView

    private lateinit var audioGuidePoint: AudioGuidePoint
    /**
     * Stays -1 until onShown sets it, and no point is then expected to match in onCreate.
     */
    private var audioGuidePointID: Int = -1

    private lateinit var slideDownPanelSettings: LinearLayout
    private lateinit var slideDownViewWrapBackground: FrameLayout
    private lateinit var slideDownViewWrap: RelativeLayout
    /**
     * False means the slide-down panel starts closed; each toggle stores the state that
     * ViewUtil.slideDownPanelHandler returns.
     */
    private var isSlideDownEnable: Boolean = false
    private lateinit var recyclerView: RecyclerView
    private lateinit var arrayButtons: ArrayList<Buttons>
    private lateinit var adapter: ButtonsAdapter

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    /**
     * The value given as position is later compared with idPoint, so it acts as a point id rather
     * than a list index.
     */
    override fun onShown(position: Int) {
        audioGuidePointID = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the last point whose idPoint equals the stored id. If none matches,
        // audioGuidePoint stays uninitialized, and its first read in onViewCreated throws. That
        // exception is caught and logged there, so the view is left unfilled.
        for (point in currentAudioGuide.pointArray!!) {
            if (audioGuidePointID == point.idPoint) {
                audioGuidePoint = point
            }
        }

        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Leaving by system back stops playback too, as the back button does.
                if (PlayAudioManager.isPlay) {
                    PlayAudioManager.killMediaPlayer()
                }
                removeFragment(this@AudioGuideDetailFragment)
                }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The steps run in this order because initBody reads audioGuidePoint and initButtonsArray
        // creates the adapter. A throw in any step skips all the steps after it.
        try {
            initButtonsArray(audioGuidePoint,view)
            initBody(view)
            initTopBar(view)
            initSlideDownView(view)
        } catch (e: IOException) {
            Log.e("AudioGuideDetnt", e.message.toString())
        } catch (e: Error) {
            Log.e("AudioGragment", e.message.toString())
        } catch (e: Exception) {
            Log.e("AudioGuiFragment", e.toString())
        }
    }

    private fun initSlideDownView(vw: View) {
        slideDownPanelSettings = vw.findViewById(R.id.audio_guide_detail_top_slide_linear_layout)
        slideDownViewWrap = vw.findViewById(R.id.audio_guide_detail_top_slide_relative_layout)
        slideDownViewWrapBackground = vw.findViewById(R.id.audio_guide_detail_top_slide_frame_layout)
        // All three panel layers start hidden and are shown only through slideDownPanelHandler.
        slideDownPanelSettings.visibility = View.GONE
        slideDownViewWrap.visibility = View.GONE
        slideDownViewWrapBackground.visibility = View.GONE

        slideDownViewWrapBackground.setOnClickListener {
            isSlideDownEnable = ViewUtil.slideDownPanelHandler(
                isSlideDownEnable,
                slideDownPanelSettings,
                slideDownViewWrap,
                slideDownViewWrapBackground
            )
        }
        // The empty listener consumes taps on the panel itself, so only taps on the background
        // around it close the panel.
        slideDownPanelSettings.setOnClickListener { }
    }

    private fun initBody(view: View){
        image = view.findViewById(R.id.fragment_audio_guide_detail_image)
        name = view.findViewById(R.id.fragment_audio_guide_detail_name)
        category = view.findViewById(R.id.fragment_audio_guide_detail_category)
        webView = view.findViewById(R.id.fragment_audio_guide_detail_web_view)
        audioWrap = view.findViewById(R.id.fragment_audio_guide_detail_audio)
        audioHandler = view.findViewById(R.id.fragment_audio_guide_detail_play_pause)
        audioBar = view.findViewById(R.id.fragment_audio_guide_detail_seek_bar)
        currentTimeView = view.findViewById(R.id.fragment_audio_guide_detail_current_time)
        allTimeView = view.findViewById(R.id.fragment_audio_guide_detail_all_time)
        audioName = view.findViewById(R.id.fragment_audio_guide_detail_audio_name)

        // A banner starting with "/" is a path on the server, so the serverUrl result is put in
        // front of it. Any other value is used as a full URL.
        val url = if (audioGuidePoint.banner!!.startsWith("/"))
            serverUrl("http://203.0.113.10") + audioGuidePoint.banner
        else
            audioGuidePoint.banner!!

        initWebView(webView, requireContext(), audioGuidePoint.description!!)

        Glide.with(this)
            .load(url)
            .centerCrop()
            .into(image)

        category.visibility = View.GONE
        name.text = audioGuidePoint.name

        // The player is shown and started at once only when the point has an audio instruction.
        // Otherwise audioWrap keeps its layout visibility.
        if (!audioGuidePoint.audioInstruction.isNullOrEmpty()) {
            audioWrap.visibility = View.VISIBLE
            initAudioControl(true)
        }

        // The shared isPlay flag decides the action. A tap while playing pauses, and any other tap
        // goes through playAudioFile again.
        audioHandler.setOnClickListener {
            if (PlayAudioManager.isPlay) {
                initAudioControl(false)
            } else {
                initAudioControl(true)
            }
        }
    }

    /**
     * isPlay and the icon are updated after the PlayAudioManager call, so the handler above reads
     * the new state on its next tap.
     */
    private fun initAudioControl(play: Boolean) {
        if (!play) {
            PlayAudioManager.pauseMediaPlayer()
            PlayAudioManager.isPlay = false
            audioHandler.setImageDrawable(resources.getDrawable(R.drawable.mc_play))
        } else {
            playAudioFile()
            PlayAudioManager.isPlay = true
            audioHandler.setImageDrawable(resources.getDrawable(R.drawable.mc_pause))
        }
    }

    private fun initSeekBar(){
        audioBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking happens only when the drag ends, so dragging does not seek on every
                // progress step.
                PlayAudioManager.seekTo(seekBar.progress)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun playAudioFile(){
        // When mediaOffline is true, the clip is streamed from the server path in
        // audioInstruction. Otherwise a local file named from the guide id, the app name and the
        // point id is played. For example, guide 3 and point 7 give "AudioGuide3/<app
        // name>3.7.mp3".
        if (mediaOffline) {
            PlayAudioManager.playAudio(requireContext(), serverUrl("http://203.0.113.10/") +audioGuidePoint.audioInstruction!!)
        }else {
            PlayAudioManager.playAudioOffline(requireContext(), "AudioGuide" + currentAudioGuide.id + "/" + requireContext().getString(R.string.app_name) + currentAudioGuide.id + "." + audioGuidePointID + ".mp3")
        }

        // Clearing first stops any earlier timer, so repeated plays do not stack several 50 ms
        // updaters.
        disposable.clear()
        initSeekBar()
        // With a zero initial delay and a 50 ms period on the main thread, the views update about
        // 20 times a second.
        disposable.add(Observable.interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The timer can outlive the fragment's view, so ticks without a view do nothing.
                if (view == null) {
                    return@subscribe
                }

                audioName.text = audioGuidePoint.name!!
                // The maximum is read again on every tick, so the bar follows whatever length
                // PlayAudioManager reports at that moment.
                audioBar.max = PlayAudioManager.trackLength
                // While the user drags the thumb (the bar is pressed) progress is left to the drag.
                if (!audioBar.isPressed) audioBar.progress = PlayAudioManager.position
                currentTimeView.text = timeFormatter.format(PlayAudioManager.position)
                allTimeView.text = timeFormatter.format(PlayAudioManager.trackLength)

            }, {

            }))
    }

    private fun initTopBar(vw: View) {
        title = vw.findViewById(R.id.audio_guide_detail_title)
        // Names longer than 22 characters are cut. A 30-character name becomes its first 22
        // characters plus "...", 25 in all, and a name of exactly 22 stays whole.
        title.text = if (audioGuidePoint.name!!.length > 22) {
            "${audioGuidePoint.name!!.substring(0, 22)}..."
        } else {
            audioGuidePoint.name!!
        }

        background = vw.findViewById(R.id.audio_guide_detail_background)
        // The empty click listeners on the background and top bar consume taps, so those taps do
        // not reach views underneath this fragment.
        background.setOnClickListener { }

        topBar = vw.findViewById(R.id.audio_guide_detail_top_bar)
        topBar.setOnClickListener { }

        backButton = vw.findViewById(R.id.audio_guide_detail_back)
        // Unlike system back, this exit also clears the timer before the fragment is removed.
        backButton.setOnClickListener {
            if (PlayAudioManager.isPlay) {
                PlayAudioManager.killMediaPlayer()
            }
            disposable.clear()
            removeFragment(this)
        }

        moreButton = vw.findViewById(R.id.audio_guide_detail_burger)
        moreButton.setOnClickListener {
            isSlideDownEnable = ViewUtil.slideDownPanelHandler(
                isSlideDownEnable,
                slideDownPanelSettings,
                slideDownViewWrap,
                slideDownViewWrapBackground
            )
        }

    }

    // BUTTONS

    private fun initButtonsAdapter(view: View){
        recyclerView = view.findViewById(R.id.audio_guide_detail_top_slide_recycler_view)
        val listener = object : ButtonsAdapter.LangListener {
            override fun onButtonClick(type: String, link: String) {
                // Each button's type and link are passed to Events.checkEvent. The context!! call
                // throws if the fragment is no longer attached.
                Events.checkEvent(type,link,context!!)
            }
        }
        adapter = ButtonsAdapter(listener, arrayButtons,requireContext())
        // Buttons are laid out four per row, with 8 dp converted to pixels as the spacing between
        // them.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        val space = ViewUtil.dp2px(8f)
        recyclerView.addItemDecoration(GreedDecoration(space))
    }

    private fun initButtonsArray(obj: AudioGuidePoint, view: View) {
        arrayButtons = ArrayList()
        arrayButtons.clear()
        // The share button is always added first. Its text is the name, description and website
        // joined by blank lines, followed by a directions link when both coordinates exist. String
        // concatenation turns a null field into the text "null".
        arrayButtons.add(Buttons(
            "share",
            obj.name + "\n\n" +
                    obj.description + "\n\n" +
                    obj.webSite + "\n\n" +
                    if (obj.latitude != null && obj.longitude != null) "http://maps.google.com/maps?daddr=" + obj.latitude + "," + obj.longitude
                    else ""))

        // Each optional button is added only when its value is non-empty, in this fixed order, so
        // the grid shows only the links the point has.
        if (!obj.webSite.isNullOrEmpty()) {
            arrayButtons.add(Buttons("www", obj.webSite))
        }

        if (!obj.facebook.isNullOrEmpty()) {
            arrayButtons.add(Buttons("facebookUrl", obj.facebook))
        }

        if (!obj.tripadvisor.isNullOrEmpty()) {
            arrayButtons.add(Buttons("tripadvisor", obj.tripadvisor))
        }

        if (!obj.booking.isNullOrEmpty()) {
            arrayButtons.add(Buttons("bookingUrl", obj.booking))
        }

        if (!obj.instagram.isNullOrEmpty()) {
            arrayButtons.add(Buttons("instagramURL", obj.instagram))
        }

        if (obj.latitude != null && obj.longitude != null) {
            // The navigation link is "latitude,longitude". For example, 53.01 and 18.6 give
            // "53.01,18.6".
            arrayButtons.add(Buttons("navigation", "${obj.latitude},${obj.longitude}"))
        }
        // The adapter is built only after the list is complete, so it receives every button.
        initButtonsAdapter(view)
    }


}
