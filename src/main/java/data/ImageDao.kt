package data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class ImageDao {
    @Query("SELECT * FROM Image WHERE ind = :id")
    abstract fun getImage(id: Long): LiveData<Image>

    @get:Query("SELECT COUNT(*) FROM Image")
    abstract val totalCount: LiveData<Int>

    @Query("SELECT COUNT(*) FROM Image WHERE category_id = :categoryId")
    abstract fun getTotalCountByCategory(categoryId: String): LiveData<Int>

    // Sort mode 1: random order, never paged.
    @get:Query("SELECT * FROM Image ORDER BY RANDOM()")
    abstract val allImages: LiveData<List<Image>>

    @Query("SELECT * FROM Image WHERE category_id = :categoryId ORDER BY RANDOM()")
    abstract fun getImagesByCategory(categoryId: String): LiveData<List<Image>>

    // Sort mode 2: stored order; an empty categoryId means every category. end is the page size.
    @Query("SELECT * FROM Image WHERE :categoryId = '' OR category_id = :categoryId ORDER BY ind LIMIT :end OFFSET :start")
    abstract fun getImages(categoryId: String, start: Int, end: Int): LiveData<List<Image>>

    // Sort mode 3: newest first.
    @Query("SELECT * FROM Image ORDER BY date_added DESC, ind DESC LIMIT :end OFFSET :start")
    abstract fun getImagesSortedByDate(start: Int, end: Int): LiveData<List<Image>>

    @Query("SELECT * FROM Image WHERE category_id = :categoryId ORDER BY date_added DESC, ind DESC LIMIT :end OFFSET :start")
    abstract fun getImagesByCategorySortedByDate(categoryId: String, start: Int, end: Int): LiveData<List<Image>>

    @Query("SELECT * FROM Image")
    abstract fun getImageList(): List<Image>

    @Query("SELECT * FROM Image WHERE is_favourite = 1 ORDER BY favourite_time DESC")
    abstract fun getFavorites(): LiveData<List<Image>>

    @Query("SELECT * FROM Image WHERE is_downloaded = 1 ORDER BY downloaded_time DESC")
    abstract fun getDownloaded(): LiveData<List<Image>>

    @Query("UPDATE Image SET is_favourite = :favorite, favourite_time = :time WHERE ind = :id")
    abstract fun setFavorite(id: Long, favorite: Boolean, time: Long)

    @Query("UPDATE Image SET is_favourite = :favorite, favourite_time = :time WHERE id = :key")
    abstract fun updateFavorite(key: String, favorite: Boolean, time: Long)

    @Query("UPDATE Image SET is_downloaded = :downloaded, downloaded_time = :time WHERE ind = :id")
    abstract fun setDownloaded(id: Long, downloaded: Boolean, time: Long)

    @Query("UPDATE Image SET is_downloaded = :downloaded, downloaded_time = :time WHERE id = :key")
    abstract fun setDownloadedByKey(key: String, downloaded: Boolean, time: Long)

    @Query("UPDATE Image SET media_uri = :uri WHERE ind = :id")
    abstract fun updateUri(id: Long, uri: String?)

    @Query("SELECT COUNT(*) FROM Image WHERE category_id = :categoryId")
    abstract fun countByCategory(categoryId: String): Int

    /** The image a type-1/2 selection names, or a random image of a type-3 selection's category. */
    @Query("SELECT Image.* FROM Image, ImageEntry e WHERE e.id = :entryId AND (e.type = 3 AND category_id = e.categoryId OR e.type <> 3 AND Image.id = e.categoryId) ORDER BY RANDOM() LIMIT 1")
    abstract fun getRandomImage(entryId: Long): Image?

    // The first image of the selection's category after its last_ind, or its first image on wrap.
    @Query("SELECT Image.* FROM Image, ImageEntry e WHERE e.id = :entryId AND category_id = e.categoryId AND (:wrap OR ind > e.last_ind) ORDER BY ind LIMIT 1")
    abstract fun nextImage(entryId: Long, wrap: Boolean): Image?

    @Query("UPDATE ImageEntry SET last_ind = :ind WHERE id = :entryId")
    abstract fun setLastInd(entryId: Long, ind: Long)

    /** The category's images in order, one further at each call, wrapping round. */
    @Transaction
    open fun getNextImage(entryId: Long): Image? =
        (nextImage(entryId, false) ?: nextImage(entryId, true))?.also { setLastInd(entryId, it.id) }

    @Insert
    abstract fun insertAll(images: List<Image>)

    @Delete
    abstract fun deleteAll(images: List<Image>)

    // Server fields only, so the user's favourite, download and uri columns stay.
    @Query("UPDATE Image SET path = :url, category_id = :categoryId, thumbnail = :thumbnail, width = :width, height = :height, version = :version WHERE id = :key")
    abstract fun updateByKey(key: String, url: String, categoryId: String, thumbnail: String, width: Int, height: Int, version: Int)

    @Query("SELECT COUNT(*) FROM Image WHERE id = :key")
    abstract fun countByKey(key: String): Int

    // The seed and a first sync may both find the table empty: an image stored meanwhile under the
    // same key is updated, not added twice.
    @Transaction
    open fun applyChanges(insert: List<Image>, update: List<Image>, delete: List<Image>) {
        val (stored, new) = insert.partition { countByKey(it.key) > 0 }
        insertAll(new)
        (update + stored).forEach { updateByKey(it.key, it.url, it.categoryId, it.thumbnail, it.width, it.height, it.version) }
        deleteAll(delete)
    }
}
