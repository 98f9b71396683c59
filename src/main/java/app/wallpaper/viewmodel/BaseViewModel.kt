/*
 * Base for the page view models. It supplies the repository and preferences singletons, plus the
 * edit-mode, selection and loaded state that the helper classes read and write.
 */
package app.wallpaper.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import data.AppPreferences
import data.AppRepository

abstract class BaseViewModel (application: Application) : AndroidViewModel(application) {

    val repository : AppRepository = AppRepository.getInstance(application)
    val preferences : AppPreferences = AppPreferences.getInstance(application)

    val editMode : MutableLiveData<Boolean> = MutableLiveData()

    /**
     * This is map of ids where value is true if selected
     */
    val selectedIds : HashMap<String,Boolean> = hashMapOf()

    val loaded : MutableLiveData<Boolean> = MutableLiveData()

}
