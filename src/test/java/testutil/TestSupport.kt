package testutil

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import com.brirenex.app.wallpaper.db.AppDatabase
import com.bumptech.glide.Glide
import data.AppPreferences
import data.AppRepository
import data.DatabaseState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** Robolectric keeps statics across tests while each test has a new app and data folder. */
fun resetApp() {
    Glide.tearDown()
    listOf(AppDatabase::class.java, AppRepository::class.java, AppPreferences::class.java)
        .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
}

/** Resets the singletons and waits until the seed (6 images) fills the new database. */
fun seededApp() {
    resetApp()
    until("seed") { io { AppDatabase.getInstance(app).imageDao().getImageList().size } == 6 && !DatabaseState.isDatabaseInitializing }
}

/** Room refuses queries on the main thread, which is the test thread. */
fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/** Background work ends on its own: poll, bounded, while the main looper and its clock run. */
fun waitFor(ms: Long = 15_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    return false
}

fun until(what: String = "condition", done: () -> Boolean) = assertTrue("timed out: $what", waitFor(done = done))

fun <T> LiveData<T>.await(): T {
    var value: T? = null
    observeForever { value = it }
    until("live data") { value != null }
    return value!!
}
