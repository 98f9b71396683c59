/*
 * Shows Category rows in a RecyclerView using ListAdapter's background diffing, loads each
 * thumbnail with Glide and passes row clicks to the listener by adapter position. Selection mode,
 * the selection map and the per-id counts are plain fields read only at bind time, so whoever
 * changes them must notify the adapter before rows redraw.
 */
package app.wallpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.listener.ListItemListener
import com.brirenex.app.wallpaper.kimetsu.R
import com.bumptech.glide.Glide
import data.Category

/** Category rows with their image counts; in selection mode a check shows whether selectedIds holds the id. */
class CategoryListAdapter(private val listener: ListItemListener) :
    ListAdapter<Category, CategoryListAdapter.Holder>(DIFF) {

    var isSelectionMode = false
    /**
     * Only a value of true counts as selected; a null map or an id mapped to false reads as
     * unselected.
     */
    var selectedIds: HashMap<String, Boolean>? = null
    var itemCounts: Map<String, Int> = emptyMap()

    fun isSelected(position: Int) = selectedIds?.get(currentList[position].id) == true

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val name: TextView = view.findViewById(R.id.name)
        val count: TextView = view.findViewById(R.id.count)
        val check: CheckBox = view.findViewById(R.id.check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)).apply {
            // The position is read at click time, so it follows moves made since binding, and it
            // may be RecyclerView.NO_POSITION (-1).
            itemView.setOnClickListener { listener.onItemClick(it, bindingAdapterPosition) }
        }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = getItem(position)
        holder.name.text = category.name
        // An id missing from itemCounts shows 0.
        holder.count.text = holder.itemView.context.getString(R.string.list_item_count, itemCounts[category.id] ?: 0)
        holder.check.isVisible = isSelectionMode
        holder.check.isChecked = isSelected(position)
        Glide.with(holder.image).load(category.thumbnail).into(holder.image)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Category>() {
            override fun areItemsTheSame(old: Category, new: Category) = old.id == new.id
            // Items with the same id that differ by equals are rebound in place rather than
            // removed and inserted.
            override fun areContentsTheSame(old: Category, new: Category) = old == new
        }
    }
}
