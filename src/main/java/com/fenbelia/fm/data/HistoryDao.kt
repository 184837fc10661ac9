/*
 * Room queries on the history table: append a row, watch every row as a flow, and delete them all.
 */
package com.fenbelia.fm.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Insert
    suspend fun insert(entry: HistoryEntry)

    // Newest first; rows written in the same millisecond keep their insertion order reversed.
    @Query("SELECT * FROM history ORDER BY timestamp DESC, id DESC")
    fun getAll(): Flow<List<HistoryEntry>>

    @Query("DELETE FROM history")
    suspend fun clear()
}
