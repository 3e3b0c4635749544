package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(
    private val diagnosticLogger: DiagnosticLogger,
    private val rtpAudioEngine: RtpAudioEngine
) {

    // ---- Call State Components ----
    private val callStateMachine = CallStateMachine()
    private val _activeCall = MutableStateFlow<ActiveCallSession?>(callStateMachine.currentSession)
    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 64)

    private val registrationMutex = Mutex()

    // Outstanding re-INVITEs, keyed by their CSeq so the response can be matched
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()
    private val holdSdpVersionCounter = AtomicLong()
    var activeLocalSdesCrypto: SdesCryptoAttribute? = null

    private suspend fun performActiveCallNetworkHandover(call: ActiveCallSession, creds: SipCredentials, reason: String) {
        diagnosticLogger.log(DiagnosticCategory.NETWORK, "Starting live Wi-Fi/Cellular call handover", reason)

        _activeCall.value = callStateMachine.updateSession {
            copy(isHandoverInProgress = true)
        }.sessionOrNull

        // tryEmit never suspends, so the message is dropped if the 64-slot buffer is full.
        _callEvents.tryEmit("Switching network interface; keeping call connected...")

        // 1. Register again to bind with the new network

        registrationMutex.withLock {
            // The lock serialises this with other registrations, and keepalive is left running
            // during the handover.
            registerWithCredentials(creds, restartKeepalive = false)
        }

        // 2. Re-bind the RTP socket to the new network and rediscover the public media endpoint
        val newLocalRtpPort = rtpAudioEngine.rebindSocketForHandover()
        val stunMapped = rtpAudioEngine.discoverStunEndpoint(creds.stunServer)
        // Media address falls back from the fresh STUN result to the previous NAT mapping, then to
        // the local IP.
        val sdpNatIp = stunMapped?.publicIp ?: natMappedIp ?: localIp
        val sdpNatPort = stunMapped?.publicPort ?: newLocalRtpPort
        // The signalling address keeps the existing NAT mapping or local address rather than the
        // STUN result.
        val advertisedIp = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort

        // 3. Send hold re-INVITE and correlate the 200 OK for the real handover transition.
        val contactUri = activeRemoteContact.ifBlank { call.remoteUri }
        val fromUri = activeDialogFrom.ifBlank { "<sip:${creds.sipUsername}@${creds.sipDomain}>" }
        val toUri = activeDialogTo.ifBlank { "<${call.remoteUri}>" }
        val handoverCseq = nextDialogCseq()
        val branchSeed = UUID.randomUUID().toString()
        val branchSeedWithoutHyphens = branchSeed.replace("-","")
        // The branch starts with the SIP magic cookie, followed by 12 hex characters of a UUID.
        val handoverBranch = "z9hG4bK" + branchSeedWithoutHyphens.take(12)
        // The SDP version must only go up: take the larger of the counter and wall-clock seconds
        // plus one. A counter value of 5 at clock 1000 s gives 1001.
        val handoverSdpVersion = maxOf(holdSdpVersionCounter.incrementAndGet(), System.currentTimeMillis() / 1000L + 1L)
        
        // Read once so the pending entry and the sent re-INVITE carry the same codec.
        val selectedCodec = activeNegotiatedCodec
        val pending = PendingHoldReInvite(
            callId = call.callId,
            isOnHold = call.isOnHold,
            creds = creds,
            contactUri = contactUri,
            fromUri = fromUri,
            toUri = toUri,
            localIp = advertisedIp,
            localPort = advertisedPort,
            natMappedIp = sdpNatIp,
            natMappedPort = sdpNatPort,
            transport = activeTransport.name,
            routeSet = activeRouteSet.toList(),
            negotiatedCodecs = listOf(selectedCodec),
            negotiatedCodecPayloadTypes = mapOf(selectedCodec to activeNegotiatedPt),
            sdpVersion = handoverSdpVersion,
            cseq = handoverCseq,
            branch = handoverBranch,
            localSdesCrypto = activeLocalSdesCrypto,
            isHandoverReInvite = true
        )
        // This is stored before sending so that a 200 OK arriving right away can be matched by its
        // CSeq.
        pendingHoldReInvites[handoverCseq] = pending

        val handoverReInvite = SipMessageParser.buildReInviteHold(
            targetUri = contactUri,
            fromUri = fromUri,
            toUri = toUri,
            localIp = advertisedIp,
            localPort = advertisedPort,
            natMappedIp = sdpNatIp,
            natMappedPort = sdpNatPort,
            transport = activeTransport.name,
            callId = call.callId,
            cseq = handoverCseq,
            isHoldStream = call.isOnHold,
            username = creds.sipUsername,
            negotiatedCodecs = listOf(selectedCodec),
            negotiatedCodecPayloadTypes = mapOf(selectedCodec to activeNegotiatedPt),
            routeSet = activeRouteSet.toList(),
            branch = handoverBranch,
            sdpVersion = handoverSdpVersion,
            localCrypto = activeLocalSdesCrypto
        )

        sendRawSip(handoverReInvite)

        // Fail-safe: clear handover status after 2.5 seconds if it is still set for this call
        delay(2500)
        // Clear the flag only if the same call is still active and the flag is still set, so a
        // newer call's state is left alone.
        if (_activeCall.value?.callId == call.callId && _activeCall.value?.isHandoverInProgress == true) {
            _activeCall.value = callStateMachine.updateSession {
                copy(isHandoverInProgress = false)
            }.sessionOrNull
        }
    }

    /**
     * The handover reads these lateinit fields, and it throws if any of them are still unset.
     */
    lateinit var activeTransport: SipTransport
    private lateinit var activeNegotiatedCodec: AudioCodec
    private var activeNegotiatedPt: Int = 0
    lateinit var localIp: String
    var localPort = 0

    var natMappedIp: String? = null
    var natMappedPort: Int? = null

    var activeDialogFrom: String = "" // This phone
    var activeDialogTo: String = ""   // Remote phone
    lateinit var activeRouteSet: List<String>
    var activeRemoteContact: String = "" // Remote contact target
    fun onNetworkChanged() {
        scheduleDebouncedHandover(reason = "Service network callback")
    }
}
