package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.SipCredentials
import com.example.security.SipCredentialVault
import java.net.DatagramSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val vault: SipCredentialVault,
    private val diagnosticLogger: DiagnosticLogger,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * tryEmit never suspends; once 16 events are waiting for a slow collector, further events are
     * dropped.
     */
    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)

    private var activeCallCredentials: SipCredentials? = null

    private var udpSocket: DatagramSocket? = null
    private var streamSocket: Socket? = null

    private var localIp: String = "0.0.0.0"
    private var localPort: Int = 0
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null

    companion object

    fun sendOptionsPingNow() {
        scope.launch {
            // Credentials of an active call take precedence; if vault decryption throws, this is
            // treated as having no credentials.
            val creds = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
            if (creds == null || !creds.isValidForRegistration()) {
                _callEvents.tryEmit("Configure PBX SIP credentials first.")
                return@launch
            }

            // Registration runs only when neither socket exists.
            if (udpSocket == null && streamSocket == null) {
                val connected = registerWithCredentials(creds)
                if (!connected) {
                    _callEvents.tryEmit("SIP socket offline; unable to send OPTIONS ping.")
                    return@launch
                }
            }

            val sent = sendOptionsPingPacket(creds)
            if (sent) {
                _callEvents.tryEmit("SIP OPTIONS keep-alive ping sent; waiting for PBX response.")
            } else {
                _callEvents.tryEmit("SIP OPTIONS ping not sent; check the current status for details.")
            }
        }
    }

    private suspend fun handleRawSipPayload(raw: String, credentials: SipCredentials) {
        // Payloads the parser rejects are ignored without logging.
        val msg = SipMessageParser.parse(raw) ?: return

        val firstLine = raw.lineSequence().firstOrNull()?.trim().orEmpty()
        val cseq = msg.cseq
        diagnosticLogger.updateMetrics {
            it.copy(lastSipPacket = "$firstLine (CSeq: $cseq)")
        }
        diagnosticLogger.log(
            category = DiagnosticCategory.SIP,
            message = "RX: $firstLine",
            detail = "Call-ID=${msg.callId.take(12)} CSeq=$cseq Contact=${msg.contact} RR=${msg.recordRouteHeaders.size}",
        )

        // Track the public address the PBX reports in the Via received/rport parameters.
        val viaNat = SipMessageParser.parseViaNatReflection(msg)
        if (viaNat != null) {
            var changed = false
            // A blank or absent received parameter is ignored, so it never clears a mapping
            // already learned.
            if (!viaNat.receivedIp.isNullOrBlank() && viaNat.receivedIp != natMappedIp) {
                natMappedIp = viaNat.receivedIp
                changed = true
            }
            if (viaNat.rport != null && viaNat.rport != natMappedPort) {
                natMappedPort = viaNat.rport
                changed = true
            }
            // Metrics and the log entry update only when a value actually changed, so repeated
            // identical reflections stay quiet.
            if (changed) {
                // Whichever half the PBX did not report falls back to the local value, so a
                // reflection carrying only rport 40000 yields "localIp:40000".
                val mappedAddress = "${natMappedIp ?: localIp}:${natMappedPort ?: localPort}"
                diagnosticLogger.updateMetrics {
                    it.copy(natMappedAddress = mappedAddress)
                }
                diagnosticLogger.log(DiagnosticCategory.NETWORK, "NAT SIP Via reflection", mappedAddress)
            }
        }

        if (msg.isRequest) {
            handleIncomingSipRequest(msg, credentials)
        } else {
            handleIncomingSipResponse(msg, credentials)
        }
    }

}
