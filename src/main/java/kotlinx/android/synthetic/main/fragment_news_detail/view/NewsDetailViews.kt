/**
 * Stands in for the Kotlin Android Extensions synthetic views of fragment_news_detail, which
 * NewsDetailFragment imports: one property per id it reads, each a findViewById.
 */
package kotlinx.android.synthetic.main.fragment_news_detail.view

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.torun.torunmiasto.R

/**
 * Each property runs findViewById from the receiver view every time it is read, searching that
 * view and its descendants, so nothing is cached and reading one inside a loop repeats the search.
 */
val View.news_detail_background: View get() = findViewById(R.id.news_detail_background)
val View.news_detail_top_bar: View get() = findViewById(R.id.news_detail_top_bar)
/**
 * The declared property type is the type findViewById is asked for, so reading this property fails
 * if the layout's view with this id is of another class.
 */
val View.news_detail_title: TextView get() = findViewById(R.id.news_detail_title)
val View.news_detail_back: View get() = findViewById(R.id.news_detail_back)
val View.news_detail_menu: View get() = findViewById(R.id.news_detail_menu)
val View.news_detail_slide_wrap_wrap: View get() = findViewById(R.id.news_detail_slide_wrap_wrap)
val View.news_detail_slide_wrap: View get() = findViewById(R.id.news_detail_slide_wrap)
val View.news_detail_slide_background: View get() = findViewById(R.id.news_detail_slide_background)
/**
 * The receiver must be the view holding the id or one of its ancestors, usually the fragment's
 * inflated root, because the search only goes downwards.
 */
val View.news_detail_slide_rv: RecyclerView get() = findViewById(R.id.news_detail_slide_rv)
val View.news_detail_text_1: TextView get() = findViewById(R.id.news_detail_text_1)
val View.news_detail_text_2: TextView get() = findViewById(R.id.news_detail_text_2)
val View.news_detail_text_3: TextView get() = findViewById(R.id.news_detail_text_3)
/**
 * ImageView typing, unlike the plain View properties, gives callers the image setters without a
 * cast.
 */
val View.news_detail_image: ImageView get() = findViewById(R.id.news_detail_image)
val View.news_detail_audio_button: View get() = findViewById(R.id.news_detail_audio_button)
val View.news_detail_audio_wrap: View get() = findViewById(R.id.news_detail_audio_wrap)
val View.news_detail_play_pause: ImageView get() = findViewById(R.id.news_detail_play_pause)
val View.news_detail_seek_bar: SeekBar get() = findViewById(R.id.news_detail_seek_bar)
val View.news_detail_current_time: TextView get() = findViewById(R.id.news_detail_current_time)
val View.news_detail_all_time: TextView get() = findViewById(R.id.news_detail_all_time)
val View.news_detail_gallery_button: View get() = findViewById(R.id.news_detail_gallery_button)
/**
 * Typed as WebView so it can be passed straight to BaseFragment.initWebView or createWebView.
 */
val View.news_detail_web_view: WebView get() = findViewById(R.id.news_detail_web_view)
val View.news_detail_rv: RecyclerView get() = findViewById(R.id.news_detail_rv)
