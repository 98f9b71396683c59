package app.wallpaper.list

import android.view.View
import android.widget.PopupMenu
import app.wallpaper.listener.ListItemListener
import com.brirenex.app.wallpaper.kimetsu.R

/**
 * kind 0: scroll the list to the top; kind 1: the sort menu, whose choice (mode 1, 2 or 3) goes to onOptionClick.
 * The page bar's menu leaves out Random (mode 1), which is never paged.
 */
class FragmentClickListener(private val fragment: BaseListFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 0) {
            fragment.binding.recyclerView.smoothScrollToPosition(0)
            return
        }
        PopupMenu(v.context, v).apply {
            if (v.id != R.id.pagination_sort_by) menu.add(0, 1, 0, R.string.sort_random)
            menu.add(0, 2, 0, R.string.sort_default)
            menu.add(0, 3, 0, R.string.sort_newest)
            setOnMenuItemClickListener {
                (fragment as ListItemListener).onOptionClick(it.itemId)
                true
            }
            show()
        }
    }
}
