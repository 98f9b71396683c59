/*
 * Builds a fresh map from each category id to its image count, using one DAO query per category,
 * and posts the whole map to itemCounts at once.
 */
package app.wallpaper.viewmodel

import data.Category

class LoadCategoryItemCountCoroutine(private val categories : List<Category>, private val viewModel: CategoryPageViewModel) {

    fun run() {
        val itemCounts = hashMapOf<String,Int>()
        categories.forEach {
            itemCounts[it.id] = viewModel.repository.database.imageDao().countByCategory(it.id)
        }
        viewModel.itemCounts.postValue(itemCounts)
    }

}
