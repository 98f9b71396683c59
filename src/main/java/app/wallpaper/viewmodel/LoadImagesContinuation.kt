/*
 * Brings the local image table in line with the server image list on the IO dispatcher, matching
 * rows by key. Server entries are split into inserts, updates and deletions and applied in one
 * repository call. The image version is stored only after that call returns without throwing.
 */
package app.wallpaper.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import data.DatabaseState
import data.Image
import app.wallpaper.network.ApiClient
import app.wallpaper.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.loadImages(imageVersion: Int) {
    viewModelScope.launch(Dispatchers.IO) {
        // While the database is initialising, the job returns without storing the version, so a
        // later config load with a newer image version retries.
        if (DatabaseState.isDatabaseInitializing) {
            Log.e(
                "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                    ?.let { it.substring(it.lastIndexOf(".") + 1) },
                "loadImages - isDatabaseInitializing"
            )
            return@launch
        }
        try {
            val currentImagesMap: MutableMap<String, Image> = HashMap()
            for (img in repository.database.imageDao().getImageList()) {
                currentImagesMap[img.key] = img
            }

            val toInsert: MutableList<Image> = ArrayList()
            val toUpdate: MutableList<Image> = ArrayList()
            val toDelete: MutableList<Image> = ArrayList()

            ApiClient.init()
            val response = ApiClient.retrofit.create(ApiService::class.java)
                .images("images1")
                .execute()
            val responseBody = response.body()
            if (responseBody == null) {
                Log.e(
                    "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                        ?.let { it.substring(it.lastIndexOf(".") + 1) },
                    "loadImages - imageResponse is null"
                )
                return@launch
            }
            for (res in responseBody) {
                // Only the server fields come from the response. A missing thumbnail becomes an
                // empty string, and the other fields get fixed defaults.
                val newImage = Image(
                    0,
                    res.key,
                    res.url,
                    res.categoryId,
                    res.thumbnail ?: "",
                    res.width,
                    res.height,
                    false,
                    -1,
                    false,
                    -1,
                    null,
                    res.version
                )

                val existing = currentImagesMap[newImage.key]
                if (existing == null) {
                    toInsert += newImage
                } else {
                    // Only url and version are compared. Removing matched keys leaves the map
                    // holding only local images the server no longer lists, so a key repeated in
                    // the response is treated as new the second time.
                    if (newImage.url != existing.url || newImage.version != existing.version) {
                        toUpdate += newImage
                    }
                    currentImagesMap.remove(newImage.key)
                }
            }
            // Images no longer on the server are removed unless marked by the user
            for (oldImage in currentImagesMap.values) {
                // For example, local k1 v1, k2, and k3 marked favorite, against server k1 v2 and
                // k4, gives update k1, insert k4, delete k2 and keep k3.
                if (!oldImage.isFavorite && !oldImage.isDownloaded)
                    toDelete += oldImage
            }
            repository.applyImageChanges(
                toInsert,
                toUpdate,
                toDelete
            )

            preferences.putInt("images1", imageVersion)
        } catch (e: Exception) {
            Log.e(
                "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                    ?.let { it.substring(it.lastIndexOf(".") + 1) },
                "loadImages",
                e
            )
        }
    }
}
