/*
 * Robolectric tests of the sync that MainViewModel.loadConfig runs. One test uses a local file
 * server whose directory tree is edited between syncs, and the other uses queued mock replies.
 * sync() points ApiClient at the server, waits for seeding, starts the load and waits until it has
 * finished. images() returns the stored rows keyed by image key.
 */
package app.wallpaper.network

import androidx.lifecycle.viewModelScope
import app.wallpaper.viewmodel.MainViewModel
import app.wallpaper.viewmodel.loadConfig
import com.brirenex.app.wallpaper.db.AppDatabase
import data.AppPreferences
import data.DatabaseState
import kotlinx.coroutines.job
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val db get() = AppDatabase.getInstance(app)
    private val prefs get() = AppPreferences.getInstance(app).sharedPreferences

    @Before fun fresh() = resetApp()
    private fun images() = io { db.imageDao().getImageList() }.associateBy { it.key }

    /** Runs the app's sync against [url] and waits until every coroutine it started has ended. */
    private fun sync(url: String) {
        ApiClient.baseUrl = url
        // The first query creates the file and starts the seed; the sync must not race it.
        until("seed") { io { db.categoryDao().getCategories() }.isNotEmpty() && !DatabaseState.isDatabaseInitializing }
        val vm = MainViewModel(app)
        vm.loadConfig()
        val job = vm.viewModelScope.coroutineContext.job
        until("sync") { !job.children.any() }
    }

    // Each write is dated a minute later, so the server's versions rise at every change.
    private var stamp = System.currentTimeMillis()
    private fun write(path: String, text: String) =
        File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(text); stamp += 60_000; setLastModified(stamp) }

    @Test fun syncInsertsUpdatesAndDeletes() {
        listOf("alpha/a1.png", "alpha/a2.png", "beta/b1.png").forEach { write(it, it) }
        write("config.json", """{"show_vote_dialog": false, "ads_platform": "admob"}""")
        val srv = server.start(tmp.root, 0)
        try {
            // The base URL uses whatever port the server was given.
            val url = "http://127.0.0.1:${srv.address.port}/"
            sync(url)
            // The server's settings are stored.
            assertFalse(prefs.getBoolean("show_vote_dialog", true))
            assertEquals("admob", prefs.getString("ads_platform", null))
            assertTrue(io { db.categoryDao().getCategories() }.map { it.id }.containsAll(listOf("alpha", "beta")))
            var stored = images()
            // The seeded images the server does not list are gone.
            assertEquals(setOf("alpha_a1", "alpha_a2", "beta_b1"), stored.keys)
            // Image keys join folder and file name with an underscore, and urls point under files/
            // on the server.
            assertEquals(url + "files/beta/b1.png", stored["beta_b1"]!!.url)
            val oldVersion = stored["alpha_a1"]!!.version

            // b1 is favourited before its file is deleted; the second sync is expected to keep it
            // with the flag while a2 goes.
            io { db.imageDao().updateFavorite("beta_b1", true, 1) }
            // a1 changes, b2 is new, and a2 and b1 vanish from the server.
            write("alpha/a1.png", "changed")
            write("beta/b2.png", "new")
            File(tmp.root, "alpha/a2.png").delete()
            File(tmp.root, "beta/b1.png").delete()
            sync(url)
            stored = images()
            assertEquals(setOf("alpha_a1", "beta_b1", "beta_b2"), stored.keys)
            // The rewrite gave a1 a later time, so its stored version must differ.
            assertNotEquals(oldVersion, stored["alpha_a1"]!!.version)
            assertTrue(stored["beta_b1"]!!.isFavorite)
        } finally {
            srv.stop(0)
        }
    }

    @Test fun missingBodyKeepsStoredVersions() {
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody("""{"category_version":2000000000,"image_version":2000000000}"""))
            repeat(2) { web.enqueue(MockResponse().setResponseCode(404)) }
            sync(web.url("/").toString())
            // Exactly three requests were made, one for each queued reply.
            assertEquals(3, web.requestCount)
            // When the bodies fail, the stored versions stay as they were and the seeded rows
            // remain.
            assertEquals(1, prefs.getInt("images1", -1))
            assertFalse(prefs.contains("key_category_version"))
            assertEquals(6, images().size)
        }
    }
}
