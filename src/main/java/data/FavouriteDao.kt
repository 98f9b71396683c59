/*
 * Room queries that read, add and remove auto-wallpaper selections; delete matches both the type
 * and the categoryId column.
 */
package data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** The auto-wallpaper selections. */
@Dao
interface FavouriteDao {
    @Query("SELECT * FROM ImageEntry WHERE type = :type")
    fun getByType(type: Int): List<ImageEntry>

    @Insert
    fun insert(entry: ImageEntry)

    @Query("DELETE FROM ImageEntry WHERE type = :type AND categoryId = :categoryId")
    fun delete(type: Int, categoryId: String)
}
