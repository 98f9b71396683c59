package app.wallpaper.util

import alarm.AlarmScheduler
import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import data.AppPreferences

object AppInitializer {
    /** Applies the saved theme, if one was chosen, and schedules the auto-wallpaper alarm. */
    fun init(app: Application) {
        val prefs = AppPreferences.getInstance(app)
        if (prefs.sharedPreferences.contains("key_theme")) AppCompatDelegate.setDefaultNightMode(prefs.themeMode)
        AlarmScheduler.schedule(app)
    }
}
