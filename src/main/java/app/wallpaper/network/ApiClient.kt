package app.wallpaper.network

import com.brirenex.app.wallpaper.MainApplication
import com.brirenex.app.wallpaper.kimetsu.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The content server; R.string.server_url points at this machine. */
    var baseUrl: String = MainApplication.appContext().getString(R.string.server_url)

    private var built: Retrofit? = null

    val retrofit: Retrofit
        get() {
            init()
            return built!!
        }

    /** Builds Retrofit once, and again only when baseUrl has changed. */
    @Synchronized
    fun init() {
        if (built?.baseUrl()?.toString() != baseUrl) {
            built = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }
}
