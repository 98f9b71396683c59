/*
 * Room queries for categories: the active ones in display order as LiveData for the UI, all of
 * them at once for seeding, and an insert that replaces any row with the same id.
 */
package data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WallpaperDao {
    @Query("SELECT * FROM Category WHERE is_active = 1 ORDER BY `order`")
    fun getAllCategories(): LiveData<List<Category>>

    @Query("SELECT * FROM Category")
    fun getCategories(): List<Category>

    /** One auto-wallpaper selection of the type, at random. */
    @Query("SELECT * FROM ImageEntry WHERE type = :type ORDER BY RANDOM() LIMIT 1")
    fun getCategory(type: Int): ImageEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(categories: List<Category>)
}
