/*
 * Sets the app-wide Glide defaults that requests start from, including the wallpaper and
 * notification loads. Only errors are logged, and bitmaps decode through ImageDecoder where the
 * platform supports it. The original downloaded data is cached on disk, pixels prefer RGB_565, and
 * loads time out after 60 seconds.
 */
package glide

import android.content.Context
import android.util.Log
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

@GlideModule
class MyGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setLogLevel(Log.ERROR)
        builder.setImageDecoderEnabledForBitmaps(true)
        builder.setDefaultRequestOptions(requestOptions())
    }

    private fun requestOptions(): RequestOptions {
        return RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .format(DecodeFormat.PREFER_RGB_565)
            .timeout(60000)
    }
}
