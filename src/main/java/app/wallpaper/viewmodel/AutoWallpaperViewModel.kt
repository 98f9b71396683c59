/*
 * Holds the auto wallpaper on/off flag, its type and the theme mode as LiveData, each seeded once
 * from AppPreferences when the view model is built. The two setters write the new value to shared
 * preferences first and then post it. They do neither when the value is unchanged.
 */
package app.wallpaper.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData
import alarm.AlarmScheduler

class AutoWallpaperViewModel(application: Application) : BaseViewModel(application) {

    val autoWallpaperEnabled : MutableLiveData<Boolean> = MutableLiveData(preferences.autoWallpaperEnabled)

    val autoWallpaperType : MutableLiveData<Int> = MutableLiveData(preferences.autoWallpaperType)

    val themeMode : MutableLiveData<Int> = MutableLiveData(preferences.themeMode)

    fun setAutoWallpaperType(value : Int) {
        // A null current value counts as a change, so the first call always persists. For example,
        // calling with 2 while the current value is 2 does nothing.
        if (autoWallpaperType.value == null || autoWallpaperType.value != value) {
            with (preferences.sharedPreferences.edit()) {
                putInt("auto_wallpaper_type", value)
                apply()
            }
            // postValue delivers later on the main thread, so reading value right after this call
            // can still return the old value, even though preferences already hold the new one.
            autoWallpaperType.postValue(value)
        }
    }

    fun setAutoWallpaperEnabled(value : Boolean) {
        if (autoWallpaperEnabled.value == null || autoWallpaperEnabled.value != value) {
            with (preferences.sharedPreferences.edit()) {
                putBoolean("auto_wallpaper_enabled", value)
                apply()
            }
            autoWallpaperEnabled.postValue(value)
            // The alarm is set when turned on; the receiver checks the flag, so off needs no cancel.
            if (value) AlarmScheduler.schedule(getApplication())
        }
    }

}
