/*
 * Grid of downloaded images, built on SelectionListFragment's selection and detail handling. The
 * ViewModel's editMode flag switches selection on: long press sets it and ending the action mode
 * clears it. In auto-selection mode each toggle is also saved as an auto-wallpaper pick on the IO
 * dispatcher. Deleting the selection is handed to a coroutine in the ViewModel scope.
 */
package app.wallpaper.list

import android.os.Bundle
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.wallpaper.viewmodel.DeleteSelectedDownloadedCoroutine
import app.wallpaper.viewmodel.DownloadedPageViewModel
import app.wallpaper.viewmodel.LoadAutoWallpaperDownloadCoroutine
import app.wallpaper.viewmodel.SaveAutoWallpaperDownloadCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FavoriteListFragment : SelectionListFragment() {

    private val viewModel: DownloadedPageViewModel by lazy {
        ViewModelProvider(this)[DownloadedPageViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isAutoSelection()) {
            // Posted, so the editMode observer switches on selection after this setup completes.
            viewModel.editMode.postValue(true)
        }
        // Shares the ViewModel's map with the adapter so selections survive a recreated view.
        getAdapter().selectedIds = viewModel.selectedIds
        viewModel.downloads.observe(viewLifecycleOwner, FavoriteListObserver(this, 0))
        viewModel.editMode.observe(viewLifecycleOwner, FavoriteListObserver(this, 1))
        viewModel.loaded.observe(viewLifecycleOwner, FavoriteListObserver(this, 2))
        // The stored auto-wallpaper picks are selections only in auto-selection mode; elsewhere
        // they would be preselected for deletion.
        if (isAutoSelection()) viewModel.viewModelScope.launch(Dispatchers.IO) {
            LoadAutoWallpaperDownloadCoroutine(
                viewModel
            ).run()
        }
    }

    override fun onItemClick(view: View, position: Int) {
        super.onItemClick(view, position)
        if (getAdapter().isSelectionMode && isAutoSelection()) {
            // The base click has already toggled the item, so selected is the new state and
            // !selected is the state before the click.
            val selected = getAdapter().isSelected(position)
            val image = getAdapter().getItem(position) ?: return
            val id = image.key
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                SaveAutoWallpaperDownloadCoroutine(
                    viewModel,
                    id,
                    !selected
                ).run()
            }
        }
    }

    override fun onOptionClick(sortBy: Int) {
    }

    override fun onItemLongClick(view: View, position: Int) {
        super.onItemLongClick(view, position)
        // Set only when it differs, so observers are not notified again. This is a direct set and
        // must happen on the main thread.
        if (viewModel.editMode.value != true) {
            viewModel.editMode.value = true
        }
        // Makes the long-pressed item the first one toggled in the new selection.
        onItemClick(view, position)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        super.onDestroyActionMode(mode)
        // Closing the action bar ends edit mode in the ViewModel as well.
        if (viewModel.editMode.value != false) {
            viewModel.editMode.value = false
        }
    }

    override fun onDeleteSelectedItems() {
        viewModel.viewModelScope.launch(Dispatchers.IO) { DeleteSelectedDownloadedCoroutine(viewModel).run() }
    }
}
