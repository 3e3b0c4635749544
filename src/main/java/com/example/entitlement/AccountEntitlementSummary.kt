package com.example.entitlement

/**
 * Plan details shown on the account tab. Null fields are the ones the server did not send.
 */
data class AccountEntitlementSummary(
    val isPro: Boolean,
    val planLabel: String,
    val lastKnownReason: String,
    val planName: String?,
    val expiryEpochSec: Long?,
    val renewalDateRaw: String?,
    val seatsUsed: Int?,
    val seatsLimit: Int?,
    val lastSyncEpochMs: Long
)
