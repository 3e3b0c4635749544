package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Metadata for a call recording. The audio file itself lives on disk
 * (path stored in [filePath]) – we never copy large blobs into Room.
 */
@Entity(tableName = "call_recordings")
data class CallRecordingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val callId: String,
    val remoteName: String,
    val remoteNumber: String,
    val startedAtEpochMs: Long,
    val durationSeconds: Int,
    val filePath: String,
    val fileSizeBytes: Long
)
