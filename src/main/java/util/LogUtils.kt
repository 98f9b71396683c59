/*
 * Sends debug messages to Logcat under one fixed tag.
 */
package util

import android.util.Log

object LogUtils {
    fun log(msg: String) {
        Log.d("WALL_kimetsu9", msg)
    }
}
