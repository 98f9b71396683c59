/*
 * Gives the base live-wallpaper service a path read from shared preferences, or an empty string
 * when none is set.
 */
package com.brirenex.app.wallpaper.service

import data.AppPreferences
import livewallpaper.BaseWallpaperService

class LiveWallpaperService : BaseWallpaperService() {
    override val wallpaperPath: String
        get() = AppPreferences.getInstance(this).sharedPreferences.getString("key_live_wallpaper_path", "") ?: ""

}
