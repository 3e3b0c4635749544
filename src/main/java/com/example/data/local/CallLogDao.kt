/*
 * Declares access to the call_logs table: an insert that replaces any row with the same id, a
 * newest-first query that keeps emitting as the table changes, and deletion of one row or all
 * rows.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(log: CallLogEntity)

    @Query("SELECT * FROM call_logs ORDER BY startedAtEpochMs DESC")
    fun observeAll(): Flow<List<CallLogEntity>>

    @Query("DELETE FROM call_logs WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM call_logs")
    suspend fun clearAll()
}
