package app.wallpaper.list

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import data.Image

/**
 * kind 0: the image list, with shown run once the adapter holds it; 1: edit mode on or off; 2: the
 * stored selections are loaded.
 */
class FavoriteListObserver(
    private val fragment: SelectionListFragment, private val kind: Int, private val shown: Runnable? = null
) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (value as List<Image>).let {
                fragment.getAdapter().submitList(it, shown)
                fragment.binding.emptyView.isVisible = it.isEmpty()
            }
            1 -> fragment.setSelectionMode(value == true)
            else -> fragment.getAdapter().let { it.notifyItemRangeChanged(0, it.itemCount) }
        }
    }
}
