/*
 * Exposes the downloaded images as LiveData straight from the image DAO, with no other state.
 */
package app.wallpaper.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData

import data.Image

class DownloadedPageViewModel (application: Application) : BaseViewModel(application) {

    val downloads : LiveData<List<Image>> = repository.database.imageDao().getDownloaded()

}
