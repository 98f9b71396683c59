/*
 * Logs an error tagged with the builder's text plus className.
 */
package app.wallpaper.util

import android.util.Log

object ErrorLogger {
    fun log(builder: StringBuilder, className: String, msg: String, e: Throwable) {
        Log.e(builder.append(className).toString(), msg, e)
    }
}
