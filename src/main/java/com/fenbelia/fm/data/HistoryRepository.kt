/*
 * Thin pass-through to HistoryDao; allHistory is one flow, built once per repository.
 */
package com.fenbelia.fm.data

import kotlinx.coroutines.flow.Flow

class HistoryRepository(private val dao: HistoryDao) {
    val allHistory: Flow<List<HistoryEntry>> = dao.getAll()

    suspend fun insert(entry: HistoryEntry) = dao.insert(entry)

    suspend fun clear() = dao.clear()
}
