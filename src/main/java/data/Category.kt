/*
 * Room row for a category; Serializable so a whole Category can travel in an intent extra, as
 * CategoryActivity reads it.
 */
package data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class Category(
    @PrimaryKey val id: String,
    val key: Int,
    val thumbnail: String,
    val name: String,
    val order: Int,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
) : Serializable
