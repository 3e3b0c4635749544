/*
 * Defines one call_logs row keyed by id, with direction and status stored as enum names in text.
 * Defaults let a row be built from the basic call data alone.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.domain.model.CallDirection
import com.example.domain.model.CallStatus

/** Room entity for a single call log record. */
@Entity(tableName = "call_logs")
data class CallLogEntity(
    @PrimaryKey val id: String,
    val remoteUri: String,
    val remoteDisplayName: String,
    val direction: String,
    val status: String,
    val startedAtEpochMs: Long,
    val durationSeconds: Int,
    val codec: String = "PCMU / 8kHz",
    val sipDomain: String = "",
    val paiCnam: String = "",
    val paiHeaderRaw: String = "",
    val syncedToApi: Boolean = false,
    val remoteRecordId: String? = null,
    val avgLatencyMs: Int = 0,
    val avgJitterMs: Float = 0f
) {
    /**
     * valueOf throws on an unknown name, and runCatching turns that into OUTBOUND.
     */
    fun directionEnum(): CallDirection = runCatching { CallDirection.valueOf(direction) }
        .getOrDefault(CallDirection.OUTBOUND)

    /**
     * Any status text that does not parse reads as COMPLETED.
     */
    fun statusEnum(): CallStatus = runCatching { CallStatus.valueOf(status) }
        .getOrDefault(CallStatus.COMPLETED)
}
