package com.example.entitlement

/**
 * Entitlement of a SIP domain as looked up before registration. isPro is null while unknown:
 * before any check, or when the server could not be asked.
 */
data class DomainEntitlementPreview(
    val normalizedDomain: String = "",
    val checking: Boolean = false,
    val isPro: Boolean? = null,
    val seatLimitReached: Boolean = false,
    val entitlementReason: String? = null,
    val seatsUsed: Int? = null,
    val seatsLimit: Int? = null
)
