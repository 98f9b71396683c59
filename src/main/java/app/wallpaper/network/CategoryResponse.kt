/*
 * Gson shape of one entry from the categories endpoint.
 */
package app.wallpaper.network

import com.google.gson.annotations.SerializedName

data class CategoryResponse(
    val id: String,
    @SerializedName("image_url") val imageUrl: String,
    val name: String,
    val order: Int,
    val enabled: Boolean,
)
