/*
 * Marks every id stored under type 1 as true in selectedIds, then posts loaded true so observers
 * can render the selection.
 */
package app.wallpaper.viewmodel

class LoadAutoWallpaperFavoriteCoroutine(private val viewModel: BaseViewModel) {
    fun run() {
        //load favorite auto wallpaper preferences
        viewModel.repository.database.favouriteDao().getByType(1).forEach {
            viewModel.selectedIds[it.categoryId] = true
        }
        viewModel.loaded.postValue(true)
    }
}
