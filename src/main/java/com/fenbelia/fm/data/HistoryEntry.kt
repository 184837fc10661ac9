package com.fenbelia.fm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One played track in the tuning log.
 */
@Entity(tableName = "history")
data class HistoryEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trackId: String,
    val title: String,
    val artist: String,
    val albumArtUrl: String,
    val timestamp: Long
)
