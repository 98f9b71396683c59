/*
 * Runs AppInitializer with the application each time a MainViewModel is created.
 */
package app.wallpaper.viewmodel

import android.app.Application
import app.wallpaper.util.AppInitializer

class MainViewModel(application: Application) : BaseViewModel(application) {
    init {
        AppInitializer.init(application)
    }
}
