/*
 * Room database for the played-track history table, reached through one lazily built instance per
 * process.
 */
package com.fenbelia.fm.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HistoryEntry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process, built on the application context.
         */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so that two threads racing past the first null
                // check build only one database; the application context keeps an activity from
                // being held.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "radio61_history.db")
                    .build()
                    .also { instance = it }
            }
    }
}
