/*
 * Saves the previewed video wallpaper to the gallery and posts the outcome on statusLiveData. A
 * stored content URI that still resolves to exactly one MediaStore row is reused as it is. In that
 * case the record is marked as saved and the path, title and URI are posted. Otherwise the URI is
 * cleared, and the view model's video file is copied to the gallery with the video flag set to
 * true.
 */
package app.wallpaper.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import model.DownloadResult

class SaveVideoWallpaperRunner(private val viewModel: PreviewViewModel)  {

  suspend fun run() {
    try {
      val app = viewModel.getApplication<Application>()
      val image = viewModel.imageLiveData.value ?: return
      val uri = image.uri

      if (uri != null) {
        try {
          // A null cursor or any row count other than one clears the stored URI with
          // updateUri(image.id, null) and continues to the copy below.
          app.contentResolver.query(Uri.parse(uri), null, null, null, null).use { cursor ->
            if (cursor != null && cursor.count == 1 && cursor.moveToFirst()) {
              viewModel.repository.updateStatus(image.id, true)
              val data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
              val result = DownloadResult(1)
              result.bundle.putString(
                "key_wallpaper_storage_path",
                data.replace("/storage/emulated/0/", "")
              )
              // The title comes from the video name plus ".mp4", not from the file.
              result.bundle.putString("key_wallpaper_title", "${image.name}.mp4")
              result.bundle.putString("key_wallpaper_uri", uri)
              viewModel.statusLiveData.postValue(result)
              return
            }
            viewModel.repository.updateUri(image.id, null)
          }
        } catch (e: Exception) {
          // Lookup failures are only logged, so the run still goes on to copy the file.
          logError("saveVideoWallpaper", e)
        }
      }

      val video = viewModel.createVideoFile(app)

      // A missing video file posts DownloadResult(2) at once, before any gallery copy is tried.
      if (!video.exists()) {
        viewModel.statusLiveData.postValue(DownloadResult(2))
        return
      }
      val pair = viewModel.copyToGallery(app, video, true)
      // pair.first is stored as the path and pair.second as the URI; an empty path falls through
      // to DownloadResult(2).
      if (pair.first.isNotEmpty()) {
        viewModel.repository.updateStatus(image.id, true)
        val result = DownloadResult(1)
        result.bundle.putString("key_wallpaper_storage_path", pair.first)
        if (pair.second.isNotEmpty()) {
          result.bundle.putString("key_wallpaper_title", "${image.name}.mp4")
          result.bundle.putString("key_wallpaper_uri", pair.second)
        }
        viewModel.statusLiveData.postValue(result)
        return
      }

      viewModel.statusLiveData.postValue(DownloadResult(2))
    } catch (e: Exception) {
      // This outer catch wraps every step, so any exception still posts DownloadResult(2) rather
      // than leaving no status.
      logError("saveWallpaper", e)
      viewModel.statusLiveData.postValue(DownloadResult(2))
    }
  }

}

// Tags the log with the simple name of the calling class.
private inline fun logError(msg: String, e: Throwable) {
  val className: String? = Throwable().stackTrace[2].className
  Log.e("WALL_kimetsu9#" + (className?.substringAfterLast(".") ?: "null"), msg, e)
  e.printStackTrace()
}
