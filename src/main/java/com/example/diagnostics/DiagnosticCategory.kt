/*
 * Labelled categories for grouping diagnostic events in reports.
 */
package com.example.diagnostics

enum class DiagnosticCategory(val label: String) {
    SIP("SIP"),
    RTP_AUDIO("RTP/Audio"),
    TELECOM("Telecom"),
    NETWORK("Network"),
    ERROR("Error")
}
