/*
 * Marks every category id stored under type 3 as true in selectedIds, then posts loaded true so
 * observers can render the selection.
 */
package app.wallpaper.viewmodel

class LoadAutoWallpaperCategoriesCoroutine(private val viewModel: BaseViewModel) {
    fun run() {
        //load selected auto wallpaper categories
        viewModel.repository.database.favouriteDao().getByType(3).forEach {
            viewModel.selectedIds[it.categoryId] = true
        }
        viewModel.loaded.postValue(true)
    }
}
