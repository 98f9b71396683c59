/*
 * Drives a favourites list from FavoritePageViewModel. The LiveData for the list, for edit mode
 * and for loaded selections feeds FavoriteListObserver. Clicks, long presses, closing the action
 * mode and deletion either update edit mode or launch IO coroutines on the view model's scope. In
 * auto-selection mode, each click also saves the tapped key's state for the alarm's choice.
 */
package app.wallpaper.list

import android.os.Bundle
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.wallpaper.viewmodel.DeleteSelectedFavoriteCoroutine
import app.wallpaper.viewmodel.FavoritePageViewModel
import app.wallpaper.viewmodel.LoadAutoWallpaperFavoriteCoroutine
import app.wallpaper.viewmodel.SaveAutoWallpaperFavoriteCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Favourite images with selection and deletion, or, in auto-selection mode, the favourites the alarm may use. */
class FavoritesPageFragment : SelectionListFragment() {

    private val viewModel: FavoritePageViewModel by lazy {
        ViewModelProvider(this)[FavoritePageViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before observing, so the first bind already reads the view model's selections.
        getAdapter().selectedIds = viewModel.selectedIds
        viewModel.favorites.observe(viewLifecycleOwner, FavoriteListObserver(this, 0))
        viewModel.editMode.observe(viewLifecycleOwner, FavoriteListObserver(this, 1))
        viewModel.loaded.observe(viewLifecycleOwner, FavoriteListObserver(this, 2))
        if (isAutoSelection()) {
            // Posted rather than set, so the change reaches observers on a later pass of the main
            // loop.
            viewModel.editMode.postValue(true)
            viewModel.viewModelScope.launch(Dispatchers.IO) { LoadAutoWallpaperFavoriteCoroutine(viewModel).run() }
        }
    }

    override fun onItemClick(view: View, position: Int) {
        super.onItemClick(view, position)
        if (getAdapter().isSelectionMode && isAutoSelection()) {
            val selected = getAdapter().isSelected(position)
            val key = getAdapter().getItem(position)?.key ?: return
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                SaveAutoWallpaperFavoriteCoroutine(viewModel, key, !selected).run()
            }
        }
    }

    override fun onOptionClick(sortBy: Int) {
    }

    /**
     * setValue notifies observers at once, so selection mode is already on when the click is
     * handled.
     */
    override fun onItemLongClick(view: View, position: Int) {
        if (viewModel.editMode.value != true) {
            viewModel.editMode.value = true
        }
        onItemClick(view, position)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        super.onDestroyActionMode(mode)
        // setValue notifies observers even when the value is equal; the check avoids a redundant
        // change.
        if (viewModel.editMode.value != false) {
            viewModel.editMode.value = false
        }
    }

    override fun onDeleteSelectedItems() {
        viewModel.viewModelScope.launch(Dispatchers.IO) { DeleteSelectedFavoriteCoroutine(viewModel).run() }
    }
}
