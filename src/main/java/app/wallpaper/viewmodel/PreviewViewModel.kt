/*
 * Drives the preview screen for one wallpaper image. It exposes the stored row for that image and
 * reports progress through statusLiveData as DownloadResult codes. saveImageFile fetches the
 * bitmap with Glide and writes it as PNG, falling back to downloadWallpaper, which streams the
 * response through writeResponseBodyToDisk into a cache or video file. copyToGallery publishes a
 * finished file to shared storage and records the new URI in the repository, and shareWallpaper
 * hands a file to other apps. Blocking work runs either on viewModelScope's IO dispatcher or on
 * whatever thread the caller already uses.
 */
package app.wallpaper.viewmodel

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.brirenex.app.wallpaper.kimetsu.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.wallpaper.network.ApiClient
import app.wallpaper.network.ApiService
import data.Image
import model.DownloadResult
import okhttp3.ResponseBody
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * The image passed in supplies the id for every database read and write here, the url for
 * saveImageFile and the name for createVideoFile.
 */
class PreviewViewModel(
    application: Application,
    val image: Image
) : BaseViewModel(application) {

    /**
     * Looked up by image.id, so it reflects what the DAO stores for this image rather than the
     * Image object passed in.
     */
    val imageLiveData: LiveData<Image> = repository.database.imageDao().getImage(image.id)
    /**
     * Every writer uses postValue because it may run off the main thread. Codes posted include
     * 192, 200 and 300 from downloads and 20, 21 and 22 from SetWallpaperAction.
     */
    val statusLiveData = MutableLiveData<DownloadResult>()
    var pending:Boolean = false

    /**
     * Blocks until Glide finishes, and Glide's get() refuses to run on the main thread, so call it
     * from a background thread. Returns false when any step throws.
     */
    fun saveImageFile(context: Context, file: File): Boolean {
        var isSuccess = true
        try {
            // Loads from the network or Glide's disk cache of source data, skipping the memory
            // cache, with a 60-second timeout. get() waits for the decode and throws on failure,
            // which lands in the outer catch.
            val bitmap = Glide.with(context)
                .asBitmap()
                .load(image.url)
                .skipMemoryCache(true)
                .priority(Priority.IMMEDIATE)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .timeout(60000)
                        .skipMemoryCache(true)
                )
                .submit()
                .get()

            // Deletes the whole parent directory, so earlier files in it are removed, then
            // recreates it. This happens only after the bitmap was fetched.
            file.parentFile?.deleteRecursively()
            file.parentFile?.mkdirs()


            if (bitmap == null) {
                // The fallback writes to a new file from createCacheFile, not to the file
                // argument, and posts its own status codes.
                isSuccess = downloadWallpaper(image.url, false)
            } else {
                try {
                    // PNG ignores the quality value of 100. The use block closes the stream even
                    // when compress throws.
                    FileOutputStream(file).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                    }
                } catch (e: Exception) {
                    // Log tag is built from the simple name of the calling class
                    val className: String? = Throwable().stackTrace[2].className
                    Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "createImageFile", e)
                    isSuccess = false
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            isSuccess = false
            val className: String? = Throwable().stackTrace[2].className
            Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "createImageFile1", e)
        }
        return isSuccess
    }

    /**
     * Runs the request synchronously with execute, so callers must already be off the main thread.
     * Posts 192 first, then 200 once the body is written, or 300 on failure. Failures include an
     * IOException thrown by writeResponseBodyToDisk before its own try block.
     */
    fun downloadWallpaper(url: String, isVideo:Boolean): Boolean {
        try {
            statusLiveData.postValue(DownloadResult(192))
            val body = ApiClient.retrofit.create(ApiService::class.java).downloadFileWithDynamicUrlSync(url).execute().body()
            // A null body (e.g. a 404) is a failure, like a failed write.
            if (body != null && writeResponseBodyToDisk(body, isVideo)) {
                statusLiveData.postValue(DownloadResult(200))
                return true
            }
            statusLiveData.postValue(DownloadResult(300))
        } catch (e: Exception) {
            val className: String? = Throwable().stackTrace[2].className
            Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "downloadWallpaper", e)
            statusLiveData.postValue(DownloadResult(300))
        }
        return false
    }

    /**
     * A millisecond timestamp names each file, so two calls in the same millisecond return the
     * same path.
     */
    fun createCacheFile(context: Context): File {
        return File(context.cacheDir, "images/" + System.currentTimeMillis() + ".jpg")
    }
    fun createVideoFile(context: Context): File {
        // Named after image.name, so every video download for this image goes to the same path and
        // replaces the earlier file.
        return File(context.filesDir, "videos/" + image.name + ".mp4")
    }

    /**
     * Runs the DAO update on the IO dispatcher and stamps it with the current time. Nothing is
     * posted to statusLiveData.
     */
    fun setFavorite(favorite: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.database.imageDao().setFavorite(image.id, favorite, System.currentTimeMillis())
        }
    }

    /**
     * Returns at once. The action runs on the IO dispatcher and reports its outcome only through
     * statusLiveData.
     */
    fun setWallpaper(url: String, rect: RectF, screenWidth: Int, screenHeight: Int, which: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            SetWallpaperAction(this@PreviewViewModel, url, rect, screenWidth, screenHeight, which).run()
        }
    }

    fun downloadVideoAsync() {
        // Hands this view model to DownloadVideoWallpaperRunner on the IO dispatcher and returns
        // at once.
        viewModelScope.launch(Dispatchers.IO) { DownloadVideoWallpaperRunner(this@PreviewViewModel).run() }
    }

    /**
     * Does nothing when the file is missing. Any failure, such as an authority that no declared
     * FileProvider matches, is logged and swallowed.
     */
    fun shareWallpaper(context: Context, file: File, type:String) {
        try {
            if (!file.exists()) {
                return
            }
            val uri = FileProvider.getUriForFile(
                context,
                "com.brirenex.app.wallpaper.kimetsu.fileprovider",
                file
            )
            // The read-grant flag lets the chosen app open the content URI without storage
            // permission of its own.
            val intent = ShareCompat.IntentBuilder(context)
                .setStream(uri)
                .setType(type)
                .intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(intent, "share")
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context without this flag throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            val className: String? = Throwable().stackTrace[2].className
            Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "shareWallpaper", e)
        }
    }
    /**
     * Returns the relative gallery path and, on Android 10 and later, the MediaStore URI. The URI
     * part is empty on older versions and after an exception. Both parts are empty when the
     * MediaStore insert returns null.
     */
    fun copyToGallery(context: Context, file: File, isVideo: Boolean): Pair<String, String> {
        val appName = context.getString(R.string.app_name)
        val directory = if(isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        try {
            // From Android 10 the file goes through MediaStore, and RELATIVE_PATH places it in
            // Pictures or Movies under a folder named after the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentUri = if(isVideo) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$appName/")
                }
                val uri = resolver.insert(contentUri, values) ?: return Pair("", "")

                // If no stream opens, nothing is copied, but the URI is still stored and returned.
                val outputStream = resolver.openOutputStream(uri)
                if (outputStream != null) {
                    outputStream.use { output ->
                        FileInputStream(file).use { input -> FileUtils.copy(input, output) }
                    }
                }
                repository.updateUri(image.id, uri.toString())
                return Pair("$directory/$appName/" + file.name, uri.toString())
            } else {
                // Before Android 10 the file is copied straight into the public Pictures or Movies
                // folder, and any file of the same name there is deleted first.
                val dest = File(Environment.getExternalStoragePublicDirectory(directory), appName + "/" + file.name)
                if (dest.parentFile != null) {
                    dest.parentFile.mkdirs()
                }
                if (dest.exists()) {
                    dest.delete()
                }
                FileInputStream(file).use { inStream ->
                    FileOutputStream(dest).use { outStream ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        while (inStream.read(buffer).also { length = it } > 0) {
                            outStream.write(buffer, 0, length)
                        }
                    }
                    // Asks the media scanner to index the new file so gallery apps can list it.
                    // The callback ignores the result.
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(dest.absolutePath),
                        null,
                        MediaScannerConnection.OnScanCompletedListener { _, _ -> })
                    return Pair("$directory/$appName/" + file.name, "")
                }
            }
        } catch (e: Exception) {
            val className: String? = Throwable().stackTrace[2].className
            Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "copyFileToStorage", e)
        }
        return Pair("$directory/$appName/" + file.name, "")
    }

    /**
     * IOException from createNewFile is raised before the try block, so it escapes to the caller
     * as the annotation declares. Only failures while copying are caught here.
     */
    @Throws(IOException::class)
    private fun writeResponseBodyToDisk(body: ResponseBody, isVideo: Boolean): Boolean {
        val context = getApplication<Application>()
        // Videos go to the fixed per-image path from createVideoFile, and images go to a new
        // timestamped cache file.
        val dest = if (isVideo) createVideoFile(context) else createCacheFile(context)

        dest.parentFile?.mkdirs()
        dest.createNewFile()
        try {
            val buffer = ByteArray(4096)
            val fileSize = body.contentLength()
            var fileSizeDownloaded = 0L
            body.byteStream().use { inputStream ->
                FileOutputStream(dest).use { outputStream ->
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read == -1) {
                            break
                        }
                        outputStream.write(buffer, 0, read)
                        fileSizeDownloaded += read.toLong()
                        // A status is posted for every chunk of up to 4096 bytes. postValue keeps
                        // only the latest pending value, so observers may see fewer updates than
                        // chunks.
                        val msg = DownloadResult(192)
                        // 8192 of 32768 bytes gives 25. rint rounds halves to even, so 12.5
                        // becomes 12. Without a known size (-1) no percent is sent.
                        val percent = Math.rint(100.0 * fileSizeDownloaded / fileSize)
                        if (fileSize > 0) msg.bundle.putInt("key_download_percent", percent.toInt())
                        statusLiveData.postValue(msg)
                    }
                    outputStream.flush()
                }
            }
            return true
        } catch (e: Exception) {
            val className: String? = Throwable().stackTrace[2].className
            Log.e("WALL_kimetsu9#" + (if (className != null) className.substring(className.lastIndexOf(".") + 1) else "null"), "writeResponseBodyToDisk", e)
            e.printStackTrace()
            // Removes the partial file so a failed download leaves no truncated file at that path.
            dest.deleteRecursively()
            return false
        }
    }
}
