/*
 * Clears the downloaded flag for every key in selectedIds, then posts edit mode off.
 */
package app.wallpaper.viewmodel

class DeleteSelectedDownloadedCoroutine(private val viewModel: DownloadedPageViewModel) {

    fun run() {
        viewModel.selectedIds.forEach {
            viewModel.repository.setDownloaded(it.key,false)
        }
        viewModel.editMode.postValue(false)
    }

}
