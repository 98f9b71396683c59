/*
 * Unmarks every key in selectedIds as favorite, stamping the current time, then posts edit mode
 * off.
 */
package app.wallpaper.viewmodel

class DeleteSelectedFavoriteCoroutine(private val viewModel: FavoritePageViewModel) {

    fun run() {
        viewModel.selectedIds.forEach {
            viewModel.repository.database.imageDao().updateFavorite(it.key,false, System.currentTimeMillis())
        }
        viewModel.editMode.postValue(false)
    }

}
