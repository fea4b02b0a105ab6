/*
 * Shows a swipeable photo gallery. onCreate reads the "array" and "position" extras and uses them
 * to pick the photo list from an object, news, event or posts item looked up by that position.
 * setupSlider then binds the list to the ViewPager and attaches a circle page indicator.
 * currentPage follows the page the user selects.
 */
package pl.renbelio.torun.torunmiasto.fragments.galleryModul

import android.os.Bundle
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.CirclePageIndicator
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.base.BaseActivity

class GalleryActivity : BaseActivity() {

    lateinit var close: ImageButton
    private var currentPage: Int = 0

    private lateinit var galleryHorizontalScrollViewAdapter: GalleryHorizontalAdapter

    private lateinit var galleryPagerView: ViewPager

    var photoArray = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        close = findViewById(R.id.close)
        close.setOnClickListener {
            onBackPressed()
        }

        galleryPagerView = findViewById(R.id.gallery_pager)

        // The "array" extra must be present, or the !! throws while the activity is being created.
        val array = intent.getStringExtra("array")!!
        // Defaults to -1 when the extra is missing, and that value goes straight into the lookup
        // below.
        val position = intent.getIntExtra("position", -1)

        // An unknown key gives an empty gallery, while a null lookup result throws through the !!.
        photoArray = when (array) {
            "object" -> getObject(position)!!.gallery
            "news" -> getNews(position)!!.gallery
            "event" -> getEvent(position)!!.gallery
            "posts" -> getPosts(position)!!.gallery
            else -> ArrayList<String>()
        }

        setupSlider()
    }

    private fun setupSlider() {
        // Any Error or Exception raised here is swallowed, so the screen can open with no adapter
        // or indicator.
        try {

            galleryHorizontalScrollViewAdapter = GalleryHorizontalAdapter(photoArray, applicationContext)
            galleryPagerView.adapter = galleryHorizontalScrollViewAdapter

            val indicator = findViewById<CirclePageIndicator>(R.id.gallery_indicator)
            indicator.setViewPager(galleryPagerView)

            val density = resources.displayMetrics.density
            //Set circle indicator radius
            indicator.radius = 5 * density

            // Once setViewPager has run, the indicator passes the pager's page changes on to this
            // listener.
            indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(pos: Int) {}

                override fun onPageScrolled(pos: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(pos: Int) {
                    // This is the only place where currentPage is written.
                    currentPage = pos
                }
            })
        } catch (ignored: Error) {
        } catch (exception: Exception) {
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
