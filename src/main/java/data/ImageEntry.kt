package data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An auto-wallpaper selection: type 1 favourite image, 2 downloaded image (categoryId holds the
 * image key), 3 category. lastInd is the ind of the image getNextImage served last.
 */
@Entity
data class ImageEntry(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val type: Int,
    val categoryId: String,
    @ColumnInfo(name = "last_ind") val lastInd: Long = 0,
)
