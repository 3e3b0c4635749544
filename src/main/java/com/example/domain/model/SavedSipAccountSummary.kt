package com.example.domain.model

import com.squareup.moshi.JsonClass

/**
 * Lightweight descriptor of a saved account (password/secret excluded) for display in
 * settings lists and the account picker.
 */
@JsonClass(generateAdapter = true)
data class SavedSipAccountSummary(
    val id: String,
    val displayName: String,
    val sipUsername: String,
    val sipDomain: String,
    val port: Int,
    val transport: SipTransport,
    val isActive: Boolean = false
)
