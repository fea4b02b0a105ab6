/*
 * Hosts the app's main screen: a bottom navigation bar and a grid of menu tiles that swap in
 * content fragments, plus a sliding-up panel tied to audio playback. Tiles come from the
 * navigation array saved in preferences, are sorted by position and send their clicks to
 * openFragment, which launches another app, opens a web view or picks a fragment by a fixed key.
 * Several destinations call startLocationUpdates while the inherited currentLat/currentLon pair is
 * still 0.0, 0.0. From then on mLocationCallback keeps that pair current until onDestroy removes
 * it. Runtime permissions are requested two seconds after creation.
 */
package pl.renbelio.torun.torunmiasto

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import pl.renbelio.torun.torunmiasto.base.BaseActivity
import pl.renbelio.torun.torunmiasto.fragments.NavigationAdapter
import pl.renbelio.torun.torunmiasto.fragments.WebViewFragment
import pl.renbelio.torun.torunmiasto.fragments.audioguideModul.AudioGuideListFragment
import pl.renbelio.torun.torunmiasto.fragments.cityCardModul.CityCardListFragment
import pl.renbelio.torun.torunmiasto.fragments.gameModul.CityGameListFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment
import pl.renbelio.torun.torunmiasto.fragments.mpoModul.MPOListFragment
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectListCategoryFragment
import pl.renbelio.torun.torunmiasto.fragments.parkingModul.ParkingListFragment
import pl.renbelio.torun.torunmiasto.fragments.planerModul.PlanerFragment
import pl.renbelio.torun.torunmiasto.fragments.routsModul.RoutsDesignFragment
import pl.renbelio.torun.torunmiasto.fragments.setting.SettingFragment
import pl.renbelio.torun.torunmiasto.fragments.smsModul.SmsFragment
import pl.renbelio.torun.torunmiasto.fragments.torunModul.TorunListFragment
import pl.renbelio.torun.torunmiasto.fragments.weathersModul.WeatherFragment
import pl.renbelio.torun.torunmiasto.models.Menu
import pl.renbelio.torun.torunmiasto.utils.Events
import pl.renbelio.torun.torunmiasto.utils.GreedDecoration
import pl.renbelio.torun.torunmiasto.utils.ManagePermissions
import pl.renbelio.torun.torunmiasto.utils.PlayAudioManager
import pl.renbelio.torun.torunmiasto.utils.ViewUtil

class MainActivity : BaseActivity() {

    /**
     * Assigned only in initNavigationAdapter, so it stays uninitialised when the saved navigation
     * array is empty.
     */
    private lateinit var adapter: NavigationAdapter

    /**
     * Assigned inside the delayed block in onCreate, so it is unset during the first two seconds
     * of the activity's life.
     */
    private lateinit var   managePermissions: ManagePermissions

