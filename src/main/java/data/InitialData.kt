/*
 * Seeds categories and images from the bundled JSON asset. It writes through the repository, so
 * new images get the batch timestamp, and it raises DatabaseState's flag for the whole run so
 * other code can tell that seeding is still going on.
 */
package data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fills the database from assets/initial_data.json. With replaceExisting false, rows whose id is
 * already stored are left as they are (an upgrade keeps the user's images and only adds new ones).
 */
fun insertInitialDataFromAssetsJson(
    context: Context,
    insertCategories: Boolean = true,
    insertImages: Boolean = true,
    replaceExisting: Boolean = true,
) {
    DatabaseState.isDatabaseInitializing = true
    try {
        val json = JSONObject(context.assets.open("initial_data.json").bufferedReader().use { it.readText() })
        val repository = AppRepository.getInstance(context)
        if (insertCategories) {
            val stored = repository.database.categoryDao().getCategories().map { it.id }
            repository.updateCategories(json.getJSONArray("categories").objects().map {
                val id = it.getString("id")
                // The key is the id's hashCode, so the same id always gets the same key.
                Category(id, id.hashCode(), it.getString("thumbnail"), it.getString("name"), it.getInt("order"))
            }.filter { replaceExisting || it.id !in stored })
        }
        if (insertImages) {
            val stored = repository.database.imageDao().getImageList().map { it.key }.toSet()
            // partition puts already stored keys first. With replaceExisting those rows are
            // updated in place, which keeps their favourite and download columns; otherwise they
            // are dropped.
            val (update, insert) = json.getJSONArray("images").objects().map {
                Image(
                    key = it.getString("id"), url = it.getString("url"), categoryId = it.getString("category_id"),
                    thumbnail = it.optString("thumbnail"), width = it.optInt("width"), height = it.optInt("height"),
                    name = it.optString("name"), duration = it.optLong("duration"),
                )
            }.partition { it.key in stored }
            repository.applyImageChanges(insert, if (replaceExisting) update else emptyList(), emptyList())
        }
    } finally {
        // In finally, so a missing asset or a parse error cannot leave the flag raised.
        DatabaseState.isDatabaseInitializing = false
    }
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
