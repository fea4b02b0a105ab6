package pl.renbelio.torun.torunmiasto.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing around grid items: half the spacing on each side, so neighbours are one spacing apart.
 */
class GreedDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }
}
