/*
 * Shows categories in a vertical list. A tap either opens the category screen or, in
 * auto-selection mode, toggles the category and saves that choice. Selection state lives in the
 * fragment-scoped ViewModel's selectedIds map, which the adapter shares, so selections outlive the
 * view. On view creation the fragment observes three ViewModel streams. It then loads the stored
 * auto-wallpaper categories on the IO dispatcher, and that result arrives through those observers.
 */
package app.wallpaper.list

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.adapter.CategoryListAdapter
import app.wallpaper.decoration.ItemSpacingDecoration
import app.wallpaper.listener.ListItemListener
import com.brirenex.app.wallpaper.activity.CategoryActivity
import com.brirenex.app.wallpaper.kimetsu.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.wallpaper.viewmodel.CategoryPageViewModel
import app.wallpaper.viewmodel.LoadAutoWallpaperCategoriesCoroutine
import app.wallpaper.viewmodel.SaveAutoWallpaperCategoriesCoroutine

class CategoryListFragment : BaseListFragment(), ListItemListener {

    /**
     * Scoped to this fragment, so it survives configuration changes that recreate the view.
     */
    private val viewModelHolder: CategoryPageViewModel by lazy {
        ViewModelProvider(this)[CategoryPageViewModel::class.java]
    }

    private val adapterHolder: CategoryListAdapter by lazy { CategoryListAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding.recyclerView) {
            addItemDecoration(
                ItemSpacingDecoration(
                    requireContext(),
                    hasAppBar(),
                    0
                )
            )
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = this@CategoryListFragment.getAdapter()
            // The adapter reads and writes the ViewModel's map directly, so toggles made here are
            // what the ViewModel sees.
            this@CategoryListFragment.getAdapter().selectedIds = getViewModel().selectedIds
        }
        if (isAutoSelection()) {
            // postValue applies the flag later on the main thread, while the adapter is switched
            // into selection mode at once.
            getViewModel().editMode.postValue(true)
            getAdapter().isSelectionMode = true
        }
        // Each stream gets its own observer instance, which is told apart by the index.
        getViewModel().categoryList.observe(viewLifecycleOwner, CategoryListObserver(this, 0))
        getViewModel().itemCounts.observe(viewLifecycleOwner, CategoryListObserver(this, 1))
        getViewModel().loaded.observe(viewLifecycleOwner, CategoryListObserver(this, 2))
        getViewModel().viewModelScope.launch(Dispatchers.IO) {
            LoadAutoWallpaperCategoriesCoroutine(getViewModel()).run()
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Positions outside the current list, or null entries, end the click without effect.
        val category = (if (position >= 0 && position < getAdapter().itemCount) {
            getAdapter().currentList[position]
        } else {
            null
        }) ?: return
        if (getAdapter().isSelectionMode && isAutoSelection()) {
            val id = category.id
            // Captured before the toggle below, so the save coroutine receives the state the item
            // had before this click.
            val wasSelected = getAdapter().isSelected(position)
            val adapter = getAdapter()
            adapter.currentList[position]?.let { item ->
                if (adapter.isSelected(position)) {
                    adapter.selectedIds?.remove(item.id)
                } else {
                    adapter.selectedIds?.put(item.id, true)
                }
                adapter.notifyItemChanged(position)
            }
            // Saving runs on the IO dispatcher in the ViewModel scope, so it is not cancelled when
            // the view is destroyed.
            getViewModel().viewModelScope.launch(Dispatchers.IO) {
                SaveAutoWallpaperCategoriesCoroutine(
                    getViewModel(),
                    id,
                    wasSelected
                ).run()
            }
        } else {
            // Only the first tap starts the activity; isTransitioning stays true until onResume
            // runs after returning.
            if (!isTransitioning) {
                isTransitioning = true
                activity?.let {
                    val intent = Intent(it, CategoryActivity::class.java)
                    intent.putExtra("key_category", category)
                    startActivity(intent)
                    it.overridePendingTransition(R.anim.slide_in_up, R.anim.alpha_out)
                }
            }
        }
    }

    override fun onOptionClick(sortBy: Int) {
    }

    override fun onItemLongClick(view: View, position: Int) {
    }

    fun getAdapter(): CategoryListAdapter {
        return adapterHolder
    }

    fun getViewModel(): CategoryPageViewModel {
        return viewModelHolder
    }
}
