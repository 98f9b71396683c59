/*
 * Loads the native library when the object is first used, then returns two strings from native
 * code.
 */
package com.brirenex.app.wallpaper.api

object NativeObject {
    init {
        System.loadLibrary("native-lib")
    }
    external fun key(): String
    external fun initVector(): String
}
