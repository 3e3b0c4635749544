package com.example.sip

import android.content.Context
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.service.VibrationHapticsManager
import com.example.telecom.VoipTelecomController
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class SipEngine(context: Context, private val telecomController: VoipTelecomController) {
    companion object

    private val diagnosticLogger = SipDiagnosticTelemetry.logger ?: DiagnosticLogger()
    private val appSettingsPreferences = AppSettingsPreferences(context)
    private val vibrationHapticsManager = VibrationHapticsManager(context)
    private val entitlementManager: EntitlementManager = PremiumEntitlements.manager(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val rtpAudioEngine: RtpAudioEngine = SipRegistrationLifecycle.rtpEngine ?: RtpAudioEngine(context) { msg -> diagnosticLogger.log(com.example.diagnostics.DiagnosticCategory.RTP, msg) }
    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Unregistered)
    private val callStateMachine = CallStateMachine()
    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    @Volatile private var currentSettings: AppFeatureSettings = AppFeatureSettings()

    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()

    // ACTIVE REGISTRATION SESSION variables
    private var activeTransport: SipTransport = SipTransport.UDP
    private var localIp: String = ""
    private var localPort: Int = 0
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null

    private var activeDialogFrom: String = ""
    private var activeDialogTo: String = ""
    private var activeInviteCseq: Int = 0
    private var activeInviteBranch: String = ""
    private var activeRouteSet: List<String> = emptyList()
    private var activeRemoteContact: String = ""
    private var activeAuthRetries: Int = 0
    private var activeCallMediaStarted: Boolean = false
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeSrtpContext: SrtpSessionContext? = null
    private var activeSrtpFallbackAttempted: Boolean = false

    private var activeNegotiatedCodec: AudioCodec? = null
    private var activeNegotiatedPt: Int = 0
    private var activeTelephoneEventPt: Int = 0
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0

    @Volatile private var onRegistrationStateChangedForWidget: (() -> Unit)? = null

    @Volatile private var lastRegSentAtMs: Long = 0L

    private var pendingOptionsTransaction: PendingOptionsTransaction? = null
    private var optionsResponseTimeoutJob: Job? = null

    private suspend fun handleIncomingSipResponse(msg: ParsedSipMessage, credentials: SipCredentials) {
        val code = msg.statusCode ?: return
        // For CSeq "102 INVITE" the method is "INVITE" and the number is 102. A non-numeric number
        // gives null, which skips CSeq matching below.
        val cseqMethod = msg.cseq.substringAfter(" ").trim().uppercase(Locale.US)
        val cseqNumber = msg.cseq.substringBefore(" ").trim().toIntOrNull()

        when (cseqMethod) {
            "REGISTER" -> {
                if (code == 401 || code == 407) {
                    val challenge = SipMessageParser.parseDigestChallenge(msg) ?: run {
                        diagnosticLogger.log(DiagnosticCategory.ERROR, "REGISTER $code unparseable challenge")
                        return
                    }
                    val authValue = SipMessageParser.buildDigestHeaderValue(
                        role = credentials.effectiveAuthId(),
                        password = credentials.sipPassword,
                        method = "REGISTER",
                        uri = "sip:${credentials.sipDomain}",
                        challenge = challenge
                    )
                    // A 407 from a proxy is answered with Proxy-Authorization and a 401 with
                    // Authorization, based on how the challenge was parsed.
                    val authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                    sendRegisterPacket(credentials, authHeaderName, authValue)
                } else if (code in 200..299) {
                    val expirySeconds = parseRegistrationExpirySeconds(
                        msg.header("Expires"),
                        msg.contact
                    )
                    // A 2xx that yields zero expiry means the registrar keeps no binding, so it is
                    // reported as an error instead of Registered.
                    if (expirySeconds > 0) {
                        // Round trip is measured from the last REGISTER send and floored at 1 ms.
                        // For example, a send at 10000 ms and a response at 10085 ms gives 85.
                        val rtt = (System.currentTimeMillis() - lastRegSentAtMs).coerceAtLeast(1L)
                        rtpAudioEngine.updateNetworkLatencyEstimate(rtt.toInt())

                        val regUri = credentials.sipUri()
                        _registrationState.value = SipRegistrationState.Registered(
                            regUri, activeTransport, expirySeconds, System.currentTimeMillis(), rtt
                        )
                        onRegistrationStateChangedForWidget?.invoke()

                        // Mark the session authenticated and start the standby service if background reconnect is on (Pro only).
                        scope.launch {
                            appSettingsPreferences.setSessionAuthenticated(true)
                            if (credentials.autoReconnectBackground && entitlementManager.isPro.value) {
                                startBackgroundStandbyService(forceRefresh = true)
                            }
                        }

                        startMessageSummarySubscription(credentials)
                        startKeepaliveLoop()
                    } else {
                        _registrationState.value = SipRegistrationState.Error(
                            "PBX accepted REGISTER without an active registration expiry."
                        )
                    }
                } else if (code >= 400) {
                    // The keepalive loop is started on rejection as well as on success.
                    _registrationState.value = SipRegistrationState.Error("SIP Registration rejected ($code ${msg.statusReason ?: ""})", code)
                    onRegistrationStateChangedForWidget?.invoke()
                    startKeepaliveLoop()
                }
            }

            "SUBSCRIBE" -> {
                handleMessageSummarySubscribeResponse(
                    msg = msg,
                    code = code,
                    cseqNumber = cseqNumber
                )
            }

            "OPTIONS" -> {
                val pending = pendingOptionsTransaction
                // Only the one outstanding probe is accepted, matched on both Call-ID and CSeq
                // number. Late or foreign responses are logged with a shortened Call-ID and do not
                // touch the timeout or the latency estimate.
                if (pending == null || msg.callId != pending.callId || cseqNumber != pending.cseq) {
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "Ignored unmatched OPTIONS response",
                        "Call-ID=${msg.callId.take(12)} CSeq=$cseqNumber"
                    )
                    return
                }

                // The timeout is cancelled before the pending probe is cleared, so an answered
                // probe is never also reported as timed out.
                optionsResponseTimeoutJob?.cancel()
                pendingOptionsTransaction = null
                val rttMs = (System.currentTimeMillis() - pending.sentAtEpochMs).coerceAtLeast(1L)
                // Only 2xx responses feed the latency estimate. Error responses are still logged
                // with their time.
                if (code in 200..299 && rttMs > 0L) {
                    rtpAudioEngine.updateNetworkLatencyEstimate(rttMs.toInt())
                }

                // Trimming drops the trailing space when there is no reason phrase, for example
                // "SIP 200 OK (42ms)".
                val summary = "SIP $code ${msg.statusReason ?: ""} (${rttMs}ms)".trim()
                diagnosticLogger.updateMetrics { metrics ->
                    metrics.copy(lastSipOptionsResponse = summary)
                }
                diagnosticLogger.log(
                    DiagnosticCategory.SIP,
                    "OPTIONS response",
                    summary
                )
            }

            "REFER" -> {
                handleReferResponse(
                    msg = msg,
                    code = code,
                    cseqNumber = cseqNumber
                )
            }

            "BYE" -> {
                handleByeResponse(msg = msg, code = code, cseqNumber = cseqNumber)
            }

            "INVITE" -> {
                // INVITE responses that arrive with no active call are dropped.
                val call = _activeCall.value ?: return
                // A response with a blank Call-ID is still accepted. Only a different, non-blank
                // Call-ID is dropped as stale.
                if (msg.callId.isNotBlank() && msg.callId != call.callId) {
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "Ignored INVITE $code for stale Call-ID",
                        msg.callId.take(12)
                    )
                    return
                }
                // Hold re-INVITEs are tracked by CSeq number. A response matching both CSeq and
                // Call-ID goes to the hold handler so it never runs the initial-answer path below.
                val pendingHoldReInvite = cseqNumber?.let { pendingHoldReInvites[it] }
                if (pendingHoldReInvite != null && pendingHoldReInvite.callId == call.callId) {
                    handleHoldReInviteResponse(
                        msg = msg,
                        code = code,
                        cseqNumber = cseqNumber,
                        pendingHold = pendingHoldReInvite,
                        credentials = credentials
                    )
                    return
                }
                if (code == 100) {
                    updateCallState(CallLifecycleState.DIALING)
                } else if (code == 180 || code == 183) {
                    if (msg.recordRouteHeaders.isNotEmpty()) {
                        // Record-Route is reversed to form the caller's route set, so the nearest
                        // proxy ends up last.
                        activeRouteSet = msg.recordRouteHeaders.reversed()
                    }
                    // Only a To header carrying a tag is kept, since the tag marks the dialog the
                    // early response belongs to.
                    if (msg.to.contains("tag=", ignoreCase = true)) {
                        activeDialogTo = msg.to
                    }
                    SipMessageParser.extractContactUri(msg.contact).takeIf { it.isNotBlank() }
                        ?.let { activeRemoteContact = it }
                    updateCallState(CallLifecycleState.RINGING_OUTBOUND)
                } else if (code == 401 || code == 407) {
                    // A non-2xx final response to INVITE is ACKed within the INVITE transaction.
                    // It reuses the INVITE branch and CSeq and targets the original request URI,
                    // and it must go out even when the call is then retried or failed.
                    val dialogTo = if (msg.to.isBlank()) activeDialogTo else msg.to
                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = call.remoteUri,
                        fromHeader = activeDialogFrom,
                        toHeader = dialogTo,
                        localIp = ackHost,
                        localPort = ackPort,
                        activeTransport = activeTransport.name,
                        callId = call.callId,
                        cseq = cseqNumber ?: activeInviteCseq,
                        branch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(ack)

                    // The counter allows two authenticated retries. At 0 and 1 the INVITE is
                    // resent with credentials, and the third challenge in a row fails the call.
                    if (activeAuthRetries >= 2) {
                        finalizeCall(CallStatus.FAILED, "SIP Authentication rejected ($code)")
                        return
                    }
                    activeAuthRetries++
                    val challenge = SipMessageParser.parseDigestChallenge(msg) ?: return
                    val authValue = SipMessageParser.buildDigestHeaderValue(
                        role = credentials.effectiveAuthId(),
                        password = credentials.sipPassword,
                        method = "INVITE",
                        uri = call.remoteUri,
                        challenge = challenge
                    )
                    val authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                    sendInvitePacket(credentials, call.remoteUri, authHeaderName, authValue)
                } else if (code in 200..299) {
                    // The 2xx ACK is its own transaction: no INVITE branch is passed, it targets
                    // the remote Contact and carries the route set. The target falls back to the
                    // Contact from 18x, then to the dialed URI.
                    if (msg.to.isNotBlank()) activeDialogTo = msg.to
                    val contactUri = SipMessageParser.extractContactUri(msg.contact).ifBlank {
                        activeRemoteContact.ifBlank { call.remoteUri }
                    }
                    activeRemoteContact = contactUri
                    if (msg.recordRouteHeaders.isNotEmpty()) {
                        activeRouteSet = msg.recordRouteHeaders.reversed()
                    }

                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = activeRemoteContact,
                        fromHeader = activeDialogFrom,
                        toHeader = activeDialogTo,
                        localIp = ackHost,
                        localPort = ackPort,
                        activeTransport = activeTransport.name,
                        callId = call.callId,
                        cseq = cseqNumber ?: activeInviteCseq,
                        routeHeaders = activeRouteSet,
                        contactHeaderUri = "<sip:${credentials.sipUsername}@$ackHost:$ackPort;transport=${activeTransport.name.lowercase(Locale.US)}>"
                    )
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "Dispatching 2xx ACK",
                        "target=$activeRemoteContact routes=${activeRouteSet.size}"
                    )
                    sendRawSip(ack)

                    // A retransmitted 200 OK still gets an ACK so the far end stops resending it,
                    // but this flag returns before media setup so the running RTP stream and the
                    // answered-at time are left as they are.
                    if (activeCallMediaStarted) {
                        diagnosticLogger.log(
                            DiagnosticCategory.SIP,
                            "200 OK retransmission ACKed (call timer & RTP preserved)",
                            "Call-ID=${call.callId.take(12)}"
                        )
                        return
                    }
                    activeCallMediaStarted = true

                    val mediaTarget = SipMessageParser.parseSdpMediaTarget(
                        msg.body,
                        effectiveCodecList()
                    )
                    diagnosticLogger.updateMetrics { metrics ->
                        metrics.copy(lastSdp200OkBody = mediaTarget?.body.orEmpty())
                    }
                    // The codec falls back from the SDP answer, to the first local codec, to PCMU.
                    // The telephone-event type falls back to 101 when the answer gives none.
                    val negotiatedCodec = mediaTarget?.negotiatedCodec
                        ?: effectiveCodecList().firstOrNull()
                        ?: AudioCodec.PCMU
                    val audioPt = mediaTarget?.negotiatedPayloadType ?: negotiatedCodec.payloadType
                    val dtmfPt = mediaTarget?.telephoneEventPt ?: 101
                    val codecLabel = mediaTarget?.negotiatedCodecLabel
                        ?: formatCodecLabel(negotiatedCodec)

                    // SRTP is used only when both the local and the remote SDES crypto attributes are present.
                    val sdpCrypto = mediaTarget?.remoteSdesCrypto
                    val activeCrypto = activeLocalSdesCrypto
                    // If building the SRTP context throws, the result is null and media runs as
                    // plain RTP, and the stream label says so.
                    val srtpContext = if (activeCrypto != null && sdpCrypto != null) {
                        runCatching {
                            SrtpSessionContext(
                                transmitTransform = SrtpTransform(activeCrypto.masterKey, activeCrypto.masterSalt),
                                receiveTransform = SrtpTransform(sdpCrypto.masterKey, sdpCrypto.masterSalt)
                            )
                        }.getOrNull()
                    } else null

                    val srtpActive = srtpContext?.isActive == true
                    val streamLayer = if (srtpActive) "SRTP AES-128" else "RTP"

                    activeRemoteIp = mediaTarget?.remoteIp
                    activeRemoteRtpPort = mediaTarget?.remoteRtpPort ?: 0
                    activeNegotiatedCodec = negotiatedCodec
                    activeNegotiatedPt = audioPt
                    activeTelephoneEventPt = dtmfPt
                    activeSrtpContext = srtpContext

                    // Hold is cleared before media starts so the new stream does not begin muted
                    // from an earlier hold.
                    rtpAudioEngine.setOnHold(false)
                    rtpAudioEngine.startMedia(
                        targetIp = activeRemoteIp,
                        targetPort = activeRemoteRtpPort,
                        payloadType = audioPt,
                        codec = negotiatedCodec,
                        telephoneEventPt = dtmfPt,
                        srtpContext = srtpContext
                    )
                    
                    val playbackDevices = rtpAudioEngine.getAvailableOutputDevices()
                    val recordingDevices = rtpAudioEngine.getAvailableMicDevices()
                    // The session is re-read in case it changed while this response was handled,
                    // and the captured call is used if it is now null.
                    val currentSession = _activeCall.value ?: call
                    val activeSession = currentSession.copy(
                        state = CallLifecycleState.ACTIVE,
                        answeredAt = System.currentTimeMillis(),
                        isOnHold = false,
                        availableOutputDevices = playbackDevices,
                        selectedOutputDeviceId = currentSession.selectedOutputDeviceId
                            ?: playbackDevices.firstOrNull { it.route == currentSession.audioRoute }?.id
                            ?: playbackDevices.firstOrNull()?.id,
                        availableMicDevices = recordingDevices,
                        selectedMicDeviceId = recordingDevices.firstOrNull { it.route == currentSession.audioRoute }?.id
                            ?: recordingDevices.firstOrNull()?.id,
                        bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                        bluetoothDeviceName = rtpAudioEngine.connectedBluetoothName,
                        bluetoothConnectGranted = rtpAudioEngine.hasBluetoothPermission(),
                        activeCodecLabel = codecLabel,
                        activeAudioPayloadType = audioPt,
                        activeTelephoneEventPayloadType = dtmfPt,
                        srtpActive = srtpActive,
                        streamLayerLabel = streamLayer
                    )
                    // The state machine decides the active session, and the flow shows whatever it
                    // now holds.
                    callStateMachine.transitionToActive(activeSession)
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    
                    // Synchronize telecom active state & persistent foreground tracker
                    telecomController.setCallActive(call.callId)
                    startOrUpdateActiveCallService()
                    
                    // Answered-call vibration, when enabled on Pro
                    val isAnswerHapticEnabled = entitlementManager.isPro.value && currentSettings.vibrationAnswerEnabled
                    // The flag is passed even when false, so the haptics manager decides whether
                    // to vibrate.
                    vibrationHapticsManager.triggerOutboundAnsweredVibration(isAnswerHapticEnabled)

                    if (entitlementManager.isPro.value && currentSettings.globalCallRecordingEnabled) {
                        startRecordingForSession(activeSession)
                    }

                } else if ((code == 488 || code == 415 || code == 606) && activeLocalSdesCrypto != null && !activeSrtpFallbackAttempted) {
                    // PBX rejected the SRTP offer: ACK it, then retry the INVITE with plain RTP.
                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = call.remoteUri,
                        fromHeader = activeDialogFrom,
                        toHeader = if (msg.to.isBlank()) activeDialogTo else msg.to,
                        localIp = ackHost,
                        localPort = ackPort,
                        activeTransport = activeTransport.name,
                        callId = call.callId,
                        cseq = cseqNumber ?: activeInviteCseq,
                        branch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(ack)

                    // This SRTP fallback runs at most once per call and only if an SDES offer was
                    // made. Clearing the local crypto keeps SDES out of the retried INVITE, which
                    // goes without an auth header, so a new challenge is answered as usual.
                    activeSrtpFallbackAttempted = true
                    activeLocalSdesCrypto = null
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "PBX rejected SRTP ($code); retrying INVITE with RTP/AVP"
                    )
                    sendInvitePacket(credentials, targetUri = call.remoteUri, authHeaderName = null, authHeaderValue = null)
                } else if (code >= 400) {
                    // Any other final error is ACKed with the INVITE branch, and then the call is
                    // failed with the status text.
                    val dialogTo = if (msg.to.isBlank()) activeDialogTo else msg.to
                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = call.remoteUri,
                        fromHeader = activeDialogFrom,
                        toHeader = dialogTo,
                        localIp = ackHost,
                        localPort = ackPort,
                        activeTransport = activeTransport.name,
                        callId = call.callId,
                        cseq = cseqNumber ?: activeInviteCseq,
                        branch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(ack)
                    finalizeCall(CallStatus.FAILED, "SIP $code ${msg.statusReason ?: ""}")
                }
            }
        }
    }
}
