/*
 * Process-wide settings over one private SharedPreferences file named after the package, with
 * typed readers for sorting, pagination, theme and auto-wallpaper options and a single int writer.
 */
package data

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

class AppPreferences private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) = sharedPreferences.edit().putInt(key, value).apply()

    /**
     * Defaults to 2, the stored-order paged mode that ImageDao.getImages serves.
     */
    fun sortBy(): Int = sharedPreferences.getInt("key_sort_by", 2)

    val isPaginationEnabled: Boolean get() = sharedPreferences.getBoolean("key_pagination", false)

    val themeMode: Int get() = sharedPreferences.getInt("key_theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    val autoWallpaperEnabled: Boolean get() = sharedPreferences.getBoolean("auto_wallpaper_enabled", false)

    val autoWallpaperType: Int get() = sharedPreferences.getInt("auto_wallpaper_type", 1)

    companion object {
        @Volatile
        private var instance: AppPreferences? = null

        // The volatile field lets the fast path skip the lock; the second check inside it stops
        // two threads that both saw null from building two instances. Only the application context
        // is kept.
        fun getInstance(context: Context): AppPreferences =
            instance ?: synchronized(this) {
                instance ?: AppPreferences(context.applicationContext).also { instance = it }
            }
    }
}
