/*
 * Shows one point of the current city game and lets the player earn it. onShown stores the point
 * id, onCreate looks up the matching GamePoint in currentGame.pointArray, and onViewCreated binds
 * the top bar and then the body. A point not yet enabled shows either a two-answer question or a
 * QR scanner, as its question field says. Answering, scanning the right code or cancelling all go
 * through saveAnswer, which adds points on a win, marks the point enabled and then switches the
 * body to details. The details view shows the banner, the description, optional audio with a 50 ms
 * progress poll, and a slide-down panel of link buttons.
 */
package pl.renbelio.torun.torunmiasto.fragments.gameModul

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.Button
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
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.currentGame
import pl.renbelio.torun.torunmiasto.fragments.ButtonsAdapter
import pl.renbelio.torun.torunmiasto.mediaOffline
import pl.renbelio.torun.torunmiasto.models.Buttons
import pl.renbelio.torun.torunmiasto.models.GamePoint
import pl.renbelio.torun.torunmiasto.timeFormatter
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class CityGameDetailFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_city_game_detail
    /**
     * Stays -1 until onShown sets it. onCreate matches point ids against it, so onShown has to run
     * before onCreate for the lookup to find the point. playAudioFile also builds the offline file
     * name from it.
     */
    private var cityGamePointID = -1

    /**
     * Refers to the element of currentGame.pointArray itself, not a copy. saveAnswer's changes to
     * iswin and isEnable are therefore seen by any other code that reads that array.
     */
    private lateinit var cityGamePoint : GamePoint
    private lateinit var title: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ButtonsAdapter
    private lateinit var arrayButtons: ArrayList<Buttons>

    private lateinit var backButton: ImageButton
    private lateinit var moreButton: ImageButton

    private lateinit var slideDownPanelSettings: LinearLayout
    private lateinit var slideDownViewWrap: RelativeLayout
    private lateinit var slideDownViewWrapBackground: FrameLayout
    /**
     * The open state of the slide-down panel. ViewUtil.slideDownPanelHandler takes the current
     * value and returns the new one. moreButton and the panel background both toggle through this
     * one field.
     */
    private var isSlideDownEnable = false

    private lateinit var background: ConstraintLayout
    private lateinit var topBar: FrameLayout

    private lateinit var image: ImageView
    private lateinit var name: TextView
    private lateinit var webView: WebView
    private lateinit var qrCodeWrap: LinearLayout
    private lateinit var questionWrap: LinearLayout
    private lateinit var detailWrap: LinearLayout

    private lateinit var qrCodeWrapQrCode: DecoratedBarcodeView
    private lateinit var qrCodeWrapTitle: TextView
    private lateinit var qrCodeWrapDesc: TextView
    private lateinit var qrCodeWrapCancelButton: Button

    private lateinit var questionWrapTitle: TextView
    private lateinit var questionButtonA: Button
    private lateinit var questionButtonB: Button
    private lateinit var questionDesc: TextView

    private lateinit var audioWrap: LinearLayout
    private lateinit var audioHandler: ImageView
    private lateinit var audioBar: SeekBar
    private lateinit var currentTimeView: TextView
    private lateinit var allTimeView: TextView
    private lateinit var audioName: TextView

    override fun onShown(position: Int) {
        cityGamePointID = position
    }

    override fun onStart() {
        super.onStart()
        setStatusColor(resources.getColor(R.color.parking_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // pointArray!! throws if the game has no points. With duplicate ids the last match wins,
        // because each match overwrites the previous one.
        currentGame.pointArray!!.forEach {

            if (it.idPoint != null && it.idPoint == cityGamePointID) {
                cityGamePoint = it
            }

        }
        // Registered with this fragment as lifecycle owner, so the callback is removed together
        // with the fragment.
        activity?.onBackPressedDispatcher?.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Leaving by system back stops playback too, as the back button does.
                if (PlayAudioManager.isPlay) {
                    PlayAudioManager.killMediaPlayer()
                }
                removeFragment(this@CityGameDetailFragment)
            }
        })
    }

    /**
     * The top bar must be bound first, because initDetail inside initBody sets the visibility of
     * moreButton, which initTopBar binds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTopBar(view)
        initBody(view)
    }

    /**
     * Called from every setBody, so after a win the delayed switch to details shows the updated
     * savepoint.
     */
    private fun initPoints(){
        val savePointView = requireView().findViewById<TextView>(R.id.city_game_detail_stats_text)
        savePointView.text = "${getString(R.string.city_game_stats_my_points)}: ${currentGame.savepoint}"
    }

    private fun initBody(view: View) {
        qrCodeWrap = view.findViewById(R.id.city_game_detail_wrap_qr)
        questionWrap = view.findViewById(R.id.city_game_detail_wrap_question)
        detailWrap = view.findViewById(R.id.city_game_detail_wrap_detail)

        questionWrapTitle = view.findViewById(R.id.city_game_detail_wrap_question_title)
        questionButtonA = view.findViewById(R.id.city_game_detail_wrap_question_button_A)
        questionButtonB = view.findViewById(R.id.city_game_detail_wrap_question_button_B)
        questionDesc = view.findViewById(R.id.city_game_detail_wrap_question_desc)

        qrCodeWrapQrCode = view.findViewById(R.id.city_game_detail_wrap_qr_view_qr)
        qrCodeWrapTitle = view.findViewById(R.id.city_game_detail_wrap_qr_title)
        qrCodeWrapDesc = view.findViewById(R.id.city_game_detail_wrap_qr_desk)
        qrCodeWrapCancelButton = view.findViewById(R.id.city_game_detail_wrap_cancel)

        image = view.findViewById(R.id.fragment_city_game_detail_image)
        name = view.findViewById(R.id.fragment_city_game_detail_name)
        webView = view.findViewById(R.id.fragment_city_game_detail_web_view)

        audioWrap = view.findViewById(R.id.city_game_detail_audio)
        audioHandler = view.findViewById(R.id.city_game_detail_play_pause)
        audioBar = view.findViewById(R.id.city_game_detail_seek_bar)
        currentTimeView = view.findViewById(R.id.city_game_detail_current_time)
        allTimeView = view.findViewById(R.id.city_game_detail_all_time)
        audioName = view.findViewById(R.id.city_game_detail_audio_name)

        // isEnable!! throws when it is null. An enabled point (already won or lost) goes straight
        // to details. If question is neither value, setBody is not called, so no wrap is switched
        // and the stats text stays unset.
        if(cityGamePoint.isEnable!!){
            setBody(0, view)
        }else {
            when (cityGamePoint.question) {
                "question" -> setBody(1, view)
                "qrCode" -> setBody(2, view)
            }
        }
    }

    // 0 - point details, 1 - question, 2 - QR code scanner
    private fun setBody(position: Int, view: View) {
        initPoints()
        // Each branch leaves exactly one of the three wraps visible before filling it.
        when (position) {
            0 -> {
                qrCodeWrap.visibility = View.GONE
                detailWrap.visibility = View.VISIBLE
                questionWrap.visibility = View.GONE

                initDetail(view)
            }
            1 -> {
                qrCodeWrap.visibility = View.GONE
                detailWrap.visibility = View.GONE
                questionWrap.visibility = View.VISIBLE

                initQuestion(view)
            }
            2 -> {
                qrCodeWrap.visibility = View.VISIBLE
                detailWrap.visibility = View.GONE
                questionWrap.visibility = View.GONE

                initQrCode(view)
            }

        }
    }

    /**
     * view is only passed through to saveAnswer, whose delayed setBody(0, view) rebuilds the
     * details from it.
     */
    private fun initQuestion(view: View) {
        questionWrapTitle.text = cityGamePoint.puzzle
        questionDesc.text = "${getString(R.string.city_game_desk1)} ${cityGamePoint.points} ${getString(R.string.city_game_desk2)}"

        questionButtonA.text = cityGamePoint.answerA
        questionButtonA.setOnClickListener {
            // checkAnswer colours and locks both buttons before the win or loss is scored.
            checkAnswer()
            if (cityGamePoint.answerWinner == "A") {
                saveAnswer(true, view)
                questionDesc.text = getString(R.string.city_game_win)
            } else {
                saveAnswer(false, view)
                questionDesc.text = getString(R.string.city_game_loss)

            }
        }

        questionButtonB.text = cityGamePoint.answerB
        questionButtonB.setOnClickListener {
            // Mirrors button A: a win only when answerWinner is exactly "B".
            checkAnswer()
            if (cityGamePoint.answerWinner == "B") {
                saveAnswer(true, view)
                questionDesc.text = getString(R.string.city_game_win)
            } else {
                saveAnswer(false, view)
                questionDesc.text = getString(R.string.city_game_loss)
            }
        }
    }

    /**
     * Marks the winning answer with button_ok and the other with button_no, whichever one was
     * tapped. With any answerWinner other than "A" or "B" no background changes, and either tap is
     * scored as a loss. Making both buttons non-clickable ignores further taps, so saveAnswer runs
     * once for the question.
     */
    private fun checkAnswer() {
        when (cityGamePoint.answerWinner) {
            "A" -> {
                questionButtonA.setBackgroundResource(R.drawable.button_ok)
                questionButtonB.setBackgroundResource(R.drawable.button_no)
            }
            "B" -> {
                questionButtonA.setBackgroundResource(R.drawable.button_no)
                questionButtonB.setBackgroundResource(R.drawable.button_ok)
            }
        }
        questionButtonA.isClickable = false
        questionButtonB.isClickable = false
    }

    private fun initQrCode(view: View) {
        qrCodeWrapTitle.text = cityGamePoint.puzzle
        qrCodeWrapDesc.text = "${getString(R.string.city_game_desk3)} ${cityGamePoint.points} ${getString(R.string.city_game_desk2)}"

        val cameraSettings = CameraSettings()
        // Camera id 0 is set on the barcode view's settings before resume opens the camera, so the
        // scan uses that camera.
        cameraSettings.requestedCameraId = 0
        qrCodeWrapQrCode.barcodeView.cameraSettings = cameraSettings

        qrCodeWrapQrCode.resume()

        // decodeContinuous delivers every decoded result until a text equal to qrCode wins, so a
        // wrong code does not end the scan; on the win decoding stops and the scanner is paused
        // before scoring.
        qrCodeWrapQrCode.decodeContinuous(object : BarcodeCallback {
            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {

            }


            override fun barcodeResult(result: BarcodeResult) {
                // The comparison is exact and case-sensitive against the point's qrCode string.
                if (result.text == cityGamePoint.qrCode) {
                    qrCodeWrapQrCode.barcodeView.stopDecoding()
                    qrCodeWrapQrCode.pause()
                    qrCodeWrapDesc.text = getString(R.string.city_game_win)
                    saveAnswer(true, view)
                }
            }

        })

        // Giving up counts as a loss with no points. saveAnswer still marks the point enabled, so
        // it is not offered again.
        qrCodeWrapCancelButton.setOnClickListener {
            saveAnswer(false, view)
            qrCodeWrapDesc.text = getString(R.string.city_game_loss)
        }
    }

    /**
     * On a win, points!! throws if the point has no value. Example: savepoint 10 and points 5 give
     * savepoint 15. A loss changes only isEnable, so a later visit opens the details directly.
     */
    private fun saveAnswer(win: Boolean, view: View){
        if(win){
            cityGamePoint.iswin = true
            currentGame.savepoint += cityGamePoint.points!!
        }
        cityGamePoint.isEnable = true

        // The 2000 ms delay keeps the win or loss text and the button colours on screen before the
        // body switches to details. Handler() binds to the calling thread's looper, which here is
        // the main thread. The switch is skipped when the fragment's view is gone by then.
        Handler().postDelayed({
            if (this.view != null) setBody(0, view)
        }, 2000)
    }

    private fun initTopBar(view: View) {
        title = view.findViewById(R.id.city_game_detail_title)
        // Names longer than 18 characters are cut. A 25-character name shows its first 18
        // characters plus "...", 21 in all, while a name of 18 or fewer is shown whole. name!!
        // throws on a null name.
        title.text =
            if (cityGamePoint.name!!.length > 18) {
                "${cityGamePoint.name!!.substring(0, 18)}..."
            } else {
                cityGamePoint.name
            }

        background = view.findViewById(R.id.city_game_detail_background)
        // An empty click listener makes the view clickable, so taps on it are consumed instead of
        // reaching views behind the fragment.
        background.setOnClickListener {

        }

        topBar = view.findViewById(R.id.city_game_detail_top_bar)
        topBar.setOnClickListener {
        }

        backButton = view.findViewById(R.id.city_game_detail_back)
        // Before removing the fragment, stops audio only if it is playing, pauses the scanner
        // camera and clears disposable. Clearing it ends the 50 ms progress poll so it no longer
        // updates this view.
        backButton.setOnClickListener {
            if (PlayAudioManager.isPlay) {
                PlayAudioManager.killMediaPlayer()
            }
            qrCodeWrapQrCode.pause()
            disposable.clear()
            removeFragment(this)
        }

        moreButton = view.findViewById(R.id.city_game_detail_burger)
        moreButton.setOnClickListener {
            // The returned value is kept, so the next tap toggles the panel back.
            isSlideDownEnable = ViewUtil.slideDownPanelHandler(
                isSlideDownEnable,
                slideDownPanelSettings,
                slideDownViewWrap,
                slideDownViewWrapBackground
            )
        }
    }

    /**
     * play=false pauses the player and shows the play icon. play=true starts or resumes playback
     * and shows the pause icon. isPlay is what the play/pause listener in initDetail reads to pick
     * the next state.
     */
    private fun initAudioControl(play: Boolean) {

        if(!play){
            PlayAudioManager.pauseMediaPlayer()
            PlayAudioManager.isPlay = false
            audioHandler.setImageDrawable(resources.getDrawable(R.drawable.mc_play))
        }else{
            // Playing always goes through playAudioFile, which resumes a paused track where it
            // stopped (PlayAudioManager keeps its player) and restarts the progress poll.
            playAudioFile()
            PlayAudioManager.isPlay = true
            audioHandler.setImageDrawable(resources.getDrawable(R.drawable.mc_pause))
        }

    }

    private fun initSeekBar() {
        // Only releasing the thumb seeks, so a drag causes one seekTo, at the final progress.
        // Progress is in the same units as trackLength, because the poll sets that as the bar's
        // max.
        audioBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                PlayAudioManager.seekTo(seekBar.progress)
            }
        })
    }

    private fun playAudioFile() {
        // When mediaOffline is false, the path is relative to the game's offline folder. For game
        // id 7 and point 3 it is "CityGame7/<app_name>7.3.mp3", with app_name from the string
        // resources.
        if (mediaOffline) {
            PlayAudioManager.playAudio(requireContext(),
                serverUrl("http://203.0.113.10/") + cityGamePoint.audioInstruction!!)
        } else {
            PlayAudioManager.playAudioOffline(
                requireContext(),
                "CityGame${currentGame.id}/${getString(R.string.app_name)}${currentGame.id}.$cityGamePointID.mp3")
        }
        // Clearing first keeps a single poll running, even when play is pressed again after a
        // pause.
        disposable.clear()

        initSeekBar()

        // interval emits at once (delay 0) and then every 50 ms on the main-thread scheduler it is
        // given, so the views can be set directly. The error handler is empty, so an error ends
        // the poll with no message.
        disposable.add(
            Observable
                .interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // The poll can outlive the view, for example after the system back path,
                        // which does not clear disposable; such ticks are skipped.
                        if (view == null) {
                            return@subscribe
                        }
                        audioName.text = cityGamePoint.name!!

                        // The max is set again on every tick, so the bar follows trackLength
                        // whenever the player reports a new length.
                        audioBar.max = PlayAudioManager.trackLength
                        // While the user drags the thumb (the bar is pressed) progress is left to the drag.
                        if (!audioBar.isPressed) audioBar.progress = PlayAudioManager.position
                        currentTimeView.text = timeFormatter.format(PlayAudioManager.position)
                        allTimeView.text = timeFormatter.format(PlayAudioManager.trackLength)
                    },
                    {

                    })
        )
    }

    private fun initDetail(view: View) {

        moreButton.visibility = View.VISIBLE

        val imageUrl =
            when {
                // A banner starting with "/" is treated as a server path and appended to what
                // serverUrl returns. For "/img/a.jpg" the result is that base followed by
                // "/img/a.jpg". Any other banner is loaded as a full address. banner!! throws when
                // it is null.
                cityGamePoint.banner!!.startsWith("/") -> {
                    serverUrl("http://203.0.113.10") + cityGamePoint.banner!!
                }
                else -> {
                    cityGamePoint.banner!!
                }
            }

        initWebView(
            webView,
            requireContext(),
            cityGamePoint.description!!
        )

        Glide
            .with(this)
            .load(imageUrl)
            .centerCrop()
            .into(image)

        name.text = cityGamePoint.name

        // Audio starts on its own when audioInstruction is non-empty. Otherwise audioWrap keeps
        // its layout visibility, though the play/pause listener is still attached.
        if (cityGamePoint.audioInstruction != null && cityGamePoint.audioInstruction!!.isNotEmpty()) {
            audioWrap.visibility = View.VISIBLE

            initAudioControl(true)
        }

        audioHandler.setOnClickListener {
            if (PlayAudioManager.isPlay) {
                initAudioControl(false)
            } else{
                initAudioControl(true)
            }
        }

        // The panel views are bound here and not in initTopBar, so moreButton's toggle works only
        // after a details body has been built.
        initSlideDownView(view)
        initButtonsArray(cityGamePoint, view)
    }

    private fun initSlideDownView(view: View) {

        slideDownPanelSettings =
            view.findViewById(R.id.fragment_city_game_detail_top_slide_linear_layout)
        slideDownViewWrap =
            view.findViewById(R.id.fragment_city_game_detail_top_slide_relative_layout)
        slideDownViewWrapBackground =
            view.findViewById(R.id.fragment_city_game_detail_top_slide_frame_layout)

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

        slideDownPanelSettings.setOnClickListener {
        }
    }

    private fun initButtonsAdapter(view: View) {

        recyclerView = view.findViewById(R.id.afragment_city_game_detail_top_slide_recycler_view)
        // Each adapter button passes its type and link to Events.checkEvent. context!! throws if
        // the fragment is detached when a button is tapped.
        val langListener = object : ButtonsAdapter.LangListener {
            override fun onButtonClick(type: String, link: String) {
                Events.checkEvent(type, link, this@CityGameDetailFragment.context!!)
            }
        }

        adapter = ButtonsAdapter(langListener, arrayButtons, requireContext())

        // Four buttons per row, with 8 dp converted to pixels as the spacing given to
        // GreedDecoration.
        val layoutManager = GridLayoutManager(context, 4)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        val padding = ViewUtil.dp2px(8f)
        recyclerView.addItemDecoration(GreedDecoration(padding))
    }

    private fun initButtonsArray(obj: GamePoint, view: View) {
        arrayButtons = ArrayList()
        arrayButtons.clear()

        // The share entry is always first. Its text joins name, description, website and an
        // optional maps link, separated by blank lines; without both coordinates the last part is
        // empty.
        arrayButtons.add(
            Buttons(
                "share",
                "${obj.name}\n\n${obj.description}\n\n${obj.webSite}\n\n${
                    if (obj.latitude != null && obj.longitude != null) {
                        "http://maps.google.com/maps?daddr=${obj.latitude},${obj.longitude}"
                    } else {
                        ""
                    }
                }"
            )
        )

        // The remaining buttons follow in a fixed order: www, facebookUrl, tripadvisor,
        // bookingUrl, instagramURL, navigation. Each is added only when its field is non-null and
        // non-empty.
        if (obj.webSite != null && obj.webSite!!.isNotEmpty()) {
            arrayButtons.add(Buttons("www", obj.webSite!!))
        }

        if (obj.facebook != null && obj.facebook!!.isNotEmpty()) {
            arrayButtons.add(Buttons("facebookUrl", obj.facebook!!))
        }

        if (obj.tripadvisor != null && obj.tripadvisor!!.isNotEmpty()) {
            arrayButtons.add(Buttons("tripadvisor", obj.tripadvisor!!))
        }

        if (obj.booking != null && obj.booking!!.isNotEmpty()) {
            arrayButtons.add(Buttons("bookingUrl", obj.booking!!))
        }

        if (obj.instagram != null && obj.instagram!!.isNotEmpty()) {
            arrayButtons.add(Buttons("instagramURL", obj.instagram!!))
        }

        // Navigation needs both coordinates and passes them as "latitude,longitude".
        if (obj.latitude != null && obj.longitude != null) {
            arrayButtons.add(Buttons("navigation", "${obj.latitude},${obj.longitude}"))
        }

        // The adapter is built only after the list is complete, and it receives this list.
        initButtonsAdapter(view)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pauses the scanner camera whichever body was shown, since qrCodeWrapQrCode is bound in
        // initBody for all three.
        qrCodeWrapQrCode.pause()
    }
}
