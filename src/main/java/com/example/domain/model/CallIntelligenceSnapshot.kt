/*
 * Holds an immutable picture of Wi-Fi and cellular link readings plus switching state; every
 * property has a default, so a no-argument instance reports no transport and no availability.
 */
package com.example.domain.model

/**
 * switchThresholdMs defaults to 5 * 60 * 1000 = 300,000 ms, which is five minutes; use copy() with
 * named arguments to derive an updated snapshot.
 */
data class CallIntelligenceSnapshot(
    val activeTransport: NetworkTransportType = NetworkTransportType.NONE,
    val preferredTransport: NetworkTransportType = NetworkTransportType.NONE,
    val wifiAvailable: Boolean = false,
    val wifiRssiDbm: Int? = null,
    val wifiLatencyMs: Int? = null,
    val cellularAvailable: Boolean = false,
    val cellularSignalLevel: Int? = null,
    val cellularLatencyMs: Int? = null,
    val isCurrentNetworkPoor: Boolean = false,
    val poorSinceEpochMs: Long? = null,
    val poorDurationMs: Long = 0L,
    val switchThresholdMs: Long = 5 * 60 * 1000L,
    val autoSwitchRecommendation: NetworkTransportType? = null,
    val lastSwitchReason: String = "Stable connection",
    val lastSwitchEpochMs: Long = 0L
)
