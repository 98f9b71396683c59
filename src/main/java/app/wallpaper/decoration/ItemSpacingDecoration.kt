/*
 * Adds equal padding around every list item, plus extra top space over the first row so that it
 * starts below the app bar.
 */
package app.wallpaper.decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Even spacing around rows (type 0) or 3-column grid cells (type 1); the first row clears the app bar. */
class ItemSpacingDecoration(context: Context, hasAppBar: Boolean, type: Int) : RecyclerView.ItemDecoration() {
    /**
     * Converts 4 dp to pixels, truncated; density 2.75 gives 11 px.
     */
    private val space = (4 * context.resources.displayMetrics.density).toInt()
    private val columns = if (type == 1) 3 else 1
    private val appBarHeight = if (!hasAppBar) 0 else
        context.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize)).run {
            getDimensionPixelSize(0, 0).also { recycle() }
        }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every side gets space, so adjacent items end up 2 × space apart while the outer edges
        // get space.
        outRect.set(space, space, space, space)
        if (parent.getChildAdapterPosition(view) in 0 until columns) outRect.top += appBarHeight
    }
}
