/*
 * Lets a PreviewViewModel be built with its image argument. Whatever class is requested, create
 * returns a new PreviewViewModel cast to T.
 */
package app.wallpaper.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import data.Image

class PreviewViewModelFactory(private val application: Application, private val image: Image) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>) : T {
        return PreviewViewModel(application, image) as T
    }

}
