/*
 * Callbacks from list items and the sort menu to their fragment.
 */
package app.wallpaper.listener

import android.view.View

interface ListItemListener {
    fun onItemClick(view: View, position: Int)
    fun onItemLongClick(view: View, position: Int)
    fun onOptionClick(sortBy: Int)
}
