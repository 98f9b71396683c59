/*
 * Exposes every category from the database and publishes per-category image counts through
 * itemCounts.
 */
package app.wallpaper.viewmodel

import android.app.Application

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope

import data.Category

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CategoryPageViewModel (application: Application) : BaseViewModel(application) {

    /**
     * The map function launches an IO job on each emission of the category list, so counts are
     * recomputed every time the list changes. The list itself is returned unchanged at once, so
     * itemCounts can arrive after categoryList.
     */
    val categoryList : LiveData<List<Category>> = Transformations.map(repository.database.categoryDao().getAllCategories(),
        Function<List<Category>, List<Category>> {
            viewModelScope.launch(Dispatchers.IO) {
                LoadCategoryItemCountCoroutine(it, this@CategoryPageViewModel).run()
            }
            it
        })

    val itemCounts : MutableLiveData<HashMap<String,Int>> = MutableLiveData()

}
