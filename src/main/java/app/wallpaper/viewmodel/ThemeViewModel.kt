/*
 * Persists the chosen night mode under key_theme and applies it app-wide at once through
 * AppCompatDelegate.
 */
package app.wallpaper.viewmodel

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

class ThemeViewModel (application: Application) : BaseViewModel(application) {

    fun setTheme(theme : Int) {
        with (preferences.sharedPreferences.edit()) {
            putInt("key_theme", theme)
            apply()
        }
        AppCompatDelegate.setDefaultNightMode(theme)
    }

}
