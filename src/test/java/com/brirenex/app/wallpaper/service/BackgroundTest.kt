/*
 * Robolectric tests of the app's background entry points: the boot receiver and the hourly alarm
 * that changes the wallpaper, the live wallpaper engine, and the push message service. Each test
 * starts from resetApp. The alarm and push work end on other threads, so the tests poll with
 * waitFor while the main looper runs. Sample media are read from files under
 * stubs/server/wallpapers, relative to the working directory.
 */
package com.brirenex.app.wallpaper.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.brirenex.app.wallpaper.db.AppDatabase
import com.google.android.exoplayer2.Player
import com.google.firebase.messaging.RemoteMessage
import data.AppPreferences
import data.Image
import data.ImageEntry
import livewallpaper.BaseWallpaperService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundTest {
    /**
     * A getter, so each use follows the AppPreferences instance made after the reset.
     */
    private val prefs get() = AppPreferences.getInstance(app).sharedPreferences
    /**
     * The image's url is an absolute local file path, so setting the wallpaper needs no server.
     */
    private val sample = File("stubs/server/wallpapers/characters/crimson.png").absolutePath

    @Before fun fresh() = resetApp()

    @Test fun bootSchedulesAlarmThatSetsWallpaperOnlyWhenEnabled() {
        val db = AppDatabase.getInstance(app)
        // The inserts go through io because Room refuses the main thread.
        io {
            // The one image is a favourite, and the next line adds a favourite-table entry naming
            // it.
            db.imageDao().insertAll(listOf(Image(key = "pick", url = sample, categoryId = "c", isFavorite = true)))
            db.favouriteDao().insert(ImageEntry(0, 1, "pick"))
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling runs the boot receiver, which schedules the alarm.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if the boot scheduled no alarm or more than one.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)

        // The log file only appears once a change runs, so its absence shows that nothing was
        // done.
        val log = File(app.filesDir, "log.txt")
        val wallpaper = shadowOf(WallpaperManager.getInstance(app))
        alarm.operation!!.send()
        // With the switch off, the log must not appear within a second and no system bitmap may be
        // set.
        assertFalse(waitFor(1_000) { log.exists() })
        assertNull(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM))

        // commit writes synchronously, so the flag is stored before the alarm fires again.
        prefs.edit().putBoolean("auto_wallpaper_enabled", true).commit()
        alarm.operation!!.send()
        // The log must name the key of the image it picked.
        assertTrue(waitFor { log.exists() && "pick" in log.readText() })
        // The bitmap is sized to the screen, so its height equals the display height.
        assertEquals(app.resources.displayMetrics.heightPixels, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.height)
        assertNotNull(wallpaper.getBitmap(WallpaperManager.FLAG_LOCK))
        // The change runs past onReceive under goAsync, which is finished once it ends.
        val receiver = shadowOf(shadowOf(app).registeredReceivers.single { it.broadcastReceiver is AlarmReceiver }.broadcastReceiver)
        assertTrue(receiver.wentAsync())
        // The pending result's future completes when finish() is called, which shows that the
        // async work ended.
        assertTrue(waitFor { Shadow.extract<ShadowBroadcastPendingResult>(receiver.originalPendingResult).future.isDone })
    }

    @Test fun liveWallpaperPlaysSavedVideoMutedInALoop() {
        val path = File("stubs/server/wallpapers/scenes/waves.mp4").absolutePath
        prefs.edit().putString("key_live_wallpaper_path", path).commit()
        // onCreateEngine is called directly, so the engine gets no surface until the test hands it
        // one.
        val service = Robolectric.buildService(LiveWallpaperService::class.java).create().get()
        val engine = service.onCreateEngine() as BaseWallpaperService.VideoEngine
        // The player only exists from the time the surface is created.
        engine.onSurfaceCreated(engine.surfaceHolder)
        with(engine.player!!) {
            assertEquals(Uri.parse(path), currentMediaItem!!.localConfiguration!!.uri)
            assertTrue(playWhenReady)
            // Volume 0 is the muted check; REPEAT_MODE_ALL on the next line loops the single item.
            assertEquals(0f, volume)
            assertEquals(Player.REPEAT_MODE_ALL, repeatMode)
        }
        // Destroying the surface must release the player and set it to null.
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        assertNull(engine.player)
    }

    @Test fun pushMessageWithNotificationIsPosted() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A message carrying only data must post no notification within 500 ms.
        service.onMessageReceived(RemoteMessage.Builder("s@fcm.googleapis.com").addData("category", "x").build())
        assertFalse(waitFor(500) { nm.allNotifications.isNotEmpty() })

        service.onMessageReceived(
            RemoteMessage.Builder("s@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "New wallpapers").addData("gcm.n.body", "3 new").build()
        )
        assertTrue(waitFor { nm.allNotifications.isNotEmpty() })
        val posted = nm.allNotifications.single()
        // The notification goes to the app's FCM channel.
        assertEquals("com.brirenex.app.wallpaper.kimetsu.FCM", posted.channelId)
        assertEquals("New wallpapers", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
    }
}
