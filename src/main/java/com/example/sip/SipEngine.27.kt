package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.entitlement.EntitlementManager
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SipEngine(
    val diagnosticLogger: DiagnosticLogger,
    private val rtpAudioEngine: RtpAudioEngine,
    private val entitlementManager: EntitlementManager,
    private val scope: CoroutineScope,
    private val callStateMachine: CallStateMachine
) {

    private var udpSocket: DatagramSocket? = null

    private var streamSocket: Socket? = null

    private var streamOutput: OutputStream? = null

    /**
     * These must be assigned before any send, because reading them unset throws.
     */
    private lateinit var activeTransport: SipTransport
    private lateinit var localIp: String
    private var localPort: Int = 0
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null
    /**
     * One Call-ID is kept for every out-of-dialog ping from this engine.
     */
    private var optionsCallId: String = UUID.randomUUID().toString()
    private var optionsCseq: Int = 0
    private var pendingOptionsTransaction: PendingOptionsTransaction? = null
    private var optionsResponseTimeoutJob: Job? = null

    private var activeDialogCallId: String? = null
    private var activeDialogFrom: String = ""
    private var activeDialogTo: String = ""
    private var activeDialogCseq: Int = 0
    private var activeInviteCseq: Int = 0
    private var activeInviteBranch: String = ""
    private var activeRouteSet: List<String> = emptyList()
    private var activeRemoteContact: String = ""
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeSrtpFallbackAttempted: Boolean = false


    private fun sendOptionsPingPacket(credentials: SipCredentials): Boolean {
        // Only one OPTIONS transaction may be in flight; a second ping returns false without
        // sending anything or touching the CSeq counters.
        if (pendingOptionsTransaction != null) {
            diagnosticLogger.updateMetrics {
                it.copy(optionsStatus = "Previous OPTIONS response still pending")
            }
            return false
        }

        // The IP and the port each fall back to the local value on their own, so a known mapped IP
        // can be paired with the local port.
        val contactIp = natMappedIp ?: localIp
        val contactPort = natMappedPort ?: localPort
        val currentState = callStateMachine.current()
        // Within an established dialog the ping targets the remote contact; otherwise the account's AOR.
        val inDialogContext = (currentState is CallState.Active || currentState is CallState.Hold) &&
            !activeDialogCallId.isNullOrBlank() &&
            activeDialogTo.contains("tag=", ignoreCase = true) &&
            activeRemoteContact.isNotBlank()

        val requestCallId: String
        val requestCseq: Int
        val message = if (inDialogContext) {
            requestCallId = activeDialogCallId!!
            // The dialog CSeq is incremented before use, so the ping takes the next number after
            // the last in-dialog request.
            activeDialogCseq += 1
            requestCseq = activeDialogCseq
            SipMessageParser.buildOptionsPing(
                targetUri = activeRemoteContact,
                domain = credentials.sipDomain,
                username = credentials.sipUsername,
                displayName = credentials.displayName,
                localIp = contactIp,
                localPort = contactPort,
                transport = activeTransport.name,
                callId = requestCallId,
                cseq = requestCseq,
                contactIp = contactIp,
                contactPort = contactPort,
                fromHeader = activeDialogFrom,
                toHeader = activeDialogTo,
                routeSet = activeRouteSet
            )
        } else {
            requestCallId = optionsCallId
            // The AOR counter is used and then incremented: the first ping carries CSeq 0, the
            // next one 1, all under the same optionsCallId.
            requestCseq = optionsCseq
            optionsCseq += 1
            SipMessageParser.buildOptionsPing(
                targetUri = credentials.sipUri(),
                domain = credentials.sipDomain,
                username = credentials.sipUsername,
                displayName = credentials.displayName,
                localIp = localIp,
                localPort = localPort,
                transport = activeTransport.name,
                callId = requestCallId,
                cseq = requestCseq,
                contactIp = contactIp,
                contactPort = contactPort
            )
        }
        val transaction = PendingOptionsTransaction(
            callId = requestCallId,
            cseq = requestCseq,
            sentAtMs = System.currentTimeMillis()
        )
        // Cancel the previous timer before replacing the transaction so that only one timeout can
        // fire for the current ping.
        optionsResponseTimeoutJob?.cancel()
        pendingOptionsTransaction = transaction
        diagnosticLogger.updateMetrics {
            it.copy(optionsStatus = if (inDialogContext) "In-dialog OPTIONS sent..." else "AOR OPTIONS sent...")
        }

        // On a failed send the pending slot is cleared and no timeout is started, so the next ping
        // can go out at once.
        if (!sendRawSip(message)) {
            pendingOptionsTransaction = null
            diagnosticLogger.updateMetrics {
                it.copy(optionsStatus = "OPTIONS not sent: SIP transport unavailable")
            }
            return false
        }

        // Give up on the transaction if no response has cleared it within 8 seconds.
        optionsResponseTimeoutJob = scope.launch {
            delay(8_000)
            // Data-class equality compares callId, cseq and sentAtMs. If a response or a newer
            // ping has replaced or cleared the pending transaction, this stale timer leaves it
            // alone.
            if (pendingOptionsTransaction != transaction) return@launch
            pendingOptionsTransaction = null
            diagnosticLogger.updateMetrics {
                it.copy(optionsStatus = "No OPTIONS response after 8s")
            }
            diagnosticLogger.log(
                DiagnosticCategory.ERROR,
                "OPTIONS response timed out",
                "Call-ID=${transaction.callId.take(12)} CSeq=${transaction.cseq}"
            )
        }
        return true
    }

    private fun sendInvitePacket(
        credentials: SipCredentials,
        targetUri: String,
        authHeaderName: String,
        authHeaderValue: String?
    ) {
        val localRtpPort = rtpAudioEngine.preparePort()
        val stunEndpoint = rtpAudioEngine.discoverStunEndpoint(credentials.stunServer)
        // Media address priority is the STUN result, then the NAT-mapped SIP address, then the
        // interface address. The port never uses natMappedPort, because that belongs to the
        // signalling socket.
        val advertisedRtpIp = stunEndpoint?.publicIp ?: natMappedIp ?: localIp
        val advertisedRtpPort = stunEndpoint?.publicPort ?: localRtpPort
        val contactIp = natMappedIp ?: localIp
        val contactPort = natMappedPort ?: localPort
        diagnosticLogger.updateMetrics {
            it.copy(sdpMediaEndpoint = "$advertisedRtpIp:$advertisedRtpPort")
        }
        // SDES keys are offered only on Pro and only before an SRTP fallback. An existing key is
        // reused when the INVITE is resent, and otherwise the stored key is cleared.
        val offerSdes = if (entitlementManager.isPro().value && !activeSrtpFallbackAttempted) {
            activeLocalSdesCrypto ?: SdesCryptoAttribute.generate().also { activeLocalSdesCrypto = it }
        } else {
            activeLocalSdesCrypto = null
            null
        }
        activeInviteCseq = nextDialogCseq()
        // Each INVITE gets a fresh branch that starts with the RFC 3261 magic cookie and is
        // followed by 12 hex characters.
        activeInviteBranch = "z9hG4bK${UUID.randomUUID().toString().replace("-", "").take(12)}"
        // Reuse the dialog's Call-ID when one exists, so that a resent INVITE stays in the same
        // call.
        val callId = activeDialogCallId ?: UUID.randomUUID().toString()
        // This takes everything after the first "tag="; an empty From header yields an empty tag.
        val fromTag = activeDialogFrom.substringAfter("tag=")
        val message = SipMessageParser.buildInvite(
            targetUri = targetUri,
            domain = credentials.sipDomain,
            username = credentials.sipUsername,
            displayName = credentials.displayName,
            localIp = contactIp,
            localPort = contactPort,
            rtpIp = advertisedRtpIp,
            rtpPort = advertisedRtpPort,
            transport = activeTransport.name,
            callId = callId,
            cseq = activeInviteCseq,
            fromTag = fromTag,
            branch = activeInviteBranch,
            codecs = effectiveCodecList(),
            authHeaderName = authHeaderName,
            authHeaderValue = authHeaderValue,
            sdesCrypto = offerSdes
        )
        sendRawSip(message)
    }

    private fun sendRawSip(payload: String, logTrace: Boolean = true): Boolean {
        if (logTrace) {
            diagnosticLogger.log(
                category = DiagnosticCategory.SIP,
                title = "TX: ${payload.lineSequence().firstOrNull().orEmpty().trim()}",
                detail = "transport=${activeTransport.name}"
            )
        }
        // Any failure, including a missing socket, is logged and reported as false instead of
        // being thrown.
        return try {
            // Kotlin encodes the payload as UTF-8 by default.
            val payloadBytes = payload.toByteArray()
            if (activeTransport == SipTransport.UDP) {
                val udp = udpSocket ?: throw IllegalStateException("UDP SIP socket is unavailable")
                // No address is set: the UDP socket is expected to be connected to the registrar.
                val datagram = DatagramPacket(payloadBytes, payloadBytes.size)
                udp.send(datagram)
            } else {
                val output = streamOutput ?: throw IllegalStateException("SIP stream output is unavailable")
                output.write(payloadBytes)
                output.flush()
            }
            true
        } catch (err: Exception) {
            diagnosticLogger.log(
                category = DiagnosticCategory.ERROR,
                title = "SIP TX failed",
                detail = err.message ?: "Socket write error"
            )
            false
        }
    }

    private fun closeTransportSockets() {
        // Each close is guarded on its own so that one failure does not skip the rest. The fields
        // are then nulled so later sends report the transport as unavailable.
        runCatching { udpSocket?.close() }
        runCatching { streamOutput?.close() }
        runCatching { streamSocket?.close() }
        udpSocket = null
        streamOutput = null
        streamSocket = null
    }

    private fun resolveLocalIpAddress(): String {
        return runCatching {
            java.net.NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
                ?: "127.0.0.1"
        }.getOrDefault("127.0.0.1")
    }

    private fun formatCodecLabel(codec: AudioCodec): String {
        val sampleRate = when (codec) {
            AudioCodec.OPUS -> "48kHz"
            AudioCodec.G722 -> "16kHz"
            else -> "8kHz"
        }
        return "${codec.sdpName} / $sampleRate"
    }

    companion object

}

private data class PendingOptionsTransaction(
    val callId: String,
    val cseq: Int,
    val sentAtMs: Long
)
