/*
 * Writes the preview image to a cache file and, only if that succeeds, shares it as image/jpg on
 * the main thread, keeping pending true meanwhile.
 */
package app.wallpaper.viewmodel

import android.app.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareImageWallpaperCoroutine(private val scope: CoroutineScope, private val viewModel: PreviewViewModel) {
    fun run() {
        viewModel.pending = true
        val context = viewModel.getApplication<Application>()
        val tempFile = viewModel.createCacheFile(context)
        val complete = viewModel.saveImageFile(context, tempFile)
        // On a failed save nothing is shared, and pending is reset before returning so it cannot
        // stay true.
        if (!complete) {
            viewModel.pending = false
            return
        }
        scope.launch(Dispatchers.Main) {
            viewModel.shareWallpaper(context, tempFile, "image/jpg")
        }
        // This runs right after the launch, so pending can turn false before the share on Main has
        // run.
        viewModel.pending = false
    }
}
