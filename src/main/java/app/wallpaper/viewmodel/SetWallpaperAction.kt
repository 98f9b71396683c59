/*
 * Sets the device wallpaper for a PreviewViewModel. run() posts 20 to the view model's
 * statusLiveData and calls WallpaperUtil.setWallpaper with the crop rectangle, target size and
 * wallpaper type. It then posts 22 when that call returns true, and 21 when it returns false or
 * throws.
 */
package app.wallpaper.viewmodel

import android.app.Application
import android.graphics.RectF
import android.util.Log
import model.DownloadResult
import util.WallpaperUtil

class SetWallpaperAction(
    private val viewModel: PreviewViewModel,
    private val imagePath: String,
    private val cropRect: RectF,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val wallpaperType: Int
) {

    /**
     * Blocks during the WallpaperUtil call, so PreviewViewModel.setWallpaper launches it on the IO
     * dispatcher.
     */
    fun run() {
        try {
            viewModel.statusLiveData.postValue(DownloadResult(20))
            val context = viewModel.getApplication<Application>()
            val result = WallpaperUtil.setWallpaper(context, imagePath, cropRect, targetWidth, targetHeight, wallpaperType)
            if (result) {
                viewModel.statusLiveData.postValue(DownloadResult(22))
            } else {
                viewModel.statusLiveData.postValue(DownloadResult(21))
            }
        } catch (e: Exception) {
            // Log tag is built from the simple name of the calling class
            val className: String? = Throwable().stackTrace[2].className
            Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "setWallpaper", e)
            viewModel.statusLiveData.postValue(DownloadResult(21))
        }
    }
}
