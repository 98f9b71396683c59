/*
 * Shows Image cells in a grid using ListAdapter diffing, with Glide thumbnails, and passes clicks
 * and long clicks to the listener by position. Stable ids taken from Image.id let RecyclerView
 * keep cell views across updates. Selection, however, is looked up by Image.key in the shared map,
 * not by id.
 */
package app.wallpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.listener.ListItemListener
import com.brirenex.app.wallpaper.kimetsu.R
import com.bumptech.glide.Glide
import data.Image

/** Image grid cells; ids are stable, and in selection mode a check shows whether selectedIds holds the key. */
class ImageSelectionAdapter(private val listener: ListItemListener) :
    ListAdapter<Image, ImageSelectionAdapter.Holder>(DIFF) {

    init {
        setHasStableIds(true)
    }

    var isSelectionMode = false
    var selectedIds: HashMap<String, Boolean>? = null

    /**
     * This override is public and null-safe: a position out of range, such as NO_POSITION from a
     * click, gives null instead of throwing.
     */
    public override fun getItem(position: Int): Image? = currentList.getOrNull(position)

    override fun getItemId(position: Int) = currentList[position].id

    fun isSelected(position: Int) = selectedIds?.get(currentList[position].key) == true

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val check: CheckBox = view.findViewById(R.id.check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)).apply {
            itemView.setOnClickListener { listener.onItemClick(it, bindingAdapterPosition) }
            // Returning true consumes the long press, so no plain click follows it.
            itemView.setOnLongClickListener { listener.onItemLongClick(it, bindingAdapterPosition); true }
        }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val image = currentList[position]
        // Gives each image a unique name for shared-element transitions; for example, id 42 gives
        // transition_name_42.
        holder.itemView.transitionName = "transition_name_" + image.id
        holder.itemView.tag = image
        holder.check.isVisible = isSelectionMode
        holder.check.isChecked = isSelected(position)
        // An empty thumbnail falls back to the full image url.
        Glide.with(holder.image).load(image.thumbnail.ifEmpty { image.url }).centerCrop().into(holder.image)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Image>() {
            override fun areItemsTheSame(old: Image, new: Image) = old.id == new.id
            override fun areContentsTheSame(old: Image, new: Image) = old == new
        }
    }
}
