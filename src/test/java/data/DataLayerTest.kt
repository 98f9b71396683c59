/*
 * Robolectric tests of the Room database and repository. They cover the seed that fills a new
 * database, the opening of a version 1 file through the migrations, how server changes merge with
 * user flags, and the auto-wallpaper choices read back through the DAOs. Queries run through io
 * because Room refuses the main thread, and LiveData queries are read with await. awaitSeed polls
 * until the seed is both large enough and finished before any test asserts on the database.
 */
package data

import android.database.sqlite.SQLiteDatabase
import app.wallpaper.viewmodel.FavoritePageViewModel
import app.wallpaper.viewmodel.LoadAutoWallpaperFavoriteCoroutine
import app.wallpaper.viewmodel.SaveAutoWallpaperCategoriesCoroutine
import app.wallpaper.viewmodel.SaveAutoWallpaperDownloadCoroutine
import app.wallpaper.viewmodel.SaveAutoWallpaperFavoriteCoroutine
import com.brirenex.app.wallpaper.db.AppDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.*

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    // A getter, so each use follows the AppDatabase instance made after the reset.
    private val db get() = AppDatabase.getInstance(app)

    @Before fun fresh() = resetApp()

    // The first query opens the file; the seed then runs on its own coroutine.
    private fun awaitSeed(count: Int): Map<String, Image> {
        // Both conditions are needed. The count can reach the target while the seed is still
        // running, and the flag can read false before the first query has even started the seed.
        waitFor { io { db.imageDao().getImageList() }.size >= count && !DatabaseState.isDatabaseInitializing }
        // Rows are keyed by image key; if a key occurred twice, the later row would win.
        return io { db.imageDao().getImageList() }.associateBy { it.key }
    }

    @Test fun seedFillsFreshDatabase() {
        val images = awaitSeed(6)
        assertEquals(6, images.size)
        // Exactly one seeded image is a video, and it must be named Waves.
        assertEquals("Waves", images.values.single { it.isVideo }.name)
        assertEquals(listOf("characters", "scenes"), db.categoryDao().getAllCategories().await().map { it.id })
        assertEquals(3, io { db.imageDao().countByCategory("characters") })
    }

    @Test fun version1FileOpensThroughMigrationsAndKeepsUserRows() {
        // The file is written at the path Room opens, before any database access, so Room finds it
        // there.
        val path = app.getDatabasePath("wallpaper.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { v1 ->
            v1.execSQL("CREATE TABLE Category (id TEXT NOT NULL, key INTEGER NOT NULL, thumbnail TEXT NOT NULL, name TEXT NOT NULL, `order` INTEGER NOT NULL, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE Image (id TEXT NOT NULL, category_id TEXT NOT NULL, path TEXT NOT NULL, is_active INTEGER NOT NULL, is_favourite INTEGER NOT NULL, favourite_time INTEGER NOT NULL, is_downloaded INTEGER NOT NULL, downloaded_time INTEGER NOT NULL, media_uri TEXT, date_added INTEGER NOT NULL, PRIMARY KEY(id))")
            v1.execSQL("INSERT INTO Category VALUES ('old', 1, 't', 'Old', 5)")
            v1.execSQL("INSERT INTO Image VALUES ('a', 'old', 'u/a.jpg', 1, 1, 5, 0, -1, NULL, 1), ('characters_amber', 'characters', 'u/b.jpg', 1, 0, -1, 1, 7, 'content://b', 2)")
            v1.version = 1
        }
        // Migration3To4 adds the seed's images that the file lacks and leaves the stored ones.
        val images = awaitSeed(7)
        assertEquals(7, images.size)
        // The stored url wins over the seed's url for a key already present.
        assertEquals("u/b.jpg", images.getValue("characters_amber").url)
        assertEquals(5, db.openHelper.readableDatabase.version)
        assertEquals(listOf("a"), db.imageDao().getFavorites().await().map { it.key })
        assertEquals("content://b", db.imageDao().getDownloaded().await().single().uri)
        // The category from the version 1 file comes after the two seed categories.
        assertEquals(listOf("characters", "scenes", "old"), db.categoryDao().getAllCategories().await().map { it.id })

        // A server update replaces the server's fields and keeps the user's flags.
        val repository = AppRepository.getInstance(app)
        io {
            // "characters_crimson" is stored already (seed and sync race): it is updated, not doubled.
            repository.applyImageChanges(listOf(Image(key = "n", url = "u/n.jpg", categoryId = "old"),
                Image(key = "characters_crimson", url = "u/c2.jpg", categoryId = "characters")),
                listOf(Image(key = "a", url = "u/a2.jpg", categoryId = "old", version = 2)), listOf(images.getValue("scenes_ocean")))
            // The download flag is cleared through the repository after the merge.
            repository.setDownloaded("characters_amber", false)
        }
        val list = io { db.imageDao().getImageList() }
        assertEquals(1, list.count { it.key == "characters_crimson" })
        val after = list.associateBy { it.key }
        assertEquals("u/c2.jpg", after.getValue("characters_crimson").url)
        // The server's url and version replace the old ones while the favourite flag survives.
        assertEquals(listOf("u/a2.jpg", "true", "2"), after.getValue("a").run { listOf(url, "$isFavorite", "$version") })
        // A row added by the server gets a positive dateAdded.
        assertTrue(after.getValue("n").dateAdded > 0)
        assertFalse("scenes_ocean" in after)
        assertFalse(after.getValue("characters_amber").isDownloaded)
    }

    @Test fun autoWallpaperSelectionsPickImages() {
        val images = awaitSeed(6)
        // The view model is built directly on the application, outside any activity.
        val vm = FavoritePageViewModel(app)
        io {
            SaveAutoWallpaperFavoriteCoroutine(vm, "scenes_ocean", false).run()
            SaveAutoWallpaperDownloadCoroutine(vm, "characters_indigo", false).run()
            SaveAutoWallpaperCategoriesCoroutine(vm, "characters", false).run()
            LoadAutoWallpaperFavoriteCoroutine(vm).run()
        }
        // The load reads back only the favourite choice.
        assertEquals(mapOf("scenes_ocean" to true), vm.selectedIds)
        val dao = db.imageDao()
        io {
            // Each entry's id selects its one chosen image. Entries 1 and 2 each name a single
            // image, and entry 3 names the category.
            assertEquals("scenes_ocean", dao.getRandomImage(db.categoryDao().getCategory(1)!!.id)!!.key)
            assertEquals("characters_indigo", dao.getRandomImage(db.categoryDao().getCategory(2)!!.id)!!.key)
            val entry = db.categoryDao().getCategory(3)!!
            assertEquals("characters", dao.getRandomImage(entry.id)!!.categoryId)
            val order = listOf("characters_amber", "characters_crimson", "characters_indigo", "characters_amber")
            // getNextImage walks the three characters images in key order and wraps, so four calls
            // give amber, crimson, indigo, then amber again.
            assertEquals(order, List(4) { dao.getNextImage(entry.id)!!.key })
            // After the wrap, the entry's lastInd holds amber's row id.
            assertEquals(images.getValue("characters_amber").id, db.favouriteDao().getByType(3).single().lastInd)
            SaveAutoWallpaperFavoriteCoroutine(vm, "scenes_ocean", true).run()
            // Saving the favourite with true removes entry 1.
            assertNull(db.categoryDao().getCategory(1))
        }
    }
}
