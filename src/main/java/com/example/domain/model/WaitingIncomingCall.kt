package com.example.domain.model

/**
 * Represents an inbound call held in a waiting state.
 */
data class WaitingIncomingCall(
    val callId: String,
    val remoteUri: String,
    val remoteDisplayName: String,
    val remoteNumber: String = "",
    val receivedAtEpochMs: Long = System.currentTimeMillis()
)
