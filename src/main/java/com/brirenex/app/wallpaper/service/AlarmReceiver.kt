/*
 * Handles three broadcasts. After a boot or an app update it reschedules the alarm, and on the
 * app's alarm action it picks an image and sets it as wallpaper. The alarm path reads preferences
 * and the repository on a background coroutine, loads the image through Glide, scales and crops it
 * to the screen, JPEG-encodes it and hands the bytes to WallpaperManager. It then appends a line
 * to a log file. goAsync keeps the broadcast open until the coroutine completes, and the wallpaper
 * and log steps each catch their own exceptions, so a failed wallpaper change is still logged.
 */
package com.brirenex.app.wallpaper.service

import alarm.AlarmScheduler
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.view.WindowManager
import com.bumptech.glide.Glide
import data.AppPreferences
import data.AppRepository
import data.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A null action returns at once, and any action other than the three listed is ignored.
        when (intent.action ?: return) {
            "android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED" -> AlarmScheduler.schedule(context)
            // goAsync keeps the broadcast, and so the process, alive until the change ends.
            "com.brirenex.app.wallpaper.kimetsu.ALARM" -> goAsync().let { pending ->
                GlobalScope.launch(Dispatchers.Default) {
                    val prefs = AppPreferences.getInstance(context)
                    val repo = AppRepository.getInstance(context)
                    // When auto wallpaper is off the coroutine ends here, and invokeOnCompletion
                    // still finishes the broadcast.
                    if (!prefs.autoWallpaperEnabled) return@launch
                    val pref = prefs.autoWallpaperType
                    // Types 1 and 2 take a random image from the category looked up with 1 or 2,
                    // and type 3 asks getNextImage instead. Any other type, a missing category or
                    // no image ends the run without changes.
                    val image: Image = when (pref) {
                        1 -> repo.database.categoryDao().getCategory(1)?.let { repo.database.imageDao().getRandomImage(it.id) }
                        2 -> repo.database.categoryDao().getCategory(2)?.let { repo.database.imageDao().getRandomImage(it.id) }
                        3 -> repo.database.categoryDao().getCategory(3)?.let { repo.database.imageDao().getNextImage(it.id) }
                        else -> return@launch
                    } ?: return@launch

                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    // If the size query fails, an empty Point leaves width and height at 0. The
                    // scaling below then throws, and the catch around it logs the failure.
                    val screenSize: Point = try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Point(
                                    windowManager.currentWindowMetrics.bounds.width(),
                                    windowManager.currentWindowMetrics.bounds.height()
                            )
                        } else {
                            Point().also { windowManager.defaultDisplay.getRealSize(it) }
                        }
                    } catch (e: Exception) {
                        // The log tag ends with the class name from frame 2 of this thread's
                        // stack, with everything up to the last dot removed.
                        val className: String? = Thread.currentThread().stackTrace[2].className
                        Log.e("WALL_kimetsu9#${className?.let { it.substring(it.lastIndexOf(".") + 1) }}", "getScreenSize", e)
                        e.printStackTrace()
                        Point()
                    } catch (e: Error) {
                        val className: String? = Thread.currentThread().stackTrace[2].className
                        Log.e("WALL_kimetsu9#${className?.let { it.substring(it.lastIndexOf(".") + 1) }}", "getScreenSize1 - $e")
                        Point()
                    }
                    val url = image.url
                    val screenWidth = screenSize.x
                    val screenHeight = screenSize.y

                    try {
                        val target = Glide.with(context).asBitmap()
                                .load(url)
                                .submit()
                        // get blocks this background thread until Glide has loaded the image or
                        // failed. A failed load throws and is caught below.
                        val bitmap: Bitmap? = target.get()
                        if (bitmap != null) {
                            // Scale to the screen height, then crop the middle to 1.2 times the screen width
                            val scaledBitmap = Bitmap.createScaledBitmap(
                                    bitmap,
                                    bitmap.width * screenHeight / bitmap.height,
                                    screenHeight,
                                    true
                            )
                            val scaledWidth = scaledBitmap.width.toFloat()
                            val targetWidth = screenWidth * 1.2f
                            // For a 2000×1500 image on a 1080×2340 screen, the scaled width is
                            // 2000×2340/1500 = 3120 and the target is 1296. delta is (3120−1296)/2
                            // = 912, so the middle 1296 pixels are kept. A scaled width below the
                            // target, say 1000, gives a delta of 0 and keeps all 1000 pixels.
                            val delta = Math.max((scaledWidth - targetWidth) / 2, 0.0f).toInt()
                            val result = Bitmap.createBitmap(
                                    scaledBitmap,
                                    delta,
                                    0,
                                    Math.min(scaledBitmap.width.toFloat(), targetWidth).toInt(),
                                    scaledBitmap.height,
                                    null,
                                    true
                            )
                            val stream = ByteArrayOutputStream(2048)
                            // The wallpaper is set only when JPEG encoding at quality 90 succeeds;
                            // otherwise nothing changes.
                            if (result.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                                val bytes = stream.toByteArray()
                                // From API 24 the image goes to both the home and lock screens,
                                // with no crop hint and backup allowed. Older versions set only
                                // the system wallpaper.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    WallpaperManager.getInstance(context).setStream(
                                            ByteArrayInputStream(bytes),
                                            null,
                                            true,
                                            WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
                                    )
                                } else {
                                    WallpaperManager.getInstance(context).setStream(ByteArrayInputStream(bytes))
                                }
                            }
                            // Returns the loaded bitmap to Glide's pool once it is compressed.
                            Glide.with(context).clear(target)
                        }
                    } catch (e: Exception) {
                        val className: String? = Thread.currentThread().stackTrace[2].className
                        Log.e("WALL_kimetsu9#${className?.let { it.substring(it.lastIndexOf(".") + 1) }}", "setWallpaper", e)
                        e.printStackTrace()
                    }

                    // This step runs even when setting the wallpaper failed. It appends a
                    // timestamp and the image's text form to log.txt in the app's files directory,
                    // creating the file first if needed.
                    try {
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.getDefault())
                        val logFile = File(context.filesDir, "log.txt")
                        if (!logFile.exists()) {
                            logFile.createNewFile()
                        }
                        val str = simpleDateFormat.format(Date())
                        val message = image.toString()
                        FileOutputStream(logFile, true).use { out ->
                            out.write("\n".toByteArray())
                            out.write("$str - $message".toByteArray())
                        }
                    } catch (e: Exception) {
                        val className: String? = Thread.currentThread().stackTrace[2].className
                        Log.e("WALL_kimetsu9#${className?.let { it.substring(it.lastIndexOf(".") + 1) }}", "writeLog", e)
                        e.printStackTrace()
                    }
                }.invokeOnCompletion { pending.finish() }
            }
        }
    }
}
