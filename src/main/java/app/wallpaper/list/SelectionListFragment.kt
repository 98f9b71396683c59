/*
 * Grid screen where images are either opened in a detail screen with a shared-element transition,
 * or picked while selection mode is on. Outside auto-selection mode, selection runs inside a
 * support action mode whose subtitle shows how many items are picked. When the action bar closes,
 * the reference is dropped. Subclasses supply what deleting does through onDeleteSelectedItems.
 * When returning from the detail screen, the exit callback maps any shared element the framework
 * could not find back to the grid cell's image.
 */
package app.wallpaper.list

import android.app.ActivityOptions
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.SharedElementCallback
import androidx.recyclerview.widget.GridLayoutManager
import app.wallpaper.adapter.ImageSelectionAdapter
import app.wallpaper.contract.DetailContract
import app.wallpaper.contract.DetailRequest
import app.wallpaper.decoration.ItemSpacingDecoration
import app.wallpaper.listener.ListItemListener
import app.wallpaper.util.ErrorLogger
import app.wallpaper.util.StackTraceUtil
import com.brirenex.app.wallpaper.kimetsu.R

abstract class SelectionListFragment : BaseListFragment(), ListItemListener, ActionMode.Callback {

    private val adapterHolder: ImageSelectionAdapter by lazy { ImageSelectionAdapter(this) }

    fun getAdapter(): ImageSelectionAdapter {
        return adapterHolder
    }

    private var actionMode: ActionMode? = null

    /**
     * In auto-selection mode no action bar is shown and the selection is kept when the mode is
     * turned off. Otherwise, turning it off clears every picked id.
     */
    fun setSelectionMode(enable: Boolean) {
        getAdapter().isSelectionMode = enable
        if (!isAutoSelection()) {
            if (enable) {
                actionMode = (activity as AppCompatActivity).delegate.startSupportActionMode(
                    this@SelectionListFragment
                )
                actionMode?.subtitle = (getAdapter().selectedIds?.size ?: 0).toString()
            } else {
                getAdapter().selectedIds?.clear()
                actionMode?.finish()
                actionMode = null
            }
        }
        // Redraws every cell so each one picks up the new selection mode.
        getAdapter().notifyItemRangeChanged(0, getAdapter().itemCount)
    }


    /**
     * Registered when the fragment is constructed, before it is created, as the result API
     * requires. The detail result is ignored.
     */
    private val activityResultLauncher =
        registerForActivityResult(DetailContract()) { }

    private val sharedElementCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            names?.let {
                sharedElements?.let {
                    try {
                        names.forEach {
                            // Only names the framework left unmapped are filled in. The text after
                            // the first 16 characters of each name is parsed as the item id of a
                            // visible view holder, whose image view becomes the shared element.
                            if (sharedElements[it] == null) {
                                with(binding.recyclerView) {
                                    val id = it.substring(16)
                                    findViewHolderForItemId(id.toLong())?.let { holder ->
                                        val view = holder.itemView.findViewById<AppCompatImageView>(R.id.image)
                                        sharedElements[it] = view
                                    }
                                }
                            }
                        }

                    } catch (e: Exception) {
                        val builder = StringBuilder("WALL_kimetsu9#")
                        val className = StackTraceUtil.getStackTrace()[2].className
                        ErrorLogger.log(
                            builder,
                            if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null",
                            "onMapSharedElements",
                            e
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed on the host activity, so it applies to exits from that activity to the detail
        // screen.
        activity?.let { ActivityCompat.setExitSharedElementCallback(it, sharedElementCallback) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding.recyclerView) {
            addItemDecoration(
                ItemSpacingDecoration(
                    requireContext(),
                    hasAppBar(),
                    1
                )
            )
            // Three columns; the decoration's last argument is 1 here, where the category list
            // passes 0.
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = this@SelectionListFragment.getAdapter()
        }
    }


    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater?.inflate(R.menu.image_selection, menu)
        return true
    }

    open fun onDeleteSelectedItems() {
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val actionModeBar = activity?.findViewById<View>(R.id.action_mode_bar)
        actionModeBar?.let {
            // Moves the action mode bar to the bottom of its parent. This assumes the bar's parent
            // is a FrameLayout.
            val layoutParams = it.layoutParams as FrameLayout.LayoutParams
            layoutParams.gravity = Gravity.BOTTOM
            it.requestLayout()
        }

        return true
    }

    override fun onItemClick(view: View, position: Int) {
        val image = getAdapter().getItem(position) ?: return
        if (getAdapter().isSelectionMode) {
            val adapter = getAdapter()
            // Toggles the item's key in the shared selectedIds map, then refreshes that one cell
            // and the count shown in the action bar.
            adapter.currentList[position]?.let { item ->
                if (adapter.isSelected(position)) {
                    adapter.selectedIds?.remove(item.key)
                } else {
                    adapter.selectedIds?.put(item.key, true)
                }
                adapter.notifyItemChanged(position)
            }
            val size = getAdapter().selectedIds?.size ?: 0
            actionMode?.subtitle = size.toString()
        } else {
            if (!isTransitioning) {
                // Only views carrying a tag open the detail screen, and isTransitioning is set
                // before launch so a second tap is ignored.
                view.tag?.let {
                    try {
                        isTransitioning = true
                        activityResultLauncher.launch(
                            DetailRequest(
                                image,
                                ActivityOptions.makeSceneTransitionAnimation(
                                    activity,
                                    view,
                                    view.transitionName
                                ).toBundle(),
                                false
                            )
                        )
                        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.alpha_out)
                    } catch (e: Exception) {
                        val builder = StringBuilder("WALL_kimetsu9#")
                        // Logs with the simple class name taken after the last dot, or the text
                        // null.
                        val className = StackTraceUtil.getStackTrace()[2].className
                        ErrorLogger.log(
                            builder,
                            if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null",
                            "onItemClick",
                            e
                        )
                    }
                }
            }
        }
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Only drops the reference; subclasses such as the downloads list also reset their edit
        // mode here.
        actionMode = null
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            // Delete hands the work to the subclass and returns false.
            R.id.action_delete -> {
                onDeleteSelectedItems()
                false
            }

            else -> {
                false
            }
        }
    }

    override fun onItemLongClick(view: View, position: Int) {
    }
}
