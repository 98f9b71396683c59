/*
 * Seeds a newly created database from the assets JSON. Room calls onCreate only when the file is
 * first made, not after migrations.
 */
package com.brirenex.app.wallpaper.db

import android.content.Context
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import data.insertInitialDataFromAssetsJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DatabaseCreateCallback(val context: Context) : RoomDatabase.Callback() {

    /**
     * The insert is launched on an IO coroutine, so onCreate returns at once.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        // Fill the freshly created database with the initial data
        GlobalScope.launch(Dispatchers.IO) {
            insertInitialDataFromAssetsJson(context)
        }
    }
}
