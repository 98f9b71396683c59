package app.wallpaper.util

object StackTraceUtil {
    /** Index 2 is the caller of this function. */
    fun getStackTrace(): Array<StackTraceElement> = Thread.currentThread().stackTrace
}
