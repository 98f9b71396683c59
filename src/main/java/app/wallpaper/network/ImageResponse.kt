/*
 * Gson shape of one image from images/{name}; thumbnail may be absent.
 */
package app.wallpaper.network

import com.google.gson.annotations.SerializedName

data class ImageResponse(
    val key: String,
    val url: String,
    @SerializedName("category_id") val categoryId: String,
    val thumbnail: String?,
    val width: Int,
    val height: Int,
    val version: Int,
)
