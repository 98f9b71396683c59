package app.wallpaper.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import data.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * HomePageViewModel - ViewModel for the home page.
 *
 * Handles displaying and sorting images from the database, reacting to
 * preference changes, and managing pagination logic.
 *
 * @param application Application context required for BaseViewModel.
 * @param categoryId  The ID of the category to display, or empty string for all images.
 */
class HomePageViewModel(
    application: Application,
    val categoryId: String
) : BaseViewModel(application), SharedPreferences.OnSharedPreferenceChangeListener {

    // MutableLiveData to track sort mode and page index
    val sortState = MutableLiveData<Pair<Int, Int>>(
        preferences.sortBy() to 0 // Pair<sortBy, pageIndex>
    )

    // LiveData of displayed images
    val images: LiveData<List<Image>>

    // Total count of images in the category
    val totalCount: LiveData<Int> = if (categoryId.isEmpty()) {
        // An empty categoryId means all images, so the count is taken over the whole table.
        repository.database.imageDao().totalCount
    } else {
        repository.database.imageDao().getTotalCountByCategory(categoryId)
    }

    // Whether pagination is enabled
    val paginationEnabled = MutableLiveData<Boolean>(preferences.isPaginationEnabled)

    // Cache for the previous sorting state
    var lastSort: Pair<Int, Int> = -1 to -1

    // Whether the last emission in sort mode 1 repeated the previous sort state
    var sameSortOrder = false

    init {
        // Register listener for SharedPreferences changes
        preferences.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        // Watch changes in MutableLiveData and switch the LiveData source for images
        images = sortState.switchMap { (sortBy, pageIndex) ->
            // 198 images per page when pagination is enabled
            val pagination = preferences.isPaginationEnabled
            // Page 2 gives start 396, while end stays 198 on every page; with pagination off the
            // range is 0 to Int.MAX_VALUE.
            val start = if (pagination) pageIndex * 198 else 0
            val end = if (preferences.isPaginationEnabled) 198 else Int.MAX_VALUE

            // Select the data source based on sort mode and pagination
            val imagesLiveData = when (sortBy) {
                // Sort mode 1 ignores start and end and always loads the full list, so it is never
                // paged.
                1 -> if (categoryId.isEmpty()) {
                    repository.database.imageDao().allImages
                } else {
                    repository.database.imageDao().getImagesByCategory(categoryId)
                }
                3 -> if (categoryId.isEmpty()) {
                    repository.database.imageDao().getImagesSortedByDate(start, end)
                } else {
                    repository.database.imageDao().getImagesByCategorySortedByDate(categoryId, start, end)
                }
                else -> repository.getImages(categoryId, start, end)
            }

            // Mapping to check if the sort order is the same
            imagesLiveData.distinctUntilChanged().map { list ->
                sameSortOrder =
                    sortBy == 1 &&
                            lastSort.first == sortBy &&
                            lastSort.second == pageIndex
                // Assigned only after sameSortOrder is computed, so the check sees the previous
                // emission; a fresh emission for the same mode-1 page sets it true.
                lastSort = sortBy to pageIndex
                list
            }
        }
    }

    /**
     * The listener registered in init must be removed here, or the preferences keep calling back
     * into a cleared ViewModel.
     */
    override fun onCleared() {
        // Unregister listener when ViewModel is destroyed
        preferences.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    fun updatePage(page: Int) {
        // This does nothing until sortState holds a value, and it keeps the sort mode while
        // replacing only the page index; postValue allows calls from background threads.
        val current = sortState.value ?: return
        sortState.postValue(current.first to page)
    }

    /**
     * Triggered when a SharedPreferences value changes.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the pagination key matters, and a null key is ignored too.
        if (key != "key_pagination") return
        viewModelScope.launch(Dispatchers.Default) {
            paginationEnabled.postValue(preferences.isPaginationEnabled)
            if (preferences.isPaginationEnabled && preferences.sortBy() == 1) {
                // Sort mode 1 is not paged; switch to sort mode 2 when pagination is enabled
                preferences.sharedPreferences.edit {
                    // The preference is written as well as sortState, so both hold sort mode 2.
                    putInt("key_sort_by", 2)
                }
                sortState.postValue(2 to 0)
            } else {
                // Reset page index to 0
                updatePage(0)
            }
        }
    }
}
