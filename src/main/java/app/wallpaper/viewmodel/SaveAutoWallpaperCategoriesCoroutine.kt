/*
 * Toggles a category's type 3 entry. saved is the state before the toggle: when true, the entry is
 * deleted; otherwise ImageEntry(0L, 3, categoryId) is inserted.
 */
package app.wallpaper.viewmodel

import data.ImageEntry

class SaveAutoWallpaperCategoriesCoroutine(private val viewModel: BaseViewModel, private val categoryId: String, private val saved : Boolean) {

    fun run() {
        //save selected auto wallpaper categories
        viewModel.repository.apply {
            if (saved) {
                database.favouriteDao().delete(3, categoryId)
            } else {
                database.favouriteDao().insert(ImageEntry(0L, 3, categoryId))
            }
        }
    }

}
