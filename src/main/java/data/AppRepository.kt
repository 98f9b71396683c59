/*
 * One process-wide gateway over AppDatabase that passes calls on to the DAOs, adding the current
 * time wherever a row records when it changed, and deletes the cached image files.
 */
package data

import android.content.Context
import androidx.lifecycle.LiveData
import com.brirenex.app.wallpaper.db.AppDatabase
import java.io.File

class AppRepository private constructor(private val context: Context) {

    val database: AppDatabase = AppDatabase.getInstance(context)

    /** Sort mode 2: end images from offset start. */
    fun getImages(categoryId: String, start: Int, end: Int): LiveData<List<Image>> =
        database.imageDao().getImages(categoryId, start, end)

    fun updateCategories(list: List<Category>) = database.categoryDao().upsert(list)

    /** New images are stamped with the time they were added; updates keep the user's columns. */
    fun applyImageChanges(insert: List<Image>, update: List<Image>, delete: List<Image>) {
        // One timestamp for the whole batch, so images inserted together share dateAdded and the
        // newest-first queries fall back on ind to order them.
        val now = System.currentTimeMillis()
        database.imageDao().applyChanges(insert.map { it.copy(dateAdded = now) }, update, delete)
    }

    /** Removes the image files cached for preview and sharing (PreviewViewModel.createCacheFile). */
    fun clearImageCache() {
        File(context.cacheDir, "images").deleteRecursively()
    }

    fun updateUri(id: Long, uri: String?) = database.imageDao().updateUri(id, uri)

    /**
     * The time is written on marking and unmarking alike; getDownloaded orders by it.
     */
    fun updateStatus(id: Long, downloaded: Boolean) =
        database.imageDao().setDownloaded(id, downloaded, System.currentTimeMillis())

    fun setDownloaded(key: String, downloaded: Boolean) =
        database.imageDao().setDownloadedByKey(key, downloaded, System.currentTimeMillis())

    companion object {
        @Volatile
        private var instance: AppRepository? = null

        // Same double-checked singleton as AppPreferences, holding the application context.
        fun getInstance(context: Context): AppRepository =
            instance ?: synchronized(this) {
                instance ?: AppRepository(context.applicationContext).also { instance = it }
            }
    }
}
