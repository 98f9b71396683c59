/*
 * Reports where the previewed image is saved on the device and posts the result on statusLiveData.
 * If the image's stored content URI still resolves to exactly one MediaStore row, that row's path
 * and display name are posted. Otherwise the image is written to a cache file, copied into the
 * gallery, and the repository record is marked as saved.
 */
package app.wallpaper.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import model.DownloadResult

class DownloadImageWallpaperRunner(
  private val viewModel: PreviewViewModel
) {

  suspend fun run() {
    val app = viewModel.getApplication<Application>()
    val image = viewModel.imageLiveData.value ?: return
    val uri = image.uri

    if (uri != null) {
      try {
        // use also runs the block for a null cursor, so a null cursor or any row count other than
        // one clears the stored URI and falls through to saving again; a thrown query is only
        // logged and falls through too.
        app.contentResolver.query(Uri.parse(uri), null, null, null, null).use { cursor ->
          if (cursor != null && cursor.count == 1 && cursor.moveToFirst()) {
            val data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)) ?: ""
            val result = DownloadResult(1)
            // Stripping the prefix keeps a relative path, e.g.
            // "/storage/emulated/0/Pictures/a.jpg" becomes "Pictures/a.jpg".
            result.bundle.putString(
              "key_wallpaper_storage_path",
              data.replace("/storage/emulated/0/", "")
            )
            result.bundle.putString("key_wallpaper_title", title)
            result.bundle.putString("key_wallpaper_uri", uri)
            viewModel.statusLiveData.postValue(result)
            return
          }
          viewModel.repository.updateUri(image.id, null)
        }
      } catch (e: Exception) {
        logError("downloadImageWallpaper", e)
      }
    }

    val file = viewModel.createCacheFile(app)

    // A false result ends the run without posting any status.
    if (!viewModel.saveImageFile(app, file)) {
      return
    }

    val pair = viewModel.copyToGallery(app, file, false)
    if (pair.first.isEmpty()) {
      viewModel.statusLiveData.postValue(DownloadResult(2))
      return
    } else {
      viewModel.repository.updateStatus(image.id, true)
    }

    val result = DownloadResult(1)
    result.bundle.putString("key_wallpaper_storage_path", pair.first)
    // Title and URI are added only when the copy returned a URI, so the bundle may hold just the
    // path.
    if (pair.second.isNotEmpty()) {
      result.bundle.putString("key_wallpaper_title", file.name)
      result.bundle.putString("key_wallpaper_uri", pair.second)
    }
    viewModel.statusLiveData.postValue(result)
  }

}

// Tags the log with the simple name of the calling class.
private inline fun logError(msg: String, e: Throwable) {
  val className: String? = Throwable().stackTrace[2].className
  Log.e("WALL_kimetsu9#" + (className?.substringAfterLast(".") ?: "null"), msg, e)
  e.printStackTrace()
}
