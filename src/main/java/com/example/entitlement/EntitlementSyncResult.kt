package com.example.entitlement

/**
 * seatLimitReached defaults to false, so callers may omit it.
 */
data class EntitlementSyncResult(
    /** When false, free-tier constraints apply (PCMA/PCMU, UDP/TCP only). */
    val isPro: Boolean,
    val reason: String,
    val seatLimitReached: Boolean = false,
)
