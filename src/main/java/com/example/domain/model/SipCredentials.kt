package com.example.domain.model

import com.squareup.moshi.JsonClass

/**
 * SIP account credentials and connection settings.
 *
 * sipUsername, sipPassword and sipDomain are required for registration;
 * the other fields are optional.
 */
@JsonClass(generateAdapter = true)
data class SipCredentials(
    /** Display name shown on callee's caller-ID */
    val displayName: String = "",

    /** SIP username / extension number */
    val sipUsername: String = "",

    /** Auth user — often same as sipUsername; some servers differentiate */
    val authId: String = "",

    /** SIP password / secret */
    val sipPassword: String = "",

    /** SIP domain / registrar realm */
    val sipDomain: String = "",

    /** Hostname or IP of the outbound proxy if different from domain */
    val outboundProxy: String = "",

    /** SIP signaling port */
    val port: Int = 5060,

    /** Transport */
    val transport: SipTransport = SipTransport.TLS,

    /** STUN server for NAT traversal */
    val stunServer: String = "stun.l.google.com:19302",

    /** Provisioning endpoint URL (empty = manual config) */
    val provisioningApiUrl: String = "",

    /** Provisioning bearer token / API key */
    val provisioningToken: String = "",

    /** Reconnect automatically in the background */
    val autoReconnectBackground: Boolean = true,

    /** Epoch millis of last update */
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
) {
    /** sip: URI, or empty when user or domain is blank */
    fun sipUri(): String {
        // Trimming first means whitespace-only values count as blank and surrounding spaces never
        // reach the URI. For example, " 100 " with domain "host" gives "sip:100@host".
        val user = sipUsername.trim()
        val domain = sipDomain.trim()
        if (user.isBlank() || domain.isBlank()) return ""
        return "sip:$user@$domain"
    }

    /** auth ID — use authId if provided, otherwise fall back to sipUsername */
    fun effectiveAuthId(): String = authId.ifBlank { sipUsername }

    /**
     * Display text that carries only user, domain and port, never the password, token or authId,
     * e.g. "100@host:5060".
     */
    fun maskedSummary(): String {
        val user = sipUsername.trim()
        val domain = sipDomain.trim()
        // Same blank rule as sipUri, but yields a readable placeholder instead of an empty string.
        if (user.isBlank() || domain.isBlank()) return "Unprovisioned"
        return "$user@$domain:$port"
    }

    /** Returns true if enough fields are present for a basic registration attempt */
    fun isValidForRegistration(): Boolean =
        sipUsername.isNotBlank() && sipPassword.isNotBlank() && sipDomain.isNotBlank() && port in 1..65535
}
