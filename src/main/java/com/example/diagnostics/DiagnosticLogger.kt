/*
 * Keeps a bounded timeline of diagnostic events and publishes it, together with metric fields,
 * through one StateFlow snapshot. Events are recorded only while enabled. Each recorded event has
 * its secrets masked, is appended, the buffer is trimmed, and a copy of the list is republished.
 * updateMetrics changes the other snapshot fields but keeps the event list tied to the buffer.
 * formatShareableReport renders the current snapshot as plain text.
 */
package com.example.diagnostics

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DiagnosticLogger {

    /**
     * Volatile so the unsynchronized check in log sees changes made on other threads. Enabling
     * records a marker event, and disabling records nothing.
     */
    @Volatile
    var isEnabled: Boolean = false
        set(value) {
            field = value
            if (value) {
                recordInternal(DiagnosticCategory.NETWORK, "On-demand diagnostics enabled")
            }
        }

    /**
     * Changed only inside the synchronized recordInternal, so ids run 1, 2, 3… without repeats.
     * clear does not reset it, so ids keep rising after a clear.
     */
    private var seq = 0L
    /**
     * Oldest event first, holding at most MAX_EVENTS after each record.
     */
    private val buffer = CopyOnWriteArrayList<DiagnosticEvent>()

    private val _snapshot = MutableStateFlow(DiagnosticSnapshot())
    val snapshot: StateFlow<DiagnosticSnapshot> = _snapshot.asStateFlow()

    companion object {
        private const val MAX_EVENTS = 250
    }

    fun log(category: DiagnosticCategory, title: String, detail: String = "") {
        // When disabled, the event is dropped before any masking or buffering.
        if (!isEnabled) return
        recordInternal(category, title, detail)
    }

    @Synchronized
    private fun recordInternal(category: DiagnosticCategory, title: String, detail: String = "") {
        // Masking happens before storage, so the buffer and report only ever see the masked text.
        val sanitizedDetail = sanitizeSecrets(detail)
        seq += 1
        val event = DiagnosticEvent(
            id = seq,
            timestampMs = System.currentTimeMillis(),
            category = category,
            title = title,
            detail = sanitizedDetail
        )
        buffer.add(event)
        // Drops from the front, so the 251st event removes the oldest and 250 remain.
        while (buffer.size > MAX_EVENTS) {
            buffer.removeAt(0)
        }
        // toList publishes a separate copy, so later changes to the buffer do not alter a snapshot
        // already handed out.
        _snapshot.value = _snapshot.value.copy(events = buffer.toList())
    }

    @Synchronized
    fun updateMetrics(transform: (DiagnosticSnapshot) -> DiagnosticSnapshot) {
        // Any events the transform sets are replaced by the buffer contents, so callers can
        // effectively change only the non-event fields.
        val next = transform(_snapshot.value)
        _snapshot.value = next.copy(events = buffer.toList())
    }

    @Synchronized
    fun clear() {
        buffer.clear()
        _snapshot.value = _snapshot.value.copy(events = emptyList())
        // While enabled, the timeline restarts with this single marker; while disabled, it stays
        // empty.
        if (isEnabled) {
            recordInternal(DiagnosticCategory.NETWORK, "Diagnostics cleared")
        }
    }

    fun formatShareableReport(
        appVersion: String,
        maskedIdentity: String,
        transport: String,
        port: Int,
        registrationSummary: String,
        hasMicPerm: Boolean,
        hasNotifPerm: Boolean,
        hasBtPerm: Boolean
    ): String {
        // Read once, so every line of the report comes from the same snapshot.
        val snap = _snapshot.value
        // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the
        // device's default time zone.
        val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        return buildString {
            appendLine("=== PulseSIP Diagnostic Report ===")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT})")
            appendLine("App: $appVersion")
            appendLine("Account: $maskedIdentity | Transport: $transport:$port")
            appendLine("Registration: $registrationSummary")
            appendLine("Permissions: MIC=$hasMicPerm, NOTIF=$hasNotifPerm, BT=$hasBtPerm")
            appendLine("Network Local IP: ${snap.localIp}")
            appendLine("SIP Via NAT (received/rport): ${snap.natMappedSipEndpoint}")
            appendLine("STUN RTP Endpoint: ${snap.stunMappedRtpEndpoint}")
            appendLine("Last Local SDP: ${snap.lastLocalSdpTarget}")
            appendLine("Last Remote SDP: ${snap.lastRemoteSdpTarget}")
            appendLine("Last RTP TX/RX: TX=${snap.lastRtpTx} / RX=${snap.lastRtpRx}")
            appendLine("Audio Mode: ${snap.audioModeLabel} | CommDevice: ${snap.activeCommDevice}")
            appendLine("Telecom Route: ${snap.telecomEndpointLabel}")
            appendLine("Last SIP Status: ${snap.lastSipStatus}")
            appendLine("Last OPTIONS Keep-Alive: ${snap.lastOptionsStatus}")
            appendLine("Last Call End Reason: ${snap.lastCallTeardownReason}")
            // The count covers every buffered event (up to 250), even though at most 80 are listed
            // below.
            appendLine("--- Recent Timeline (${snap.events.size} events) ---")
            
            // Only the newest 80 are printed: with 250 buffered, the first 170 are left out.
            val tailEvents = snap.events.takeLast(80)
            tailEvents.forEach { event ->
                val ts = fmt.format(Date(event.timestampMs))
                append("[$ts][${event.category.label}] ${event.title}")
                if (event.detail.isNotBlank()) {
                    append(" -> ${event.detail}")
                }
                append("\n")
            }
        }
    }

    // Masks digest responses, bearer tokens and SIP passwords before they are stored.
    private fun sanitizeSecrets(raw: String): String {
        // Blank input is returned unchanged, with no regex work.
        if (raw.isBlank()) return raw
        return raw
            .replace(Regex("response=\"[^\"]*\""), "response=\"[REDACTED]\"")
            .replace(Regex("Bearer\\s+\\S+", RegexOption.IGNORE_CASE), "Bearer [REDACTED]")
            .replace(Regex("sipPassword\"\\s*:\\s*\"[^\"]*\""), "sipPassword\":\"[REDACTED]\"")
    }
}