    /**
     * Permissions requested together through ManagePermissions under request code 123.
     */
    private val listPermissions = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                         Manifest.permission.READ_EXTERNAL_STORAGE,
                                         Manifest.permission.CAMERA,
                                         Manifest.permission.ACCESS_FINE_LOCATION,
                                         Manifest.permission.CALL_PHONE)


    /**
     * Nullable so that onDestroy can skip removing updates when startLocationUpdates never ran.
     */
    private var locationClient: FusedLocationProviderClient? = null

    /**
     * Rebuilt on every startLocationUpdates call.
     */
    private lateinit var locationRequest: LocationRequest

    /**
     * Like adapter, set only when there are navigation tiles to show.
     */
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        initNavView()
        // The listener only swaps the panel handle icon between expanded and collapsed.
        findViewById<SlidingUpPanelLayout>(R.id.main_slide_up).addPanelSlideListener(onSlideListener())

        // With no saved tiles the grid is never set up and the recycler view keeps no adapter.
        if (getPreferences().getNavigationArray().isNotEmpty()){
            initNavigationAdapter(getPreferences().getNavigationArray())
        }

        // Check for permissions
        val handler = Handler()
        // Permission checks run 2000 ms after onCreate, on the thread that created the Handler.
        handler.postDelayed({
            managePermissions = ManagePermissions(this, listPermissions, 123, this)
            // Runtime permissions are only checked on API 23+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                managePermissions.checkPermissions()
            }
        }, 2000)    }


    /**
     * Sorting happens in place on the list passed in, so the caller's list ends up ordered by
     * position. A list of zero or one items is left untouched.
     */
    private fun initNavigationAdapter(array: ArrayList<Menu>) {
        recyclerView = findViewById(R.id.main_web_view_recycler_view)
        if (array.size > 1) {
            array.sortBy { it.position }
        }
        // Each tile click is forwarded with its URL and id to openFragment, which decides what to
        // open.
        val listener = object : NavigationAdapter.Listener {
            override fun onButtonClick(url: String, id: Int) {
                openFragment(url, id)
            }
        }
        adapter = NavigationAdapter(listener = listener, array = array, ctx = applicationContext)
        // Four tiles per row, with an 8 dp spacing converted to pixels for the item decoration.
        recyclerView.layoutManager = GridLayoutManager(applicationContext, 4)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        val smallPadding = ViewUtil.dp2px(8f)
        recyclerView.addItemDecoration(GreedDecoration(smallPadding))
    }


    /**
     * Routes a tile's URL in three steps. A leading "=" means an app package to launch. Any other
     * valid URL opens a WebViewFragment that is given the tile id. Anything else is matched
     * against fixed keys, and unknown keys fall back to HomeFragment.
     */
    private fun openFragment(url: String, id: Int) {
        if(url.startsWith("=")){
            if(!Events.openApp(this@MainActivity, url.removePrefix("="))){
                try {
                    // If no app handles the market scheme, the same query is retried on the web
                    // store page.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id${url}")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id${url}")))
                }
            }
            return
        }
        // Only the id is passed along here; the URL itself is not handed to the fragment by this
        // method.
        if (URLUtil.isValidUrl(url)) {
            addFragmentFromMainActivity(WebViewFragment(), this, id)
            return
        }
        when (url) {
            "app_torun" -> addFragmentFromMainActivity(TorunListFragment(), this, 0)

            "app_sms" -> addFragmentFromMainActivity(SmsFragment(), this, 0)

            "app_pogoda" -> addFragmentFromMainActivity(WeatherFragment(), this, 0)

            "app_settings" -> addFragmentFromMainActivity(SettingFragment(), this, 0)

            "app_karty" -> addFragmentFromMainActivity(CityCardListFragment(), this, 0)

            "app_parking" -> {
                // A 0.0, 0.0 pair counts as no fix yet, so location updates start before showing
                // screens that depend on position.
                if (currentLat == 0.0 && currentLon == 0.0) {
                    startLocationUpdates()
                }
                addFragmentFromMainActivity(ParkingListFragment(), this, 0)
            }
            "app_trasy" -> {
                if (currentLat == 0.0 && currentLon == 0.0) {
                    startLocationUpdates()
                }
                addFragmentFromMainActivity(RoutsDesignFragment(), this, 0)
            }
            "app_odpady" -> {
                addFragmentFromMainActivity(MPOListFragment(), this, 0)
            }
            "app_game" -> {
                if (currentLat == 0.0 && currentLon == 0.0) {
                    startLocationUpdates()
                }
                addFragmentFromMainActivity(CityGameListFragment(), this, 0)
            }

            else -> addFragmentFromMainActivity(HomeFragment(), this, 0)

        }

    }

    //Nav View
    private fun initNavView() {
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    /**
     * Before each switch, every fragment currently in the manager is removed in a separate commit.
     * Returning false in every branch means the bar never marks the tapped item as selected.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            val fragmentList: List<Fragment> = supportFragmentManager.fragments
            for (frag in fragmentList) {
                supportFragmentManager.beginTransaction().remove(frag).commit()
            }
            when (item.itemId) {
                R.id.navigation_event_home -> {
                    if (currentLat == 0.0 && currentLon == 0.0) {
                        startLocationUpdates()
                    }
                    addFragmentFromMainActivity(HomeFragment(), this@MainActivity, 0)
                    return false
                }
                R.id.navigation_audioguide -> {
                    if (currentLat == 0.0 && currentLon == 0.0) {
                        startLocationUpdates()
                    }
                    addFragmentFromMainActivity(AudioGuideListFragment(), this@MainActivity, 0)
                    return false
                }
                R.id.navigation_guide -> {
                    if (currentLat == 0.0 && currentLon == 0.0) {
                        startLocationUpdates()
                    }
                    addFragmentFromMainActivity(ObjectListCategoryFragment(), this@MainActivity, 0)
                    return false
                }
                R.id.navigation_planer -> {
                    if (currentLat == 0.0 && currentLon == 0.0) {
                        startLocationUpdates()
                    }
                    addFragmentFromMainActivity(PlanerFragment(), this@MainActivity, 0)
                    return false
                }
            }
            return false
        }
    }

    //Slide Up Player
    fun killSlideUpAndPlayer() {
        // Stops audio only while PlayAudioManager reports playback, and collapses the panel only
        // from the expanded state. Other panel states are left unchanged.
        if (PlayAudioManager.isPlay) {
            PlayAudioManager.killMediaPlayer()
        }
        val slideLayout = findViewById<SlidingUpPanelLayout>(R.id.main_slide_up)
        if (slideLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slideLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }

    //Location && GPS
    fun startLocationUpdates() {
        // High-accuracy updates are requested about every 2000 ms and accepted as often as every
        // 1000 ms.
        locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 2000
        locationRequest.fastestInterval = 1000

        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        val locationSettingsRequest: LocationSettingsRequest = builder.build()

        val settingsClient = LocationServices.getSettingsClient(this)
        // The settings check is started, but its result is not observed before updates are
        // requested.
        settingsClient.checkLocationSettings(locationSettingsRequest)

        locationClient = LocationServices.getFusedLocationProviderClient(this)

        // Looper.myLooper() binds delivery to the calling thread's looper, so callers are expected
        // to be on a looper thread such as the main thread.
        locationClient!!.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper())

    }

    /**
     * Overwrites the shared coordinates with the newest fix on each delivery, which ends the 0.0,
     * 0.0 state that triggers startLocationUpdates elsewhere.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            currentLat = locationResult.lastLocation.latitude
            currentLon = locationResult.lastLocation.longitude
        }
    }

    private fun onSlideListener(): SlidingUpPanelLayout.PanelSlideListener {
        return object : SlidingUpPanelLayout.PanelSlideListener {
            /**
             * Only the fully expanded and fully collapsed states change the handle icon. Dragging,
             * anchored or hidden states keep whichever icon was last set.
             */
            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    val image: ImageView = findViewById(R.id.slide_icon_handler)
                    image.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_up))
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    val image: ImageView = findViewById(R.id.slide_icon_handler)
                    image.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_down))
                }
            }

            /**
             * Slide progress is ignored; only final state changes matter here.
             */
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }
        }
    }


    /**
     * Back navigation is left entirely to the base implementation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    // Updates run while the activity lives (ARView, opened on top of it, reads the same
    // coordinates), so they are removed only when it is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        locationClient?.removeLocationUpdates(mLocationCallback)
    }
}
