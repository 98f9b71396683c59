/*
 * Keeps the local category table in line with the server list on the IO dispatcher. The server
 * response is compared with the stored categories, and only new or changed entries go to the
 * repository. The given version is stored last, so it is recorded only when the fetch returned a
 * body and nothing threw.
 */
package app.wallpaper.viewmodel

import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import data.Category
import app.wallpaper.network.ApiClient
import app.wallpaper.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.loadCategories(version: Int) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            ApiClient.init()
            val response = ApiClient.retrofit.create(ApiService::class.java)
                .categories()
                .execute()
            // A missing body ends the job before the version is saved, so the next config load
            // that sees a higher category version tries again.
            val responseBody = response.body()
            if (responseBody == null) {
                Log.e(
                    "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                        ?.let { it.substring(it.lastIndexOf(".") + 1) },
                    "loadCategories - categoryResponses is null"
                )
                return@launch
            }
            val categories = repository.database.categoryDao().getCategories()
            // This map is keyed by id, so a category stored only locally never enters
            // newCategories.
            val existingMap = categories.associateBy { it.id }
            val newCategories: MutableList<Category> = ArrayList()
            for (res in responseBody) {
                val id = res.id
                if (!existingMap.containsKey(id)) {
                    newCategories += Category(
                        id,
                        id.hashCode(),
                        res.imageUrl,
                        res.name,
                        res.order,
                        res.enabled
                    )
                    continue
                }
                val existing = existingMap[id]
                if (existing != null) {
                    // Only enabled, name and thumbnail are compared, so a change in order alone
                    // leaves the row out. For example, local a named Sky against server a named
                    // Sky2 gives one entry for a, while an unknown id b was already added by the
                    // branch above.
                    if (res.enabled != existing.isActive || res.name != existing.name || res.imageUrl != existing.thumbnail) {
                        newCategories += Category(
                            id,
                            id.hashCode(),
                            res.imageUrl,
                            res.name,
                            res.order,
                            res.enabled
                        )
                    }
                }
            }
            repository.updateCategories(newCategories)
            preferences.sharedPreferences.edit {
                putInt("key_category_version", version)
            }
        } catch (e: Exception) {
            Log.e(
                "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                    ?.let { it.substring(it.lastIndexOf(".") + 1) },
                "loadCategories",
                e
            )
        }
    }
}
