/*
 * Marks every id stored under type 2 as true in selectedIds, then posts loaded true so observers
 * can render the selection.
 */
package app.wallpaper.viewmodel

class LoadAutoWallpaperDownloadCoroutine(private val viewModel: BaseViewModel) {
    fun run() {
        //load download auto wallpaper preferences
        viewModel.repository.database.favouriteDao().getByType(2).forEach {
            viewModel.selectedIds[it.categoryId] = true
        }
        viewModel.loaded.postValue(true)
    }
}
