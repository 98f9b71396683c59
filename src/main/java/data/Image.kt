/*
 * Room row for one wallpaper image or video: server columns plus the user's favourite, download
 * and media-uri state. Several property names differ from their column names, so queries must use
 * the column names.
 */
package data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * ind is the generated primary key, while the key stored in the id column is what applyChanges and
 * type-1/2 selections match on.
 */
@Entity(tableName = "Image")
data class Image(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ind") val id: Long = 0,
    @ColumnInfo(name = "id") val key: String,
    @ColumnInfo(name = "path") val url: String,
    @ColumnInfo(name = "category_id") val categoryId: String,
    val thumbnail: String = "",
    val width: Int = 0,
    val height: Int = 0,
    @ColumnInfo(name = "is_favourite") val isFavorite: Boolean = false,
    @ColumnInfo(name = "favourite_time") val favoriteTime: Long = -1,
    @ColumnInfo(name = "is_downloaded") val isDownloaded: Boolean = false,
    @ColumnInfo(name = "downloaded_time") val downloadedTime: Long = -1,
    @ColumnInfo(name = "media_uri") val uri: String? = null,
    val version: Int = 0,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
    @ColumnInfo(name = "date_added") val dateAdded: Long = 0,
    // A synced image has no name of its own; its key names its local video file.
    @ColumnInfo(name = "video_name") val name: String = key,
    val duration: Long = 0,
) : Serializable {
    /**
     * Only the extension decides, ignoring case, so a path ending in .MP4 also counts as a video.
     */
    val isVideo: Boolean get() = url.endsWith(".mp4", true)
}
