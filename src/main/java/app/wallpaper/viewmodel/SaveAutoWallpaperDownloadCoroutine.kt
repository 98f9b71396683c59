/*
 * Toggles an image's type 2 entry. saved is the state before the toggle: when true, the entry is
 * deleted; otherwise ImageEntry(0L, 2, imageId) is inserted.
 */
package app.wallpaper.viewmodel

import data.ImageEntry

class SaveAutoWallpaperDownloadCoroutine(private val viewModel: BaseViewModel, private val imageId: String, private val saved : Boolean) {

    fun run() {
        //save download auto wallpaper entry
        viewModel.repository.apply {
            if (saved) {
                database.favouriteDao().delete(2, imageId)
            } else {
                database.favouriteDao().insert(ImageEntry(0L, 2, imageId))
            }
        }
    }

}
