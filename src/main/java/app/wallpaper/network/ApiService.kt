/*
 * Retrofit endpoints resolved against ApiClient's base URL. The download takes a full URL and
 * streams the body instead of buffering it in memory.
 */
package app.wallpaper.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @GET("config")
    fun config(): Call<ConfigResponse>

    @GET("categories")
    fun categories(): Call<List<CategoryResponse>>

    @GET("images/{name}")
    fun images(@Path("name") name: String): Call<List<ImageResponse>>

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlSync(@Url url: String): Call<ResponseBody>
}
