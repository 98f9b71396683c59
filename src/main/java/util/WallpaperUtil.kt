package util

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import com.bumptech.glide.Glide

object WallpaperUtil {

    /**
     * Blocks while the image loads, so call it off the main thread. The crop is clamped to the
     * bitmap (the whole bitmap if they do not meet), then scaled to width x height.
     */
    fun setWallpaper(context: Context, path: String, rect: RectF, width: Int, height: Int, which: Int): Boolean {
        val source = Glide.with(context).asBitmap().load(path).submit().get()
        val crop = Rect().also { rect.round(it) }
        if (!crop.intersect(0, 0, source.width, source.height)) crop.set(0, 0, source.width, source.height)
        val cropped = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height())
        val bitmap = Bitmap.createScaledBitmap(cropped, width, height, true)
        return WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, which) != 0
    }
}
