/*
 * Registers a repeating inexact alarm that sends a broadcast to AlarmReceiver about once an hour,
 * waking the device.
 */
package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brirenex.app.wallpaper.service.AlarmReceiver

object AlarmScheduler {
    /** Sets (or replaces) the hourly alarm that lets AlarmReceiver change the wallpaper. */
    fun schedule(context: Context) {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("com.brirenex.app.wallpaper.kimetsu.ALARM")
        // Each call uses request code 0 and a matching intent, so the PendingIntent is reused and
        // setting it again replaces the earlier alarm instead of adding one.
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR,
            pending
        )
    }
}
