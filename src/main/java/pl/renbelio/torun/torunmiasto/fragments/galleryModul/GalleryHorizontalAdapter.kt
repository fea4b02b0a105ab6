/*
 * Feeds a ViewPager one page per image string. Each page is inflated and the image is loaded into
 * it with Glide, scaled by fitCenter. The page view itself is the key that isViewFromObject and
 * destroyItem receive.
 */
package pl.renbelio.torun.torunmiasto.fragments.galleryModul

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl

/**
 * One page per gallery image. Paths starting with "/" are served from the store host.
 */
class GalleryHorizontalAdapter(private val images: ArrayList<String>, private val ctx: Context) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val itemView: View = inflater.inflate(R.layout.view_item_gallery, view, false)
        val image = itemView.findViewById(R.id.view_item_gallery_image) as ImageView
        val img = images[position]
        Glide.with(ctx).load(if (img.startsWith("/")) serverUrl("http://203.0.113.10") + img else img.replace("http://", "https://")).fitCenter().into(image)
        view.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object removed is the page view that instantiateItem returned for this position.
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return images.size
    }
}
