/*
 * Keeps a first-launch time and a launch counter in a preferences file of its own. onCreate must
 * run on every launch to advance them, and showRateDialogIfNeeded reads them to decide. Rate now
 * and Never both set never_show for good, while Later clears the counters so the wait starts over.
 */
package rate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import com.brirenex.app.wallpaper.kimetsu.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Asks for a store rating once the app has been used for config.days days and config.launches launches. */
object RateAppUtils {
    class Config(val days: Int, val launches: Int)

    var config = Config(3, 5)

    private fun prefs(activity: Activity) = activity.getSharedPreferences("rate_app", Context.MODE_PRIVATE)

    fun onCreate(activity: Activity) {
        val prefs = prefs(activity)
        prefs.edit {
            // Only the first launch, or the first one after Later, records the time.
            if (!prefs.contains("first_launch_time")) putLong("first_launch_time", System.currentTimeMillis())
            putInt("launch_count", prefs.getInt("launch_count", 0) + 1)
        }
    }

    fun showRateDialogIfNeeded(activity: Activity, themeRes: Int) {
        val prefs = prefs(activity)
        // A missing time defaults to now, which gives an elapsed time of 0, so the dialog keeps
        // waiting.
        val elapsed = System.currentTimeMillis() - prefs.getLong("first_launch_time", System.currentTimeMillis())
        // With Config(3, 5), the dialog needs 5 launches and 3 × 86,400,000 = 259,200,000 ms since
        // the first launch.
        if (prefs.getBoolean("never_show", false) || prefs.getInt("launch_count", 0) < config.launches ||
            elapsed < config.days * 86_400_000L
        ) return
        MaterialAlertDialogBuilder(activity, themeRes)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                prefs.edit { putBoolean("never_show", true) }
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                )
            }
            .setNeutralButton(R.string.rate_later) { _, _ ->
                prefs.edit { remove("first_launch_time"); remove("launch_count") }
            }
            .setNegativeButton(R.string.rate_never) { _, _ -> prefs.edit { putBoolean("never_show", true) } }
            .show()
    }
}
