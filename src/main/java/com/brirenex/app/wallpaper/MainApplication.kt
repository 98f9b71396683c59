/*
 * Keeps the Application instance from onCreate so that appContext() can serve code that holds no
 * Context; calling it before onCreate throws.
 */
package com.brirenex.app.wallpaper

import android.app.Application
import android.content.Context

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MainApplication

        fun appContext(): Context = instance.applicationContext
    }
}
