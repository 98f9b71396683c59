/*
 * Downloads the preview's video from its URL through the view model, passing true.
 */
package app.wallpaper.viewmodel

class DownloadVideoWallpaperRunner (
  private val viewModel: PreviewViewModel,
) {

  suspend fun run() {
    viewModel.downloadWallpaper(viewModel.image.url, true)
  }
}
