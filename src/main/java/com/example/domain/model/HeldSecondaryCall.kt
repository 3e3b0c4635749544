package com.example.domain.model

/**
 * One non-primary call that has been put on hold and is waiting in the background.
 *
 * A held secondary call has not necessarily connected yet; in that case
 * ‘connectedAtEpochMs’ is null.
 */
data class HeldSecondaryCall(
    val callId: String,
    val remoteUri: String = "",
    val remoteDisplayName: String,
    val remoteNumber: String = "",
    /** Null while the call has not connected yet. */
    val connectedAtEpochMs: Long? = null,
    /** True for a secondary leg created for a consultative transfer. */
    val isConsultativeForTransfer: Boolean = false
)
