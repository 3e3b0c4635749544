/*
 * Holds one immutable snapshot of call diagnostics: recorded events, network endpoints, SIP, SDP
 * and RTP status, and audio routing.
 */
package com.example.diagnostics

/**
 * Every field has a default, so DiagnosticSnapshot() yields a starting snapshot of placeholder
 * texts and zero RTP values, and copy() derives a changed one.
 */
data class DiagnosticSnapshot(
    val events: List<DiagnosticEvent> = emptyList(),
    val localIp: String = "unknown",
    val natMappedSipEndpoint: String = "not detected yet",
    val stunMappedRtpEndpoint: String = "not tested",
    val lastSipStatus: String = "No SIP traffic yet",
    val lastCallTeardownReason: String = "None",
    val audioModeLabel: String = "MODE_NORMAL",
    val activeCommDevice: String = "Unknown",
    val telecomEndpointLabel: String = "None",
    val lastRtpTx: Long = 0L,
    val lastRtpRx: Long = 0L,
    val lastRemoteSdpTarget: String = "None",
    val lastLocalSdpTarget: String = "None",
    val lastOptionsStatus: String = "Not sent yet"
)
