/*
 * Builds the pages of a ViewPager carousel from news, or from events when there are no news, each
 * page showing an image, a title, hash-tagged categories and a date line. instantiateItem inflates
 * and fills a card, adds it to the container and returns the view itself as the page key, and
 * isViewFromObject and destroyItem both depend on that key being the view. The page count is fixed
 * at six, and position 5 switches to a "more" tile. Taps report the page position, not an item id,
 * to the Listener.
 */
package pl.renbelio.torun.torunmiasto.fragments.homeModul.adapters

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.serverUrl
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.utils.StringUtil

class HomeHorizontalAdapter(private val listener: Listener, private val news: ArrayList<News>, private val event: ArrayList<Event>, private val ctx: Context) : PagerAdapter() {
    /**
     * Created once in init from ctx and reused for every page.
     */
    private val inflater: LayoutInflater

    interface Listener {
        fun onSelected(id: Int)
    }

    /**
     * The key is the view that instantiateItem returned, so it can be removed from the container
     * directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val itemView: View = inflater.inflate(R.layout.view_item_horizontal, view, false)
        val wrap = itemView.findViewById(R.id.home_horizontal_view_wrap) as CardView
        val image = itemView.findViewById(R.id.home_horizontal_view_image) as ImageView
        val title = itemView.findViewById(R.id.home_horizontal_view_title) as TextView
        val category = itemView.findViewById(R.id.home_horizontal_view_category) as TextView
        val created = itemView.findViewById(R.id.home_horizontal_view_created) as TextView
        val layout = itemView.findViewById(R.id.home_horizontal_view_wrap_desc) as LinearLayout
        val moreLayout = itemView.findViewById(R.id.home_horizontal_view_wrap_more) as LinearLayout

        // Relative image paths are served from the store host
        var img = if (news.size > 0) if (news[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + news[position].image!!
        else news[position].image!!.replace("http://", "https://")
        else if (event.size > 0) if (event[position].image!!.startsWith("/")) serverUrl("http://203.0.113.10") + event[position].image!!
        else event[position].image!!.replace("http://", "https://")
        else ""

        Glide.with(ctx).load(img).centerCrop().into(image)
        // Added at child index 0 of the container before the text fields below are filled in.
        view.addView(itemView, 0)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        title.text = if (news.size > 0) news[position].title else if (event.size > 0) event[position].title else ""
        // Semicolons become " #" after a leading "#", so "sport;kultura;" gives "#sport #kultura
        // #" before StringUtil.removeLastChar; a "##" that forms, as with the category "#a",
        // collapses to a single "#".
        category.text = if (news.size > 0) StringUtil.removeLastChar(("#" + news[position].category!!.replace(";", " #")).replace("##", "#")) else if (event.size > 0) StringUtil.removeLastChar(("#" + event[position].category!!.replace(";", " #")).replace("##", "#")) else ""
        // News shows a localized label followed by the created value, while events show the range
        // dataOd - dataDo.
        created.text = if (news.size > 0) ctx.resources.getString(R.string.news_view_date) + " " + news[position].created else if (event.size > 0) event[position].dataOd + " - " + event[position].dataDo else ""

        // The last page shows the "more" tile instead of an item
        if (position == 5) {
            layout.visibility = View.GONE
            moreLayout.visibility = View.VISIBLE
            image.visibility = View.GONE
        }
        else {
            moreLayout.visibility = View.GONE
            layout.visibility = View.VISIBLE
        }

        // The position is passed as is, so the listener gets 5 for the more tile.
        wrap.setOnClickListener {
            listener.onSelected(position)
        }

        return itemView
    }

    /**
     * Pages are matched by equality with the view returned from instantiateItem.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * Fixed at six pages, with the more tile at position 5, independent of the list sizes.
     */
    override fun getCount(): Int {
        return 6
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

    /**
     * No page state is kept; restoreState ignores what it receives and this returns null.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    init {
        inflater = LayoutInflater.from(ctx)
    }
}
