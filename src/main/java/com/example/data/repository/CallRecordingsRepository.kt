/*
 * Wraps the recording DAO, exposing its observed list and running inserts and deletes on the IO
 * dispatcher. Deleting a recording also removes its file from disk before the database row is
 * dropped.
 */
package com.example.data.repository

import com.example.data.local.CallRecordingDao
import com.example.data.local.CallRecordingEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class CallRecordingsRepository(private val dao: CallRecordingDao) {

    val recordingsFlow: Flow<List<CallRecordingEntity>> = dao.observeAll()

    suspend fun saveRecording(recording: CallRecordingEntity): Long = withContext(Dispatchers.IO) {
        dao.insert(recording)
    }

    suspend fun deleteRecording(recording: CallRecordingEntity): Unit = withContext(Dispatchers.IO) {
        // Try deleting local file on disk
        runCatching {
            val file = File(recording.filePath)
            if (file.exists()) {
                file.delete()
            }
        }
        dao.deleteById(recording.id)
    }
}
