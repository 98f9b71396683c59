/*
 * Feeds category LiveData into CategoryListFragment's adapter; kind chooses how each value is
 * applied.
 */
package app.wallpaper.list

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import data.Category

/** kind 0: the category list; 1: the image count of each category; 2: the stored selections are loaded. */
class CategoryListObserver(private val fragment: CategoryListFragment, private val kind: Int) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        val adapter = fragment.getAdapter()
        when (kind) {
            // Unchecked cast: kind 0 values must be List<Category>. An empty list shows the empty
            // view.
            0 -> (value as List<Category>).let {
                adapter.submitList(it)
                fragment.binding.emptyView.isVisible = it.isEmpty()
            }
            1 -> {
                // Counts are read only at bind time, so every row is rebound to show them.
                adapter.itemCounts = value as Map<String, Int>
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
            else -> adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }
}
