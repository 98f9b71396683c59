/*
 * Declares the Room database of categories, images and image entries, built once per process
 * through a double-checked singleton. getInstance wires in the creation callback, which seeds data
 * on a fresh install, and the four migrations, which Room chains to bring an older file up to
 * version 5. The 3→4 step also starts a background reseed from the assets JSON after it alters the
 * table.
 */
package com.brirenex.app.wallpaper.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brirenex.app.wallpaper.MainApplication
import data.Category
import data.FavouriteDao
import data.Image
import data.ImageEntry
import data.ImageDao
import data.WallpaperDao
import data.insertInitialDataFromAssetsJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The DAOs are supplied by Room. Migrations must run in order 1→2→3→4→5 to reach the current schema.
 */
@Database(entities = [Category::class, Image::class, ImageEntry::class], version = 5)
abstract class AppDatabase : RoomDatabase() {
    abstract fun categoryDao(): WallpaperDao
    abstract fun imageDao(): ImageDao
    abstract fun favouriteDao(): FavouriteDao
    class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing rows get 1 for the new column, so every category stays active after the
            // upgrade.
            database.execSQL("ALTER TABLE Category ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
        }
    }

    class Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The table is rebuilt with ind as an autoincrement primary key and the rows are
            // copied in. ind is left out of the INSERT, so SQLite numbers the copied rows 1, 2, 3
            // and so on. The old table is then dropped so that its name is free for the rename.
            database.execSQL("CREATE TABLE IF NOT EXISTS ImageNew (ind INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id TEXT NOT NULL, category_id TEXT NOT NULL, path TEXT NOT NULL, is_active INTEGER NOT NULL, is_favourite INTEGER NOT NULL, favourite_time INTEGER NOT NULL, is_downloaded INTEGER NOT NULL, downloaded_time INTEGER NOT NULL, media_uri TEXT, date_added INTEGER NOT NULL)")
            database.execSQL("INSERT INTO ImageNew (id, category_id, path,is_active, is_favourite, favourite_time, is_downloaded, downloaded_time, media_uri,date_added) SELECT id, category_id, path,is_active, is_favourite, favourite_time, is_downloaded, downloaded_time, media_uri,date_added FROM Image")
            database.execSQL("DROP TABLE Image")
            database.execSQL("ALTER TABLE ImageNew RENAME TO Image")
        }
    }

    class Migration3To4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // A NOT NULL column added to a table that has rows needs a default, so existing rows
            // get an empty name and a duration of 0.
            database.execSQL("ALTER TABLE Image ADD COLUMN video_name TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE Image ADD COLUMN duration INTEGER NOT NULL DEFAULT 0")
            val context = MainApplication.appContext()
            // The reseed runs on its own coroutine, so migrate returns, and Room can finish
            // opening the database, before the insert has run.
            GlobalScope.launch(Dispatchers.IO) {
                insertInitialDataFromAssetsJson(context, true, true, false)
            }

        }
    }

    class Migration4To5 : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing images get an empty thumbnail and 0 for width, height and version.
            database.execSQL("ALTER TABLE Image ADD COLUMN thumbnail TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE Image ADD COLUMN width INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE Image ADD COLUMN height INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE Image ADD COLUMN version INTEGER NOT NULL DEFAULT 0")
            database.execSQL("CREATE TABLE IF NOT EXISTS ImageEntry (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, type INTEGER NOT NULL, categoryId TEXT NOT NULL, last_ind INTEGER NOT NULL DEFAULT 0)")
        }
    }

    companion object {
        /**
         * Volatile makes a write to instance by one thread visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var instance: AppDatabase? = null
        val MIGRATION_1_2 = Migration1To2()
        val MIGRATION_2_3 = Migration2To3()
        val MIGRATION_3_4 = Migration3To4()
        val MIGRATION_4_5 = Migration4To5()

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "wallpaper.db")
                    .addCallback(DatabaseCreateCallback(context.applicationContext))
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                    .build().also { instance = it }
            }
    }
}
