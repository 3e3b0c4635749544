/*
 * Room data access for the call_recordings table: insert a row, watch every row newest first as a
 * Flow, or delete one by id.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallRecordingDao {
    /**
     * An id of 0 is bound as null so SQLite assigns a new id, which is returned; an existing id
     * replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recording: CallRecordingEntity): Long

    @Query("SELECT * FROM call_recordings ORDER BY startedAtEpochMs DESC")
    fun observeAll(): Flow<List<CallRecordingEntity>>

    @Query("DELETE FROM call_recordings WHERE id = :id")
    suspend fun deleteById(id: Long)
}
