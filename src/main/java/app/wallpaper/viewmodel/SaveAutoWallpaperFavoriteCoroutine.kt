/*
 * Toggles an image's type 1 entry. saved is the state before the toggle: when true, the entry is
 * deleted; otherwise ImageEntry(0L, 1, imageId) is inserted.
 */
package app.wallpaper.viewmodel

import data.ImageEntry

class SaveAutoWallpaperFavoriteCoroutine(private val viewModel: BaseViewModel, private val imageId: String, private val saved : Boolean) {

    fun run() {
        //save favorite auto wallpaper entry
        viewModel.repository.apply {
            if (saved) {
                database.favouriteDao().delete(1, imageId)
            } else {
                database.favouriteDao().insert(ImageEntry(0L, 1, imageId))
            }
        }
    }

}
